/*
 * Shows that a friend has arrived in a city as a list row with the friend's avatar, nickname, city
 * and time. Like the other BaseMessage types, the instance is both data and its own view holder:
 * getConvertView inflates the row once and fillData copies another instance's fields into it.
 * Tapping the avatar or the nickname opens UserGroupActivity for that friend.
 */
package com.taobao.fario.beans.message;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.view.RoundImageView;

public class FriendArrivedMessage extends BaseMessage {

	/**
	 * Null until getConvertView inflates it or setRoot supplies it, and fillData needs it.
	 */
	private ViewGroup root;
	/**
	 * None of the widget fields are assigned in this class; fillData uses them after
	 * BaseActivity.initView(this, root).
	 */
	protected RoundImageView userHeadPhoto;
	private TextView userContent;
	private TextView timeContent;
	private TextView cityContent;
	private RelativeLayout contentLayout;

	private int gender;
	private int friendId;
	private String friendNick;
	private String friendHeadPic;
	private String cityName;

	@Override
	public void fillData(Message itemInfo) {
		root.setTag(this);
		BaseActivity.initView(this, root);
		// The cast fails with ClassCastException for any other message type.
		final FriendArrivedMessage cache = (FriendArrivedMessage) itemInfo;
		// The default avatar falls back by gender: 1 gives the boy photo, and any other value the
		// girl photo.
		imageLoader.loadDrawableFromFario(cache.getFriendHeadPic(), userHeadPhoto, getDefualtPhoto(cache.getGender()), cache.getMsgId());
		userContent.setText(cache.getFriendNick());
		timeContent.setText(cache.getCreateTime());
		cityContent.setText(cache.getCityName());

		userHeadPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// Uses the item's context rather than the holder's; the item must have had
				// getViewCache called, or this context is null.
				intent.setClass(cache.context, UserGroupActivity.class);
				intent.putExtra("userId", cache.getFriendId());
				intent.putExtra("nickname", cache.getFriendNick());
				cache.context.startActivity(intent);
			}
		});
		userContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(cache.context, UserGroupActivity.class);
				intent.putExtra("userId", cache.getFriendId());
				intent.putExtra("nickname", cache.getFriendNick());
				cache.context.startActivity(intent);
			}
		});
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
	}

	@Override
	public View getConvertView() {
		// Inflated once; on an exception the trace is printed and null is returned.
		if (root == null) {
			try {
				root = (ViewGroup) inflater.inflate(R.layout.friend_arrived_message_item_view, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return root;
	}

	@Override
	public void onClick(Context context, AdapterView<?> parent, int position, long id) {
		super.onClick(context, parent, position, id);
	}

	@Override
	public Class<? extends MessageViewCache> getViewCacheClass() {
		return FriendArrivedMessage.class;
	}

	@Override
	public ViewGroup getRoot() {
		return root;
	}

	public void setRoot(ViewGroup root) {
		this.root = root;
	}

	public ImageView getUserHeadPhoto() {
		return userHeadPhoto;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getFriendId() {
		return friendId;
	}

	public void setFriendId(int friendId) {
		this.friendId = friendId;
	}

	public String getFriendNick() {
		return friendNick;
	}

	public void setFriendNick(String friendNick) {
		this.friendNick = friendNick;
	}

	public String getFriendHeadPic() {
		return friendHeadPic;
	}

	public void setFriendHeadPic(String friendHeadPic) {
		this.friendHeadPic = friendHeadPic;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

}
