// Stand-in for the map SDK's place of a POI search.
package com.baidu.mapapi;

public class MKPoiInfo {
    public String name;
    public String address;
    public String phoneNum;
    public String city;
    public GeoPoint pt;
}
