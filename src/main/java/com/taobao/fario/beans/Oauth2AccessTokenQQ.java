package com.taobao.fario.beans;

/**
 * A stored QQ sign-in; expiresIn is 0 when nothing is stored.
 */
public class Oauth2AccessTokenQQ {
	private String openId;
	private String accessToken;
	private long expiresIn;

	public Oauth2AccessTokenQQ(String openId, String accessToken, long expiresIn) {
		this.openId = openId;
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
	}

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}
}
