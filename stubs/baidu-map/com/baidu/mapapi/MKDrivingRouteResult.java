// Stand-in for the map SDK's driving route search result: its plans.
package com.baidu.mapapi;

import java.util.Arrays;
import java.util.List;

public class MKDrivingRouteResult {
    private final List<MKRoutePlan> plans;

    MKDrivingRouteResult(MKRoutePlan... plans) {
        this.plans = Arrays.asList(plans);
    }

    public MKRoutePlan getPlan(int index) {
        return plans.get(index);
    }
}
