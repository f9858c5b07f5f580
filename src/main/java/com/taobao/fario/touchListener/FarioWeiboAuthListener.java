/*
 * Handles the result of the Weibo login dialog and chains three requests: once a valid token is
 * built from the dialog's bundle, it is stored, the user's profile is fetched, then follower ids
 * are fetched, then a share status with an image is uploaded. Each listener starts the next
 * request only from its onComplete, so an error at any step quietly ends the chain. The uid and
 * accessToken fields set in onComplete are read by the later listeners, and results reach the
 * caller's Handler as WEIBO_SHOW_AUTH and WEIBO_FOLLOWIDS messages.
 */
package com.taobao.fario.touchListener;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.taobao.fario.Constant;
import com.taobao.fario.R;
import com.taobao.fario.beans.WeiboUserInfo;
import com.taobao.fario.utils.AccessTokenKeeper;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class FarioWeiboAuthListener implements WeiboAuthListener {
	private Oauth2AccessToken accessToken;
	private Context context;
	private Handler handler;
	private long uid;

	/**
	 * Message.what codes: a WEIBO_SHOW_AUTH message carries a WeiboUserInfo, and a WEIBO_FOLLOWIDS
	 * message carries a comma-joined id string.
	 */
	public static final int WEIBO_SHOW_AUTH = 0;
	public static final int WEIBO_FOLLOWIDS = 1;

	public FarioWeiboAuthListener(Context context, Oauth2AccessToken accessToken, Handler handler) {
		this.context = context;
		this.accessToken = accessToken;
		this.handler = handler;
	}

	@Override
	public void onComplete(Bundle values) {

		String token = values.getString("access_token");
		String expires_in = values.getString("expires_in");
		uid = Long.parseLong(values.getString("uid"));
		accessToken = new Oauth2AccessToken(token, expires_in);
		// An invalid token stops here: nothing is stored and no message is sent.
		if (accessToken.isSessionValid()) {
			// Clearing first makes the new token replace any earlier Weibo login.
			AccessTokenKeeper.clearweibo(context);
			AccessTokenKeeper.keepWeiboAccessToken(context, accessToken);

			UsersAPI usersAPI = new UsersAPI(accessToken);
			usersAPI.show(uid, showRequest);

		}
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onError(WeiboDialogError e) {
	}

	@Override
	public void onWeiboException(WeiboException e) {
	}

	final RequestListener showRequest = new RequestListener()
	{
		@Override
		public void onComplete(String response)
		{
			Message message = new Message();
			message.what = WEIBO_SHOW_AUTH;
			WeiboUserInfo userInfo = new WeiboUserInfo(response);
			message.obj = userInfo;
			handler.sendMessage(message);
			FriendshipsAPI friendshipsAPI = new FriendshipsAPI(accessToken);
			// Only a successful profile fetch leads to the follower request, which passes 500 and
			// 0 as its paging arguments.
			friendshipsAPI.followersIds(uid, 500, 0, followersIdsRequest);
		}

		@Override
		public void onIOException(IOException e)
		{

		}

		@Override
		public void onError(WeiboException e)
		{

		}

	};

	final RequestListener followersIdsRequest = new RequestListener()
	{
		@Override
		public void onComplete(String response)
		{
			try
			{
				JSONArray followOpenIdsArray  = new JSONObject(response).getJSONArray("ids");
				StringBuilder followOpenIds = new StringBuilder();
				// Joins the ids with commas, with none after the last, e.g. [11, 22, 33] gives
				// "11,22,33".
				for(int i = 0;i < followOpenIdsArray.length();i++)
				{
					followOpenIds.append(followOpenIdsArray.getString(i));
					if(i != followOpenIdsArray.length() - 1)
					{
						followOpenIds.append(",");
					}
				}
				// An empty ids array gives an empty string, so no message is sent.
				if(!TextUtils.isEmpty(followOpenIds.toString()))
				{
					Message message = new Message();
					message.what = WEIBO_FOLLOWIDS;
					message.obj = followOpenIds.toString();
					handler.sendMessage(message);
				}
			}
			catch(Exception e)
			{
				
			}
			
			// This sits outside the try, so the share upload is sent even when the ids response
			// could not be parsed.
			StatusesAPI statusesAPI = new StatusesAPI(accessToken);
			statusesAPI.upload(
					context.getResources().getString(R.string.sinaweibo_platfrom_share_text),
					Constant.system.FARIO_IMG_SHARE, "", "", uploadRequest);
		}

		@Override
		public void onIOException(IOException e)
		{

		}

		@Override
		public void onError(WeiboException e)
		{

		}

	};

	/**
	 * Ignores every outcome of the share upload.
	 */
	final RequestListener uploadRequest = new RequestListener() 
	{   

		@Override
		public void onComplete(String response)
		{

		}

		@Override
		public void onIOException(IOException e)
		{

		}

		@Override
		public void onError(WeiboException e)
		{

		}
	};

}
