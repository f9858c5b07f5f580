/*
 * Represents one "joined an activity" message both as data and as its own list-row view holder.
 * The setters carry the partner, creator and activity details, getConvertView inflates the row
 * once, and fillData copies another instance's values into the widgets and wires the click
 * handlers. The object that owns the row widgets and the object whose data is shown can differ,
 * because fillData reads every value from its itemInfo argument. Calls must come in order: the
 * inherited getViewCache supplies inflater, loader and context, getConvertView creates root, and
 * then fillData binds.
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

public class ActivityJoinMessage extends BaseMessage {

	/**
	 * Placeholder drawable for the activity picture, handed to the image loader in fillData.
	 */
	public static final int DEFAULT_GROUP_IMAGE = R.drawable.group_default_image;

	/**
	 * Row view inflated lazily by getConvertView or supplied through setRoot; it stays null until
	 * then, and fillData dereferences it.
	 */
	private ViewGroup root;

	/**
	 * None of the widget fields are assigned in this class; fillData uses them right after calling
	 * BaseActivity.initView(this, root).
	 */
	private TextView userContent;
	private TextView adviceContent;
	private TextView whereContent;
	private TextView whenContent;
	private TextView subjectContent;
	private TextView timeContent;
	private LinearLayout activityLayout;
	protected RoundImageView userHeadPhoto;
	protected RoundImageView creatorHeadPhoto;
	private ImageView picPhoto;

	/**
	 * The data fields below describe the message itself and are read through getters on the
	 * itemInfo instance, not on the holder.
	 */
	private String partnerNick;
	private String partnerHeadPic;
	private int partnerId;
	private int gender;
	private String subject;
	private int activityId;
	private String pic;
	private int creatorId;
	private int creatorGender;
	private String creatorHeadPic;
	private String when;
	private String where;

	@Override
	public void fillData(Message itemInfo) {
		// Tagging the row with this holder ties the View back to the object that owns its widgets;
		// root must already exist, so getConvertView or setRoot has to run first.
		root.setTag(this);
		BaseActivity.initView(this, root);
		// Throws ClassCastException if itemInfo is any other Message type, so a row built here
		// must only be filled with ActivityJoinMessage items.
		final ActivityJoinMessage cache = (ActivityJoinMessage) itemInfo;
		// The default avatar follows gender through getDefualtPhoto: 1 gives the boy drawable, and
		// 0 or 2 give the girl one.
		imageLoader.loadDrawableFromFario(cache.getPartnerHeadPic(), userHeadPhoto, getDefualtPhoto(cache.getGender()), cache.getMsgId());
		imageLoader.loadDrawableFromFario(cache.getCreatorHeadPic(), creatorHeadPhoto, getDefualtPhoto(cache.getCreatorGender()), cache.getMsgId());
		// With a null or empty picture URL the image view is collapsed with GONE instead of
		// showing the placeholder.
		if (!TextUtils.isEmpty(cache.getPic())) {
			imageLoader.loadDrawableFromFario(cache.getPic(), picPhoto, DEFAULT_GROUP_IMAGE, cache.getMsgId());
			picPhoto.setVisibility(View.VISIBLE);
		} else {
			picPhoto.setVisibility(View.GONE);
		}
		timeContent.setText(cache.getCreateTime());
		userContent.setText(cache.getPartnerNick());
		adviceContent.setText(R.string.message_activity_join);
		subjectContent.setText(cache.getSubject());
		whereContent.setText(cache.getWhere());
		whenContent.setText(cache.getWhen());
		userHeadPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// User clicks use the item's own context (cache.context), while the creator and
				// activity clicks below use this holder's context; both are set by getViewCache.
				intent.setClass(cache.context, UserGroupActivity.class);
				intent.putExtra("userId", cache.getPartnerId());
				intent.putExtra("nickname", cache.getPartnerNick());
				cache.context.startActivity(intent);
			}
		});
		userContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(cache.context, UserGroupActivity.class);
				intent.putExtra("userId", cache.getPartnerId());
				intent.putExtra("nickname", cache.getPartnerNick());
				cache.context.startActivity(intent);
			}
		});
		// The creator avatar opens UserProfileEditActivity with only the creator id and no
		// nickname.
		creatorHeadPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, UserProfileEditActivity.class);
				intent.putExtra("userId", cache.getCreatorId());
				context.startActivity(intent);
			}
		});
		// Tapping the activity block passes activityId under the "groupActId" key.
		activityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, GroupDetailActivity.class);
				intent.putExtra("groupActId", cache.getActivityId());
				context.startActivity(intent);
			}
		});

	}

	@Override
	public View getConvertView() {
		// Inflates once and reuses the same root on later calls; if inflation throws, the stack
		// trace is printed and null is returned.
		if (root == null) {
			try {
				// With a null parent the layout is inflated detached, so root-level layout
				// attributes are not resolved against a container.
				root = (ViewGroup) inflater.inflate(R.layout.activity_message_item_view, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return root;

	}

	/**
	 * Only delegates to BaseMessage.onClick, which posts the action when userInfo has a positive
	 * id.
	 */
	@Override
	public void onClick(Context context, AdapterView<?> parent, int position, long id) {
		super.onClick(context, parent, position, id);
	}

	/**
	 * Returns its own class because the message type doubles as its view-cache type.
	 */
	@Override
	public Class<? extends MessageViewCache> getViewCacheClass() {
		return ActivityJoinMessage.class;
	}

	@Override
	public ViewGroup getRoot() {
		return root;
	}

	public void setRoot(ViewGroup root) {
		this.root = root;
	}

	public String getPartnerNick() {
		return partnerNick;
	}

	public void setPartnerNick(String partnerNick) {
		this.partnerNick = partnerNick;
	}

	public String getPartnerHeadPic() {
		return partnerHeadPic;
	}

	public void setPartnerHeadPic(String partnerHeadPic) {
		this.partnerHeadPic = partnerHeadPic;
	}

	public int getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(int partnerId) {
		this.partnerId = partnerId;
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

}
