/*
 * Handles the result of the QQ login: it reads the openid, token and expiry from the returned
 * JSON, replaces the stored QQ token, then sends two asynchronous requests, one for the user's
 * simple profile and one that posts a share. A missing key or any other exception in that method
 * is swallowed, and whichever steps had not yet run are skipped. GraphSimpleUserInfo forwards the
 * profile to the caller's Handler as a TENCENT_SHOW_AUTH message. BaseApiListener ignores every
 * callback, so the share result and all request errors are dropped.
 */
package com.taobao.fario.touchListener;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.taobao.fario.R;
import com.taobao.fario.beans.TencentUserInfo;
import com.taobao.fario.utils.AccessTokenKeeper;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * qq授权回调 
 *
 */
public class TencentIUiListener implements IUiListener
{

	private Tencent tencent;

	private Context context;

	/**
	 * Message.what code for the message that carries a TencentUserInfo.
	 */
	public static final int TENCENT_SHOW_AUTH = 10;

	private Handler handler;

	public TencentIUiListener(Context context, Tencent tencent,
			Handler handler)
	{
		this.context = context;
		this.tencent = tencent;
		this.handler = handler;
	}

	@Override
	public void onComplete(JSONObject values)
	{
		try

		{

			// getString and getLong throw JSONException when a key is absent, and the catch below
			// absorbs it before anything is stored.
			String openId = values.getString("openid");
			String access_token = values.getString("access_token");
			long expires_in = values.getLong("expires_in");
			// token存储
			AccessTokenKeeper.clearqq(context);
			AccessTokenKeeper.keepQQAccessToken(context, openId, access_token,
					expires_in);
			tencent.requestAsync("user/get_simple_userinfo", null,
					"GET", new GraphSimpleUserInfo(), null);

			// Title and summary come from string resources, while the link, site and image fields
			// are fixed values.
			Bundle params = new Bundle();
			params.putString("title", context.getResources().getString(
					R.string.third_platfrom_share_text_title));
			params.putString("summary", context.getResources().getString(
					R.string.third_platfrom_share_text));
			params.putString("url", "http://share.example/farioServer");
			params.putString("site", "左右");
			params.putString("fromurl", "http://share.example/farioServer");
			params.putString("images",
					"http://share.example/farioServer/images/third_share.jpg");
			tencent.requestAsync(
					"share/add_share", params, "POST",
					new BaseApiListener(), null);

		} catch (Exception e)
		{

		}

	}

	@Override
	public void onError(UiError e)
	{

	}

	@Override
	public void onCancel()
	{

	}

	private class BaseApiListener implements IRequestListener
	{

		@Override
		public void onComplete(JSONObject jsonObject, Object state)
		{

		}

		@Override
		public void onIOException(IOException e, Object state)
		{

		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state)
		{

		}

		@Override
		public void onJSONException(JSONException e, Object state)
		{
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e,
				Object state)
		{
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e,
				Object state)
		{
		}

		@Override
		public void onUnknowException(Exception e, Object state)
		{
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state)
		{
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException e, Object state)
		{
		}
	}

	/**
	 * Overrides only onComplete, so errors from the profile request fall through to the empty
	 * handlers it inherits.
	 */
	private class GraphSimpleUserInfo extends BaseApiListener
	{

		@Override
		public void onComplete(JSONObject response, Object state)
		{
			// sendMessage hands the user info to whatever thread owns the Handler.
			Message message = new Message();
			message.what = TENCENT_SHOW_AUTH;
			TencentUserInfo tencentuserinfo = new TencentUserInfo(response,
					tencent.getOpenId());
			message.obj = tencentuserinfo;
			handler.sendMessage(message);
		}

	}

}
