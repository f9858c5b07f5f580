// Stand-in for the map SDK's transit layer: draws the routes of a transit plan (here the first one).
package com.baidu.mapapi;

import android.app.Activity;

public class TransitOverlay extends RouteOverlay {

    public TransitOverlay(Activity activity, MapView mapView) {
        super(activity, mapView);
    }

    public void setData(MKRoutePlan plan) {
        setData(plan.getRoute(0));
    }
}
