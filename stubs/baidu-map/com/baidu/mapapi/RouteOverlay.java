// Stand-in for the map SDK's route layer: draws a route as a line through its points.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * Draws a route only as straight lines between its points, with no start or end markers like those
 * the SDK's route layer shows.
 */
public class RouteOverlay extends Overlay {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MKRoute route;

    public RouteOverlay(Activity activity, MapView mapView) {
        paint.setColor(0xCC2F7FE8);
        paint.setStrokeWidth(6 * activity.getResources().getDisplayMetrics().density);
    }

    public void setData(MKRoute route) {
        this.route = route;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (route == null) {
            return;
        }
        Point last = null;
        for (GeoPoint g : route.points) {
            Point p = mapView.getProjection().toPixels(g, null);
            if (last != null) {
                canvas.drawLine(last.x, last.y, p.x, p.y, paint);
            }
            last = p;
        }
    }
}
