// Stand-in for the Tencent open SDK's Tencent: login completes at once, on the calling thread, as the account of tencent.properties; API calls are accepted and answered from it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class Tencent {
	private static final Properties ACCOUNT = new Properties();

	static {
		try {
			ACCOUNT.load(new InputStreamReader(Tencent.class.getResourceAsStream("/tencent.properties"), "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String openId;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/**
	 * Ignores token expiry, which the SDK itself checks.
	 */
	public boolean isSessionValid() {
		return openId != null;
	}

	public void logout(Context context) {
		openId = null;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		openId = ACCOUNT.getProperty("openid");
		listener.onComplete(answer("openid", "access_token", "expires_in"));
	}

	/**
	 * Empty here, since login has already called back; the SDK's method passes the login
	 * activity's result on to the listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void requestAsync(String graphPath, Bundle params, String httpMethod, IRequestListener listener, Object state) {
		listener.onComplete(graphPath.equals("user/get_simple_userinfo")
				? answer("nickname", "gender", "figureurl_qq_2") : answer(), state);
	}

	public String getOpenId() {
		return openId;
	}

	private static JSONObject answer(String... keys) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (String key : keys) {
			values.put(key, ACCOUNT.getProperty(key));
		}
		return new JSONObject(values);
	}
}
