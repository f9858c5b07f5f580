// Stand-in for the map SDK's POI search result: one page of the places found.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKPoiResult {
    private final List<MKPoiInfo> page;
    private final int numPois, numPages, pageIndex;

    MKPoiResult(List<MKPoiInfo> found, int pageIndex, int capacity) {
        this.pageIndex = pageIndex;
        numPois = found.size();
        numPages = (numPois + capacity - 1) / capacity;
        page = found.subList(Math.min(pageIndex * capacity, numPois), Math.min((pageIndex + 1) * capacity, numPois));
    }

    public ArrayList<MKPoiInfo> getAllPoi() {
        return new ArrayList<MKPoiInfo>(page);
    }

    public MKPoiInfo getPoi(int index) {
        return page.get(index);
    }

    public int getNumPois() {
        return numPois;
    }

    public int getNumPages() {
        return numPages;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
