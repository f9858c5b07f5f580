/*
 * Holds one user action: a page class name or URI, an integer event ID, three string arguments and
 * an optional array of extra key/value strings. Fields start as "-", -1 or null until the
 * package-private setArgs overwrites all of them at once; the public getters only read.
 */
package com.taobao.fario.usertrace;

/**
 * 用户行为基本单元
 *
 */
public class ActionEvent {
    //页面类名或页面URI
    private String classNameOrPageName = "-";
    //事件id
    private int eventID = -1;
    //事件参数1
    private String arg1 = "-";
    //事件参数2
    private String arg2 = "-";
    //事件参数3
    private String arg3 = "-";
    //事件key value
    private String[] kvs = null;

    /**
     * 设置Event参数
     */
    void setArgs(String classNameOrPageName, int eventID, String arg1, String arg2, String arg3, String... aArgs) {
        this.classNameOrPageName = classNameOrPageName;
        this.eventID = eventID;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        // Keeps the varargs array itself without copying, so getKvs hands out that same array; a
        // call with no extra arguments yields an empty array rather than null.
        this.kvs = aArgs;
    }

    /**
     * 获取页面ID
     */
    public String getClassNameOrPageName() {
        return classNameOrPageName;
    }

    /**
     * 获取事件ID
     */
    public int getEventID() {
        return eventID;
    }

    /**
     * 获取参数1
     */
    public String getArg1() {
        return arg1;
    }

    /**
     * 获取参数2
     */
    public String getArg2() {
        return arg2;
    }

    /**
     * 获取参数3
     */
    public String getArg3() {
        return arg3;
    }

    /**
     * 获取其它kv对
     */
    public String[] getKvs() {
        return kvs;
    }
}
