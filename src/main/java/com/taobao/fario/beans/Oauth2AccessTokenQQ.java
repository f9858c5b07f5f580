package com.taobao.fario.beans;

/**
 * A stored QQ sign-in; expiresIn is 0 when nothing is stored.
 */
public class Oauth2AccessTokenQQ {
	private long expiresIn;

	public Oauth2AccessTokenQQ(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public long getExpiresIn() {
		return expiresIn;
	}
}
