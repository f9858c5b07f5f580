/*
 * Holds one activity's summary for the map: id, creator avatar and gender, picture, title,
 * address, time text, gender counts, coordinates, distance and a personal flag.
 */
package com.taobao.fario.beans.map;

/**
 * An activity marked on the map, in degrees.
 */
public class NearbyActResume {
	/**
	 * A primitive int id of its own, since the class does not extend BaseModel, so equals and
	 * hashCode stay those of Object.
	 */
	private int id;
	private String headImg;
	private String gender;
	private String actImg;
	private String title;
	private String address;
	/**
	 * The time is kept as display text, not as a Date.
	 */
	private String time;
	private int femaleNum;
	private int maleNum;
	private double latitude;
	private double longitude;
	/**
	 * distance and personal have setters but no getters in this class.
	 */
	private double distance;
	private boolean personal;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getActImg() {
		return actImg;
	}

	public void setActImg(String actImg) {
		this.actImg = actImg;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getFemaleNum() {
		return femaleNum;
	}

	public void setFemaleNum(int femaleNum) {
		this.femaleNum = femaleNum;
	}

	public int getMaleNum() {
		return maleNum;
	}

	public void setMaleNum(int maleNum) {
		this.maleNum = maleNum;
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

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setPersonal(boolean personal) {
		this.personal = personal;
	}
}
