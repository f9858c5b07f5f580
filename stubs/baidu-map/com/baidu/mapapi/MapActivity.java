// Stand-in for the map SDK's MapActivity: a plain Activity that map screens extend.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected boolean initMapActivity(BMapManager manager) {
        return true;
    }

    protected abstract boolean isRouteDisplayed();

    protected boolean isLocationDisplayed() {
        return false;
    }
}
