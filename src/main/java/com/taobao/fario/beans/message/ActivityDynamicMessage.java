/*
 * Binds an ActivityDynamicMessage item to a list-row view, and the same class serves as both data
 * item and view holder. getConvertView inflates the row layout once and keeps it in root. fillData
 * needs that root: it tags it, calls BaseActivity.initView, then copies the passed item's data
 * into the views. fillData's argument must be an ActivityDynamicMessage. Clicks on the creator's
 * photo and on the activity block start other screens, using ids from the bound item.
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
import com.taobao.fario.activity.user.UserProfileEditActivity;
import com.taobao.fario.view.RoundImageView;

public class ActivityDynamicMessage extends BaseMessage{
	
	/**
	 * Row view created lazily by getConvertView or given through setRoot; fillData calls setTag on
	 * it without a null check, so it must be set first.
	 */
	private ViewGroup root;
	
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
	//活动图片
	private String pic;
	//活动描述  主题
	private String subject;
	
	private TextView whereContent;

	private TextView whenContent;

	private LinearLayout activityLayout;
	
	private ImageView picPhoto;
	
    /**
     * Placeholder drawable handed to the image loader for the activity picture.
     */
    public static final int DEFAULT_GROUP_IMAGE = R.drawable.group_default_image;
	//活动地点
	private String where;
	//活动时间
	private String when;
	//活动名称
	private String title;	
		
	/**
	 * The holder (this) supplies the views and the argument supplies the data, so the two may be
	 * different objects; both listeners capture the argument, so a click acts on the item bound by
	 * the latest call.
	 */
	@Override
	public void fillData(Message itemInfo) {
		root.setTag(this);
		// Runs before any view field is read; none of those fields is assigned elsewhere in this
		// class.
		BaseActivity.initView(this, root);
		// Throws ClassCastException if the item is another message type.
		final ActivityDynamicMessage cache = (ActivityDynamicMessage) itemInfo;
		// Unlike the creator photo, the user photo is given a null URL, with a default image
		// chosen from gender.
		imageLoader.loadDrawableFromFario(null, userHeadPhoto, getDefualtPhoto(cache.getGender()), cache.getMsgId());
		imageLoader.loadDrawableFromFario(cache.getCreatorHeadPic(), creatorHeadPhoto,
				getDefualtPhoto(cache.getCreatorGender()), cache.getMsgId());
		// Visibility is set in both branches so a picture shown by an earlier fill of this view
		// does not stay visible when the new item's pic is null or empty.
		if (!TextUtils.isEmpty(cache.getPic())) {
			imageLoader.loadDrawableFromFario(cache.getPic(), picPhoto, DEFAULT_GROUP_IMAGE, cache.getMsgId());
			picPhoto.setVisibility(View.VISIBLE);
		}else{
			picPhoto.setVisibility(View.GONE);
		}
		
		timeContent.setText(cache.getCreateTime());
		userContent.setText("左右");
		adviceContent.setText(cache.getTitle());
		subjectContent.setText(cache.getSubject());
		whereContent.setText(cache.getWhere());
		whenContent.setText(cache.getWhen());		
		// Opens UserProfileEditActivity with the creator id as the "userId" extra; context comes
		// from the enclosing object, not a parameter.
		creatorHeadPhoto.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserProfileEditActivity.class);
				intent.putExtra("userId",cache.getCreatorId());
				context.startActivity(intent);
			}
		});
		// Opens GroupDetailActivity with the activity id as the "groupActId" extra.
		activityLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context,GroupDetailActivity.class);
				intent.putExtra("groupActId", cache.getActivityId());
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Inflates only on the first call; if inflation throws, the trace is printed, root stays null,
	 * null is returned and the next call tries again.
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

	@Override
	public void onClick(Context context, AdapterView<?> parent, int position, long id) {
		super.onClick(context, parent, position, id);
	}

	/**
	 * Returning this class makes the message type its own view holder.
	 */
	@Override
	public Class<? extends MessageViewCache> getViewCacheClass() {
		return ActivityDynamicMessage.class;
	}

	@Override
	public ViewGroup getRoot() {
		return root;
	}

	public void setRoot(ViewGroup root) {
		this.root = root;
	}


	public int getGender() {
		return gender;
	}
	

	public void setGender(int gender) {
		this.gender = gender;
	}
	

	public String getSubject() {
		return subject;
	}
	

	public void setSubject(String subject) {
		this.subject = subject;
	}
	

	public int getActivityId() {
		return activityId;
	}
	

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}
	

	/**
	 * A null or empty value makes fillData hide picPhoto instead of loading it.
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

	public int getCreatorGender() {
		return creatorGender;
	}

	public void setCreatorGender(int creatorGender) {
		this.creatorGender = creatorGender;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
