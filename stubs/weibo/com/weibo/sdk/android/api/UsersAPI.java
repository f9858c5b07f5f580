// Stand-in for the Weibo SDK's UsersAPI: show answers at once, on the calling thread, with the profile in weibo.properties.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.net.RequestListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UsersAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
	}

	public void show(long uid, RequestListener listener) {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("idstr", String.valueOf(uid));
		for (String key : new String[] { "screen_name", "gender", "location", "avatar_large" }) {
			user.put(key, Weibo.ACCOUNT.getProperty(key));
		}
		listener.onComplete(new JSONObject(user).toString());
	}
}
