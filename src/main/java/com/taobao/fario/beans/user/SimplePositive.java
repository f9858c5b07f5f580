package com.taobao.fario.beans.user;

/**
 * A user who liked the activity.
 */
public class SimplePositive {
	private int userId;
	private String nickname;

	public int getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}
}
