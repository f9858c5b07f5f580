// Stand-in for the map SDK's map controller: moves and zooms the MapView at once (no animation).
package com.baidu.mapapi;

public class MapController {
    private final MapView view;

    MapController(MapView view) {
        this.view = view;
    }

    public int setZoom(int level) {
        view.setZoom(level);
        return view.getZoomLevel();
    }

    public boolean zoomIn() {
        return view.setZoom(view.getZoomLevel() + 1);
    }

    public void setCenter(GeoPoint point) {
        view.moveTo(point, null);
    }

    public void animateTo(GeoPoint point) {
        view.moveTo(point, null);
    }

    public void animateTo(GeoPoint point, Runnable done) {
        view.moveTo(point, done);
    }
}
