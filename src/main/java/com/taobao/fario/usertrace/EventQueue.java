/*
 * Lazily created singleton that owns a list of ActionEvent objects. getInstance creates it under a
 * static lock, and dsetroyInstance empties the list and drops the instance.
 */
package com.taobao.fario.usertrace;

import java.util.ArrayList;

public class EventQueue {

    private static EventQueue instance = null;
    private static final Object sStaticLock = new Object();

    private ArrayList<ActionEvent> actionEventQueue = new ArrayList< ActionEvent >();

    private EventQueue() {
    }

    public static EventQueue getInstance() {
        synchronized (sStaticLock) {
            if (instance == null) {
                instance = new EventQueue();
            }
            return instance;
        }
    }

    /**
     * 清空事件队列并释放单例
     */
    void dsetroyInstance() {
        if (actionEventQueue != null) {
            actionEventQueue.clear();
        }
        // The next getInstance therefore starts a new queue with an empty list.
        instance = null;
    }




}
