// Stand-in for the map SDK's route: the points of a route, here a direct line from start to end.
package com.baidu.mapapi;

public class MKRoute {
    final GeoPoint[] points;

    MKRoute(GeoPoint... points) {
        this.points = points;
    }
}
