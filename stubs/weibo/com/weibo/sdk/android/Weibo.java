// Stand-in for the Weibo SDK's Weibo: the entry object; also loads the one account (weibo.properties) that authorising completes as.
package com.weibo.sdk.android;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class Weibo {
	public static final Properties ACCOUNT = new Properties();
	private static final Weibo instance = new Weibo();

	static {
		try {
			ACCOUNT.load(new InputStreamReader(Weibo.class.getResourceAsStream("/weibo.properties"), "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Weibo getInstance(String appKey, String redirectUrl) {
		return instance;
	}
}
