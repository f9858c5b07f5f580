package com.taobao.fario.beans.user;

import com.taobao.fario.utils.UserUtils;

/**
 * The user who did the action of a UserActivityInfo.
 */
public class SimpleUser {
	private String nickname;
	private String headImg;
	private String gender;

	public String getNickname() {
		return nickname;
	}

	public String getHeadImg() {
		return headImg;
	}

	/** The default avatar for the gender. */
	public int getDefaultPhoto() {
		return UserUtils.getDefaultPhoto(gender);
	}
}
