// Stand-in for the map SDK's projection: a linear mapping between GeoPoints and view pixels around the
// map centre, 2^zoom * 256 pixels per 360 degrees on both axes.
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
    private final MapView view;

    Projection(MapView view) {
        this.view = view;
    }

    /** Microdegrees per pixel. */
    private double scale() {
        return 360e6 / 256 / (1 << view.getZoomLevel());
    }

    public Point toPixels(GeoPoint point, Point out) {
        if (out == null) {
            out = new Point();
        }
        double s = scale();
        out.x = view.getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - view.center.getLongitudeE6()) / s);
        out.y = view.getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - view.center.getLatitudeE6()) / s);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double s = scale();
        return new GeoPoint(view.center.getLatitudeE6() - (int) Math.round((y - view.getHeight() / 2) * s),
                view.center.getLongitudeE6() + (int) Math.round((x - view.getWidth() / 2) * s));
    }
}
