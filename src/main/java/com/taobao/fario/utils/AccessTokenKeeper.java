package com.taobao.fario.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.fario.beans.Oauth2AccessTokenQQ;
import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 保存第三方（微博、QQ）授权令牌。读不到时返回过期时间为 0 的令牌，不返回 null。
 */
public class AccessTokenKeeper {
	private static final String WEIBO = "weibo_access_token";
	private static final String QQ = "qq_access_token";

	public static void keepWeiboAccessToken(Context context, Oauth2AccessToken token) {
		getPreferences(context, WEIBO).edit().putString("token", token.getToken())
				.putLong("expiresTime", token.getExpiresTime()).commit();
	}

	public static Oauth2AccessToken readWeiboAccessToken(Context context) {
		SharedPreferences sp = getPreferences(context, WEIBO);
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setToken(sp.getString("token", ""));
		token.setExpiresTime(sp.getLong("expiresTime", 0));
		return token;
	}

	public static void clearweibo(Context context) {
		getPreferences(context, WEIBO).edit().clear().commit();
	}

	public static void keepQQAccessToken(Context context, String openId, String accessToken, long expiresIn) {
		getPreferences(context, QQ).edit().putString("openId", openId).putString("accessToken", accessToken)
				.putLong("expiresIn", expiresIn).commit();
	}

	public static Oauth2AccessTokenQQ readQQAccessToken(Context context) {
		return new Oauth2AccessTokenQQ(getPreferences(context, QQ).getLong("expiresIn", 0));
	}

	public static void clearqq(Context context) {
		getPreferences(context, QQ).edit().clear().commit();
	}

	private static SharedPreferences getPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
