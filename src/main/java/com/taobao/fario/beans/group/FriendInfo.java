/*
 * Friend entry for display: the constructor fills every field, there are no setters, and only
 * getDistance transforms its stored value.
 */
package com.taobao.fario.beans.group;

public class FriendInfo {

	private String name;
	private String shopName;
	private String address;
	// 以米为单位
	private int distance;
	private String lastMessage;
	private String commentTime;
	private int image;

	/**
	 * 
	 * @param name
	 *            :昵称
	 * @param shopName
	 *            :店名
	 * @param address
	 *            :地址
	 * @param distance
	 *            :距离
	 * @param lastMessage
	 *            :上次发言内容
	 * @param commentTime
	 *            :上次发言时间
	 * @param image
	 *            :头像id
	 */
	public FriendInfo(String name, String shopName, String address, int distance, String lastMessage, String commentTime, int image) {

		this.name = name;
		this.shopName = shopName;
		this.address = address;
		this.distance = distance;
		this.lastMessage = lastMessage;
		this.commentTime = commentTime;
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public String getShopName() {
		return shopName;
	}

	public String getAddress() {
		return address;
	}

	public String getDistance() {
		// Above 1000 metres the value is integer-divided, so 1999 gives "1公里" with the remainder
		// dropped, while exactly 1000 stays "1000米".
		return distance>1000?distance/1000+"公里":distance+"米";
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public String getCommentTime() {
		return commentTime;
	}

	public int getImage() {
		return image;
	}

}
