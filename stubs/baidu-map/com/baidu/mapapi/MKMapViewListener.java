// Stand-in for the map SDK's map view listener.
package com.baidu.mapapi;

public interface MKMapViewListener {
    void onMapMoveFinish();
}
