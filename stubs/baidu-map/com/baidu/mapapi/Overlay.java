// Stand-in for the map SDK's overlay: a layer drawn over the MapView that may handle taps.
package com.baidu.mapapi;

import android.graphics.Canvas;

public class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
