/*
 * Renders an activity-creation notification as a list row and carries its data, with the same
 * layout, fields and listeners as ActivityAdviceMessage and only the fixed caption text differing.
 * getConvertView inflates the layout once and caches it in root. fillData requires that root, tags
 * it with this object, binds the view fields, loads the two avatars and the optional picture,
 * fills in text and attaches listeners leading to UserGroupActivity, UserProfileEditActivity and
 * GroupDetailActivity. getViewCacheClass names this class itself as the view cache type.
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

public class ActivityCreateMessage extends BaseMessage {
    
    private TextView userContent;
    private TextView subjectContent;
    private TextView adviceContent;
    private TextView whenContent;
    private TextView whereContent;
    private TextView timeContent;
    private LinearLayout activityLayout;
    private int activityId;
    private String subject;
    private String actCreatorNick;
    /**
     * Activity creator's id, sent as "userId" with the nickname to UserGroupActivity from the
     * avatar and the nickname; creatorId is kept apart for the profile screen.
     */
    private int actCreatorId;
    private String actCreatorHeadPic;
    protected RoundImageView userHeadPhoto;
    private String when;
    private String where;
    private String destance;
    private String type;
    private int gender;
    private String pic;
    private int creatorId;
    private String creatorHeadPic;
    private int creatorGender;
    protected RoundImageView creatorHeadPhoto; 
    private ImageView picPhoto;
    private ViewGroup root;
    public static final int DEFAULT_GROUP_IMAGE = R.drawable.group_default_image;
	/**
	 * Row clicks are left to BaseMessage; taps on single views are handled by the listeners set in
	 * fillData.
	 */
	@Override
	public void onClick(Context context, AdapterView<?> parent, int position,
			long id) {
		super.onClick(context, parent, position, id);
	}
	
	public Class<? extends MessageViewCache> getViewCacheClass(){
        return ActivityCreateMessage.class;
	}
	/**
	 * itemInfo must be an ActivityCreateMessage or the cast throws ClassCastException; root is
	 * dereferenced before the cast, so a null root fails before the cast is tried.
	 */
	public void fillData(Message itemInfo){
		root.setTag(this);
		// The view fields are not assigned anywhere else in this class, so this call must fill
		// them from root before they are used.
		BaseActivity.initView(this, root);

        final ActivityCreateMessage cache = (ActivityCreateMessage)itemInfo;
        imageLoader.loadDrawableFromFario(cache.getActCreatorHeadPic(), userHeadPhoto,getDefualtPhoto(cache.getGender()),cache.getMsgId());	
        imageLoader.loadDrawableFromFario(cache.getCreatorHeadPic(), creatorHeadPhoto,getDefualtPhoto(cache.getCreatorGender()),cache.getMsgId());	
        // A null or empty pic hides the picture with GONE, which also removes its space from the
        // row; setting visibility in both branches keeps reused rows from showing a stale picture.
        if(!TextUtils.isEmpty(cache.getPic())){
           imageLoader.loadDrawableFromFario(cache.getPic(), picPhoto,R.drawable.group_default_image,cache.getMsgId());
           picPhoto.setVisibility(View.VISIBLE);
        }else{
       	   picPhoto.setVisibility(View.GONE);
        }
        userContent.setText(cache.getActCreatorNick());
        subjectContent.setText(cache.getSubject());
        // The caption comes from the fixed string resource message_activity_create and is the only
        // text that differs from the advice row.
        adviceContent.setText(R.string.message_activity_create);
        whereContent.setText(cache.getWhere());
        whenContent.setText(cache.getWhen());
        timeContent.setText(cache.getCreateTime());
        // Avatar and nickname both open UserGroupActivity with the activity creator's id and
        // nickname; context here is this holder's inherited field, not cache's.
        userHeadPhoto.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			
				Intent  intent = new Intent() ;
				intent.setClass(context,UserGroupActivity.class);
				intent.putExtra("userId", cache.getActCreatorId());
				intent.putExtra("nickname", cache.getActCreatorNick());
				context.startActivity(intent);			
			}       	
        });
		userContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserGroupActivity.class);
				intent.putExtra("userId", cache.getActCreatorId());
				intent.putExtra("nickname", cache.getActCreatorNick());
				context.startActivity(intent);
			}
		});
		// Opens UserProfileEditActivity with creatorId alone under "userId".
		creatorHeadPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserProfileEditActivity.class);
				intent.putExtra("userId", cache.getCreatorId());
				context.startActivity(intent);
			}
		});
        // Opens GroupDetailActivity for this activity, passing activityId as "groupActId".
        activityLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context,GroupDetailActivity.class);
				intent.putExtra("groupActId", cache.getActivityId());
				context.startActivity(intent);			
			}
        });
	}
	 public View getRoot(){
		 return root;
	 }
	 /**
	  * The first call inflates with no parent and keeps the result, and later calls return it; on
	  * an exception the trace is printed, null is returned and a later call retries.
	  */
	 public View getConvertView(){
	        if(root == null){
                try {
                    // Inflates the same layout as ActivityAdviceMessage, so both rows share view
                    // ids and appearance.
                    root = (ViewGroup)inflater.inflate(R.layout.activity_message_item_view,null);
                } catch (Exception e) {
                	e.printStackTrace();
                }
	        }
	        return root;
	 }
	/**
	 * @return the activityId
	 */
	public int getActivityId() {
		return activityId;
	}
	/**
	 * @param activityId the activityId to set
	 */
	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}
	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}
	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	/**
	 * @return the actCreatorNick
	 */
	public String getActCreatorNick() {
		return actCreatorNick;
	}
	/**
	 * @param actCreatorNick the actCreatorNick to set
	 */
	public void setActCreatorNick(String actCreatorNick) {
		this.actCreatorNick = actCreatorNick;
	}
	/**
	 * @return the when
	 */
	public String getWhen() {
		return when;
	}
	/**
	 * @param when the when to set
	 */
	public void setWhen(String when) {
		this.when = when;
	}
	/**
	 * @return the where
	 */
	public String getWhere() {
		return where;
	}
	/**
	 * @param where the where to set
	 */
	public void setWhere(String where) {
		this.where = where;
	}
	/**
	 * @return the destance
	 */
	public String getDestance() {
		return destance;
	}
	/**
	 * @param destance the destance to set
	 */
	public void setDestance(String destance) {
		this.destance = destance;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Passed to getDefualtPhoto in fillData to choose the default image for the activity creator's
	 * avatar.
	 */
	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
	/**
	 * @return the actCreatorId
	 */
	public int getActCreatorId() {
		return actCreatorId;
	}
	/**
	 * @param actCreatorId the actCreatorId to set
	 */
	public void setActCreatorId(int actCreatorId) {
		this.actCreatorId = actCreatorId;
	}
	/**
	 * @return the actCreatorHeadPic
	 */
	public String getActCreatorHeadPic() {
		return actCreatorHeadPic;
	}
	/**
	 * @param actCreatorHeadPic the actCreatorHeadPic to set
	 */
	public void setActCreatorHeadPic(String actCreatorHeadPic) {
		this.actCreatorHeadPic = actCreatorHeadPic;
	}
	/**
	 * Sent as "userId" to UserProfileEditActivity when creatorHeadPhoto is tapped.
	 */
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

	/**
	 * Passed to getDefualtPhoto to choose creatorHeadPhoto's default image.
	 */
	public int getCreatorGender() {
		return creatorGender;
	}

	public void setCreatorGender(int creatorGender) {
		this.creatorGender = creatorGender;
	}
}
