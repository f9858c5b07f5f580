package com.taobao.fario;

public final class Manifest {
    /**
     * The constant names mirror the permission strings, which are compared by exact value.
     */
    public static final class permission {
        /** 消息推送权限 **/
        public final static String FARIO_MESSAGE_SERVICE="android.permission.FARIO_MESSAGE_SERVICE";
        /** 位置信息搜集权限 **/
        public final static String FARIO_LOCATION_SERVICE="android.permission.FARIO_LOCATION_SERVICE";
        /** 推送功能使用权限 **/
        public final static String FARIO_PUSH_SERVICE="android.permission.FARIO_PUSH_SERVICE";
    }
}
