/*
 * Runs background tasks on three fixed thread pools, each picked by its own execute method. All
 * three pools are created once, when the class loads. When a queue is full and its pool is at its
 * thread limit, the oldest queued task is dropped silently to make room.
 */
package com.taobao.fario.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池管理
 */
public class ThreadPoolUtils {
    private static final ThreadPoolExecutor dataThreadPool;
    private static final ThreadPoolExecutor resourceThreadPool1;
    private static final ThreadPoolExecutor resourceThreadPool2;
    static {
        // Queue of 1: a fourth task waits; from the fifth on, extra threads start, up to 6. With 6
        // busy and one task waiting, the next task causes the waiting one to be dropped. Extra
        // threads end after 600 idle seconds.
        dataThreadPool = new ThreadPoolExecutor(3, 6, 600, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardOldestPolicy());

        // Extra threads beyond 3 start only after 20 tasks are already waiting.
        resourceThreadPool1 = new ThreadPoolExecutor(3, 6, 900, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(20), new ThreadPoolExecutor.DiscardOldestPolicy());
        
        // Same growth rule, with 2 core threads, up to 4, a queue of 10 and a 60-second idle
        // limit.
        resourceThreadPool2 = new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(10), new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    public static void execute(Runnable runnable) {
        dataThreadPool.execute(runnable);
    }

    public static void execute1(Runnable runnable) {
        resourceThreadPool1.execute(runnable);
    }
    
    public static void execute2(Runnable runnable) {
    	resourceThreadPool2.execute(runnable);
    }
}
