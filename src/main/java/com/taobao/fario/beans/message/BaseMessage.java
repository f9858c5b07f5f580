/*
 * Shared base for message types that act both as data (Message) and as row view holder
 * (MessageViewCache). getViewCache injects the Android context, inflater, image loader and current
 * user into the instance and returns it, so subclasses can inflate and bind only after that call.
 * It also supplies gender-based default avatars, a null-safe creation time, a delete broadcast and
 * a click handler that reports the action to the server.
 */
package com.taobao.fario.beans.message;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.AdapterView;

import com.taobao.fario.R;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.AsyncImageLoader;

import java.util.HashMap;

public abstract class BaseMessage implements Message, MessageViewCache {

	protected static final int DEFUALT_PHOTO_BOY = R.drawable.user_default_photo_boy_new;
	protected static final int DEFUALT_PHOTO_GIRL = R.drawable.user_default_photo_girl_new;

	/**
	 * Row index sent in the delete broadcast; it is boxed, so it may be null.
	 */
	protected Integer index;
	protected String createTime;
	protected Context context;
	protected LayoutInflater inflater;
	protected AsyncImageLoader imageLoader;
	protected UserInfo userInfo;
	protected int msgId;

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	/**
	 * Needs context, which only getViewCache sets.
	 */
	protected String getString(int resId) {
		return context.getString(resId);
	}

	public MessageViewCache getViewCache(Context context, AsyncImageLoader imageLoader, LayoutInflater inflater, UserInfo userInfo) {
		this.context = context;
		this.inflater = inflater;
		this.imageLoader = imageLoader;
		this.userInfo = userInfo;
		return this;
	}

	// gender 1 is male, anything else falls back to the female photo
	public int getDefualtPhoto(int gender) {
		return gender == 1 ? DEFUALT_PHOTO_BOY : DEFUALT_PHOTO_GIRL;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	/**
	 * Returns "" rather than null when no time was set.
	 */
	public String getCreateTime() {
		return createTime == null ? "" : createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	abstract public Class<? extends MessageViewCache> getViewCacheClass();

	abstract public void fillData(Message itemInfo);

	/**
	 * Broadcasts the row id (getIndex) and msgId, which a receiver reads from the "index" and "msgId"
	 * extras.
	 */
	protected void deleteMessage(int position) {
		Intent intent = new Intent("com.taobao.fario.ACTION_MESSAGE_DELETED");
		intent.putExtra("index", getIndex());
		intent.putExtra("msgId", getMsgId());
		context.sendBroadcast(intent);
	}

	@Override
	public void onClick(Context context, AdapterView<?> parent, int position, long id) {
		// Posts msgId and the receiver id only when userInfo is present with a positive id; an id
		// of 0 or null skips the request entirely.
		if (userInfo != null && userInfo.getId() != null && userInfo.getId() > 0) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("msgId", msgId);
			data.put("receiver", userInfo.getId());
			ClientRequest.httpPost(context.getString(R.string.set_message_takeAction), data);
		}
	}
}
