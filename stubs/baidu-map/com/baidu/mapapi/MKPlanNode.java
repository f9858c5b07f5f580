// Stand-in for the map SDK's route search node.
package com.baidu.mapapi;

public class MKPlanNode {
    public GeoPoint pt;
}
