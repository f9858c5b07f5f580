/*
 * Copies the QQ profile fields out of an already parsed JSON reply; openId comes from the caller,
 * not from the reply.
 */
package com.taobao.fario.beans;

import org.json.JSONObject;

/**
 * The QQ user profile reply; QQ already gives gender as "男"/"女".
 */
public class TencentUserInfo {
	private String openId;
	private String nickname;
	private String gender;
	private String profileImageUrl;

	public TencentUserInfo(JSONObject response, String openId) {
		this.openId = openId;
		// optString returns "" for a missing key, so absent fields become empty strings rather
		// than null.
		nickname = response.optString("nickname");
		gender = response.optString("gender");
		profileImageUrl = response.optString("figureurl_qq_2");
	}

	public String getOpenId() {
		return openId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getGender() {
		return gender;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}
}
