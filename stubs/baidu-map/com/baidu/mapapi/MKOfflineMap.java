// Stand-in for the map SDK's offline map packages: there are none.
package com.baidu.mapapi;

public class MKOfflineMap {

    public boolean init(BMapManager manager, MKOfflineMapListener listener) {
        return true;
    }

    /** Number of offline packages found. */
    public int scan() {
        return 0;
    }
}
