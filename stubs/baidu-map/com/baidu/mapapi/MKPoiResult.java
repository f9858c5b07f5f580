// Stand-in for the map SDK's POI search result: one page of the places found.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKPoiResult {
    private final ArrayList<MKPoiInfo> page;
    private final int numPois, numPages, pageIndex;

    MKPoiResult(List<MKPoiInfo> found, int pageIndex, int capacity) {
        this.pageIndex = pageIndex;
        numPois = found.size();
        numPages = (numPois + capacity - 1) / capacity;
        page = new ArrayList<MKPoiInfo>(found.subList(Math.min(pageIndex * capacity, numPois), Math.min((pageIndex + 1) * capacity, numPois)));
    }

    /** The result's own list of the page, as the SDK hands it out. */
    public ArrayList<MKPoiInfo> getAllPoi() {
        return page;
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
