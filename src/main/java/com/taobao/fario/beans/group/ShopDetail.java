/*
 * Extends Shop with detail fields: a name suffix, picture lists for environment and food, counts,
 * city and comment data, all as plain properties without validation. The lists are stored and
 * returned by reference, so callers that modify them modify this object.
 */
package com.taobao.fario.beans.group;

import java.util.List;

public class ShopDetail extends Shop {
	private String subname;

	public List<String> getPicEnvStores() {
		return picEnvStores;
	}

	public void setPicEnvStores(List<String> picEnvStores) {
		this.picEnvStores = picEnvStores;
	}

	public List<String> getPicFoodStores() {
		return picFoodStores;
	}

	public void setPicFoodStores(List<String> picFoodStores) {
		this.picFoodStores = picFoodStores;
	}

	public String getSubname() {
		return subname;
	}

	public void setSubname(String subname) {
		this.subname = subname;
	}

	/**
	 * picCount is stored separately and is not derived from the sizes of the two picture lists.
	 */
	public int getPicCount() {
		return picCount;
	}

	public void setPicCount(int picCount) {
		this.picCount = picCount;
	}

	public String getEnviroment() {
		return enviroment;
	}

	public void setEnviroment(String enviroment) {
		this.enviroment = enviroment;
	}

	public String getBaobeiAlipayInfo() {
		return baobeiAlipayInfo;
	}

	public void setBaobeiAlipayInfo(String baobeiAlipayInfo) {
		this.baobeiAlipayInfo = baobeiAlipayInfo;
	}

	public String getCateppnames() {
		return cateppnames;
	}

	public void setCateppnames(String cateppnames) {
		this.cateppnames = cateppnames;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	/**
	 * Both telno accessors override Shop's and use this class's private telno field, so through a
	 * ShopDetail the number is read and written here.
	 */
	@Override
	public String getTelno() {
		return telno;
	}

	@Override
	public void setTelno(String telno) {
		this.telno = telno;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getLastComment() {
		return lastComment;
	}

	public void setLastComment(String lastComment) {
		this.lastComment = lastComment;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	private int picCount;
	private String enviroment;
	private String baobeiAlipayInfo;
	private String cateppnames;
	private String city;
	private String cityName;
	private String telno;
	private String pic;
	private String lastComment;
	private int reviewCount;
	private List<String> picEnvStores;
	private List<String> picFoodStores;
}
