/*
 * Parses Weibo profile JSON text into the id, nickname, gender, avatar URL and location, mapping
 * the gender code to the labels in UserInfo.GENDERS.
 */
package com.taobao.fario.beans;

import com.taobao.fario.utils.ErrorHandlerUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Weibo user profile reply; gender "m"/"f" becomes "男"/"女". Unparsable text leaves every
 * field null.
 */
public class WeiboUserInfo {
	private String openId;
	private String nickname;
	private String gender;
	private String profileImageUrl;
	private String location;

	public WeiboUserInfo(String responseJson) {
		try {
			JSONObject o = new JSONObject(responseJson);
			// optString returns "" for a missing key, so only a parse failure leaves a field null.
			openId = o.optString("idstr");
			nickname = o.optString("screen_name");
			String g = o.optString("gender");
			// Example: "m" gives UserInfo.GENDERS[0] and "f" gives GENDERS[1]; any other value, or
			// a missing key, gives "".
			gender = "m".equals(g) ? UserInfo.GENDERS[0] : "f".equals(g) ? UserInfo.GENDERS[1] : "";
			profileImageUrl = o.optString("avatar_large");
			location = o.optString("location");
		} catch (JSONException e) {
			// The error goes to ErrorHandlerUtils.handle and the constructor still returns
			// normally, so callers get an object whose getters may return null.
			ErrorHandlerUtils.handle(e);
		}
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

	public String getLocation() {
		return location;
	}
}
