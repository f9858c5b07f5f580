// Stand-in for the Weibo SDK's FriendshipsAPI: followersIds answers at once, on the calling thread, with the followers_ids of weibo.properties.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.net.RequestListener;

public class FriendshipsAPI {

	public FriendshipsAPI(Oauth2AccessToken accessToken) {
	}

	public void followersIds(long uid, int count, int cursor, RequestListener listener) {
		listener.onComplete("{\"ids\":[" + Weibo.ACCOUNT.getProperty("followers_ids", "") + "]}");
	}
}
