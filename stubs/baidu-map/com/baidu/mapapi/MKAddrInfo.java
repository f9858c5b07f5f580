// Stand-in for the map SDK's reverse-geocoding result.
package com.baidu.mapapi;

public class MKAddrInfo {
    public String strAddr;
}
