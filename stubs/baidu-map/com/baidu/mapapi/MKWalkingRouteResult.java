// Stand-in for the map SDK's MKWalkingRouteResult (only a listener parameter type; never produced).
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
