/*
 * Holds the result of a nearby-activities request as a plain bean: grouped activity summaries, a
 * success flag and error text, span and paging numbers, and the coordinates and city the results
 * refer to. It has no logic beyond accessors, so every value is exactly what the caller last set,
 * with Java defaults (null, false, 0) until then.
 */
package com.taobao.fario.beans.map;

import java.util.List;

/**
 * 附近活动
 */
public class NearbyActs {
	/**
	 * Nested lists, where each inner list is one group of NearbyActResume entries; this class
	 * imposes no grouping or size rule on either level.
	 */
	private List<List<NearbyActResume>> data;
	private String errorMsg;
	/**
	 * Stays false until setRequestSucceed is called, so a freshly built instance reads as a failed
	 * request.
	 */
	private boolean isRequestSucceed;
	private int latiSpan;
	private int longiSpan;
	private int maxNum;
	private int index;
	private int maxPage;
	private double latitude;
	private double longitude;
	private String cityName;
	private int pageIndex;

	public boolean isRequestSucceed() {
		return isRequestSucceed;
	}

	public void setRequestSucceed(boolean isRequestSucceed) {
		this.isRequestSucceed = isRequestSucceed;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public List<List<NearbyActResume>> getData() {
		return data;
	}

	public void setData(List<List<NearbyActResume>> data) {
		this.data = data;
	}

	public int getLatiSpan() {
		return latiSpan;
	}

	public void setLatiSpan(int latiSpan) {
		this.latiSpan = latiSpan;
	}

	public int getLongiSpan() {
		return longiSpan;
	}

	public void setLongiSpan(int longiSpan) {
		this.longiSpan = longiSpan;
	}

	public int getMaxPage() {
		return maxPage;
	}

	public void setMaxPage(int maxPage) {
		this.maxPage = maxPage;
	}

	public int getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(int maxNum) {
		this.maxNum = maxNum;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

}
