// Stand-in for the map SDK's route plan: the routes of one plan.
package com.baidu.mapapi;

import java.util.Arrays;
import java.util.List;

public class MKRoutePlan {
    private final List<MKRoute> routes;

    MKRoutePlan(MKRoute... routes) {
        this.routes = Arrays.asList(routes);
    }

    public MKRoute getRoute(int index) {
        return routes.get(index);
    }
}
