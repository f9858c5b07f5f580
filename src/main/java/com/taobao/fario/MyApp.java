package com.taobao.fario;

import android.app.Application;
import android.util.Base64;

import com.baidu.mapapi.BMapManager;
import com.taobao.fario.location.LocationInfo;
import com.taobao.fario.model.AppInitialzier;

public class MyApp extends Application {
    private final static String TOKEN = "YOUR_APP_TOKEN";
    /**
     * Base64.DEFAULT appends a trailing newline; trim removes it so the token is a single line.
     */
    public final static String APP_TOKEN = Base64.encodeToString(TOKEN.getBytes(),Base64.DEFAULT).trim();
    public static BMapManager mBMapMan = null;
    public static LocationInfo locationInfo;
    public static String gexinCId;

    @Override
    public void onCreate() {
        new AppInitialzier(this).init();
        super.onCreate();
    }
}
