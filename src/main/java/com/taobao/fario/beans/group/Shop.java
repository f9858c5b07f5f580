/*
 * Holds one shop's title, address, price and rating text, distance, integer coordinates, phone and
 * picture URLs.
 */
package com.taobao.fario.beans.group;

import java.util.List;

/**
 * A shop. latitude and longitude are in 1e-5 degrees, distance in metres.
 */
public class Shop {
	private String title;
	private String address;
	private String perPrice;
	private String jpmGoodrate;
	private double distance;
	/**
	 * Example: a latitude of 3012345 means 30.12345 degrees, so divide by 100000 before using it
	 * as degrees.
	 */
	private int latitude;
	private int longitude;
	private String telno;
	private List<String> pictureUrlList;

	public String getTitle() {
		return title;
	}

	public String getAddress() {
		return address;
	}

	public String getPerPrice() {
		return perPrice;
	}

	public String getJpmGoodrate() {
		return jpmGoodrate;
	}

	public double getDistance() {
		return distance;
	}

	public int getLatitude() {
		return latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	public String getTelno() {
		return telno;
	}

	/**
	 * telno is the only field here with a setter; the others have only getters.
	 */
	public void setTelno(String telno) {
		this.telno = telno;
	}

	public List<String> getPictureUrlList() {
		return pictureUrlList;
	}
}
