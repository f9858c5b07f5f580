// Stand-in for the Weibo SDK's SsoHandler: authorize completes at once, on the calling thread, as the account of weibo.properties.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {

	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		for (String key : new String[] { "access_token", "expires_in", "uid" }) {
			values.putString(key, Weibo.ACCOUNT.getProperty(key));
		}
		listener.onComplete(values);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
