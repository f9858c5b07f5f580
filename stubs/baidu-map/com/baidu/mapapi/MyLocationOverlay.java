// Stand-in for the map SDK's my-location layer: follows platform location fixes and marks the last one with a dot.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks the last fix only with a plain blue dot, with no accuracy circle of the kind the SDK's
 * layer draws around it.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final MapView mapView;
    private final MKLocationManager locationManager;
    private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GeoPoint myLocation;
    private boolean enabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.mapView = mapView;
        locationManager = new MKLocationManager(context);
        locationManager.enableProvider(0);
        locationManager.enableProvider(1);
        paint.setColor(0xFF2F7FE8);
    }

    public boolean enableMyLocation() {
        if (!enabled) {
            enabled = true;
            locationManager.requestLocationUpdates(this);
        }
        return true;
    }

    public void disableMyLocation() {
        enabled = false;
        locationManager.removeUpdates(this);
    }

    public boolean isMyLocationEnabled() {
        return enabled;
    }

    /** There is no compass. */
    public boolean enableCompass() {
        return false;
    }

    public void disableCompass() {
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }

    /** Runs the Runnable on the main thread at the first fix, or soon if there is one already. */
    public boolean runOnFirstFix(Runnable runnable) {
        if (myLocation != null) {
            new Handler(Looper.getMainLooper()).post(runnable);
            return true;
        }
        firstFixRunnables.add(runnable);
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        myLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
        List<Runnable> runnables = new ArrayList<Runnable>(firstFixRunnables);
        firstFixRunnables.clear();
        for (Runnable r : runnables) {
            r.run();
        }
        mapView.invalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (myLocation != null) {
            Point p = mapView.getProjection().toPixels(myLocation, null);
            canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
        }
    }
}
