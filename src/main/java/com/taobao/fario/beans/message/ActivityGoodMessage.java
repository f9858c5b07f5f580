/*
 * Binds an ActivityGoodMessage item to a list-row view built from the same layout resource as
 * ActivityDynamicMessage, and the class is its own view holder. getConvertView inflates and caches
 * the row in root, and fillData must come after it. fillData tags root, calls
 * BaseActivity.initView, then fills the views from the passed item. The row shows the photo and
 * nickname from the commentU fields with a fixed string resource, plus the creator's photo and the
 * activity's picture, subject, place and time. Clicks lead to UserGroupActivity,
 * UserProfileEditActivity or GroupDetailActivity.
 */
package com.taobao.fario.beans.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.group.GroupDetailActivity;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.activity.user.UserProfileEditActivity;
import com.taobao.fario.view.RoundImageView;

public class ActivityGoodMessage extends BaseMessage{

	@Override
	public void onClick(Context context, AdapterView<?> parent, int position, long id) {
		super.onClick(context, parent, position, id);
		
	}

	/**
	 * Returning this class makes the message type serve as the view holder for its own items.
	 */
	@Override
	public Class<? extends MessageViewCache> getViewCacheClass() {
		return ActivityGoodMessage.class;
	}

	/**
	 * Row view inflated once by getConvertView; fillData calls setTag on it without a null check,
	 * so getConvertView must run first.
	 */
	private ViewGroup root;
	//动态提供者头像
	protected RoundImageView userHeadPhoto;
	// 用户性别
	private int gender;
	//用户名称
	private TextView userContent; 
	//消息内容
	private TextView adviceContent;
	//主题
	private TextView subjectContent;
	//创建者Id
	private int creatorId;
	//日期
	private TextView timeContent;
	//动态头像
	protected RoundImageView creatorHeadPhoto;
	//创建者头像URL;
	private String creatorHeadPic;
	//活动Id
	private int activityId;
	//创建者性别
	private int creatorGender;
	public int getCreatorGender() {
		return creatorGender;
	}

	public void setCreatorGender(int creatorGender) {
		this.creatorGender = creatorGender;
	}

	//活动图片
	private String pic;
	
	private ImageView picPhoto;
	
	//活动地点
	private String where;
	//活动时间
	private String when;
	//活动描述  主题
	private String subject;
	
	private TextView whereContent;

	private TextView whenContent;

	private LinearLayout activityLayout;
	
	/**
	 * The commentU id, nickname and photo URL feed userHeadPhoto and userContent, and the id and
	 * nickname are sent to UserGroupActivity on click.
	 */
	private int commentUId;
	
	private String commentUNick;
	
	private String commentUPicUrl;
	
    /**
     * Placeholder drawable handed to the image loader for the activity picture.
     */
    public static final int DEFAULT_GROUP_IMAGE = R.drawable.group_default_image;
    

	/**
	 * Each call replaces all four listeners, and each listener captures the passed item, so clicks
	 * act on the item bound last.
	 */
	@Override
	public void fillData(Message itemInfo) {
		root.setTag(this);
		// Called before any view field is read; none of those fields is assigned in this class.
		BaseActivity.initView(this, root);
		// Throws ClassCastException if the item is another message type.
		final ActivityGoodMessage cache = (ActivityGoodMessage) itemInfo;
		// The commentU photo falls back to a default chosen from gender, while the creator photo's
		// default comes from creatorGender.
		imageLoader.loadDrawableFromFario(cache.getCommentUPicUrl(), userHeadPhoto, getDefualtPhoto(cache.getGender()), cache.getMsgId());
		imageLoader.loadDrawableFromFario(cache.getCreatorHeadPic(), creatorHeadPhoto,
				getDefualtPhoto(cache.getCreatorGender()),cache.getMsgId());
		// Visibility is set in both branches so a picture from an earlier fill of this view does
		// not remain when pic is null or empty.
		if (!TextUtils.isEmpty(cache.getPic())) {
			imageLoader.loadDrawableFromFario(cache.getPic(), picPhoto, DEFAULT_GROUP_IMAGE, cache.getMsgId());
			picPhoto.setVisibility(View.VISIBLE);
		}else{
			picPhoto.setVisibility(View.GONE);
		}
		
		timeContent.setText(cache.getCreateTime());
		userContent.setText(cache.getCommentUNick());
		// Text comes from a string resource, so this line reads the same for every item.
		adviceContent.setText(R.string.message_activity_good);
		subjectContent.setText(cache.getSubject());
		whereContent.setText(cache.getWhere());
		whenContent.setText(cache.getWhen());
		// The photo and the nickname get identical listeners: both open UserGroupActivity with the
		// commentU id as "userId" and its nickname as "nickname".
		userHeadPhoto.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context,UserGroupActivity.class);
				intent.putExtra("userId",cache.getCommentUId());
				intent.putExtra("nickname", cache.getCommentUNick());
				context.startActivity(intent);
			}
		});
		userContent.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserGroupActivity.class);
				intent.putExtra("userId",cache.getCommentUId());
				intent.putExtra("nickname", cache.getCommentUNick());
				context.startActivity(intent);
			}
		});
		// The creator photo opens a different screen, UserProfileEditActivity, and passes only the
		// creator id.
		creatorHeadPhoto.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserProfileEditActivity.class);
				intent.putExtra("userId",cache.getCreatorId());
				context.startActivity(intent);
			}
		});
		
		// Opens GroupDetailActivity with the activity id as "groupActId".
		activityLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, GroupDetailActivity.class);
				intent.putExtra("groupActId", cache.getActivityId());
				context.startActivity(intent);
			}
		});
	}
	@Override
	public ViewGroup getRoot() {
		return root;
	}
	/**
	 * Inflates on the first call only; if inflation throws, the trace is printed, null is returned
	 * and the next call tries again.
	 */
	@Override
	public View getConvertView() {
		if (root == null) {
			try {
				root = (ViewGroup) inflater.inflate(R.layout.activity_message_item_view, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return root;
	}
	
	public int getActivityId() {
		return activityId;
	}
	

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}
	

	public String getSubject() {
		return subject;
	}
	

	public void setSubject(String subject) {
		this.subject = subject;
	}
	

	public String getCommentUNick() {
		return commentUNick;
	}
	

	public void setCommentUNick(String commentUNick) {
		this.commentUNick = commentUNick;
	}
	

	/**
	 * Sent as the "userId" extra by both commentU click listeners.
	 */
	public int getCommentUId() {
		return commentUId;
	}
	

	public void setCommentUId(int commentUId) {
		this.commentUId = commentUId;
	}
	

	public String getCommentUPicUrl() {
		return commentUPicUrl;
	}
	

	public void setCommentUPicUrl(String commentUPicUrl) {
		this.commentUPicUrl = commentUPicUrl;
	}
	

	public int getGender() {
		return gender;
	}
	

	public void setGender(int gender) {
		this.gender = gender;
	}

	/**
	 * A null or empty value makes fillData hide picPhoto.
	 */
	public String getPic() {
		return pic;
	}
	
	public void setPic(String pic) {
		this.pic = pic;
	}
	
	public int getCreatorId() {
		return creatorId;
	}
	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}
	public String getCreatorHeadPic() {
		return creatorHeadPic;
	}
	public void setCreatorHeadPic(String creatorHeadPic) {
		this.creatorHeadPic = creatorHeadPic;
	}
	public String getWhen() {
		return when;
	}
	public void setWhen(String when) {
		this.when = when;
	}
	public String getWhere() {
		return where;
	}
	public void setWhere(String where) {
		this.where = where;
	}
	
}
