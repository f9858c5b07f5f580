// Stand-in for the map SDK's transit route search result: its plans.
package com.baidu.mapapi;

import java.util.Arrays;
import java.util.List;

public class MKTransitRouteResult {
    private final List<MKRoutePlan> plans;

    MKTransitRouteResult(MKRoutePlan... plans) {
        this.plans = Arrays.asList(plans);
    }

    public MKRoutePlan getPlan(int index) {
        return plans.get(index);
    }
}
