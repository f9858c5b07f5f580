// Stand-in for the map SDK's search service: POI search in a city, reverse geocoding and direct routes,
// over the places listed in /poi.txt (name, address, phone, city, latitude, longitude; tab-separated).
package com.baidu.mapapi;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MKSearch {
    /** Error code of a search that found nothing. */
    static final int NO_RESULT = 100;
    private static int poiPageCapacity = 10;
    private static List<MKPoiInfo> places;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BMapManager manager;
    private MKSearchListener listener;
    private List<MKPoiInfo> found = new ArrayList<MKPoiInfo>();

    public static void setPoiPageCapacity(int capacity) {
        poiPageCapacity = capacity;
    }

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.manager = manager;
        this.listener = listener;
        return true;
    }

    /**
     * Finds the places of the city (any city if empty) whose name or address contains the keyword,
     * nearest to the device's last fix first (in file order without one).
     */
    public int poiSearchInCity(String city, String key) {
        String k = key.trim().toLowerCase(Locale.ROOT);
        List<MKPoiInfo> result = new ArrayList<MKPoiInfo>();
        for (MKPoiInfo p : places()) {
            if ((p.city.startsWith(city) || city.startsWith(p.city))
                    && (p.name.toLowerCase(Locale.ROOT).contains(k) || p.address.toLowerCase(Locale.ROOT).contains(k))) {
                result.add(p);
            }
        }
        Location fix = manager.getLocationManager().lastFix();
        if (fix != null) {
            GeoPoint here = new GeoPoint((int) Math.round(fix.getLatitude() * 1e6), (int) Math.round(fix.getLongitude() * 1e6));
            result.sort(Comparator.comparingDouble(p -> distance(here, p.pt)));
        }
        found = result;
        return goToPoiPage(0);
    }

    /** Delivers a page of the last POI search. */
    public int goToPoiPage(final int pageIndex) {
        final List<MKPoiInfo> f = found;
        final int capacity = poiPageCapacity;
        handler.post(() -> listener.onGetPoiResult(f.isEmpty() ? null : new MKPoiResult(f, pageIndex, capacity), 0,
                f.isEmpty() ? NO_RESULT : 0));
        return 0;
    }

    /** Answers with the address of the nearest place. */
    public int reverseGeocode(GeoPoint point) {
        MKPoiInfo nearest = null;
        for (MKPoiInfo p : places()) {
            if (nearest == null || distance(point, p.pt) < distance(point, nearest.pt)) {
                nearest = p;
            }
        }
        final MKAddrInfo info = new MKAddrInfo();
        info.strAddr = nearest.address;
        handler.post(() -> listener.onGetAddrResult(info, 0));
        return 0;
    }

    public int setDrivingPolicy(int policy) {
        return 0;
    }

    public int setTransitPolicy(int policy) {
        return 0;
    }

    public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
        final MKRoutePlan plan = directPlan(start, end);
        handler.post(() -> listener.onGetDrivingRouteResult(plan == null ? null : new MKDrivingRouteResult(plan),
                plan == null ? NO_RESULT : 0));
        return 0;
    }

    public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
        final MKRoutePlan plan = directPlan(start, end);
        handler.post(() -> listener.onGetTransitRouteResult(plan == null ? null : new MKTransitRouteResult(plan),
                plan == null ? NO_RESULT : 0));
        return 0;
    }

    /** A plan of one straight route, or null when a point is missing. */
    private static MKRoutePlan directPlan(MKPlanNode start, MKPlanNode end) {
        return start.pt == null || end.pt == null ? null : new MKRoutePlan(new MKRoute(start.pt, end.pt));
    }

    /** Squared distance in microdegrees, longitude shortened by the cosine of the latitude. */
    private static double distance(GeoPoint a, GeoPoint b) {
        double dy = a.getLatitudeE6() - b.getLatitudeE6();
        double dx = (a.getLongitudeE6() - b.getLongitudeE6()) * Math.cos(Math.toRadians(a.getLatitudeE6() / 1e6));
        return dx * dx + dy * dy;
    }

    private static synchronized List<MKPoiInfo> places() {
        if (places == null) {
            List<MKPoiInfo> list = new ArrayList<MKPoiInfo>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    MKSearch.class.getResourceAsStream("/poi.txt"), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] f = line.split("\t");
                    MKPoiInfo p = new MKPoiInfo();
                    p.name = f[0];
                    p.address = f[1];
                    p.phoneNum = f[2];
                    p.city = f[3];
                    p.pt = new GeoPoint((int) Math.round(Double.parseDouble(f[4]) * 1e6),
                            (int) Math.round(Double.parseDouble(f[5]) * 1e6));
                    list.add(p);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            places = list;
        }
        return places;
    }
}
