/*
 * Renders an activity-advice notification as a list row and also carries that notification's data.
 * getConvertView inflates the row layout once and keeps it in root. fillData then tags root with
 * this object, binds the view fields, copies text and images from the passed message and wires
 * click listeners that open a user screen, a profile screen or the activity detail screen.
 * fillData dereferences root at once, so getConvertView must have produced a layout first, and
 * getViewCacheClass reports this class itself as the row's view cache type.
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

public class ActivityAdviceMessage extends BaseMessage {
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
     * Id of the activity's creator, sent as "userId" to UserGroupActivity from both the avatar and
     * the nickname; creatorId below is a separate id used for the profile screen.
     */
    private int actCreatorId;
    private String actCreatorHeadPic;
    protected RoundImageView userHeadPhoto;
    private String when;
    private String where;
    private String destance;
    private String type;
    /**
     * Passed to getDefualtPhoto to choose the default image for the activity creator's avatar;
     * creatorGender does the same for creatorHeadPhoto.
     */
    private int gender;
    private String pic;
    private int creatorId;
    private String creatorHeadPic;
    private int creatorGender;
    protected RoundImageView creatorHeadPhoto; 
    private ImageView picPhoto;
    private ViewGroup root;
    public static final int DEFAULT_GROUP_IMAGE = R.drawable.group_default_image;
	@Override
	public void onClick(Context context, AdapterView<?> parent, int position,
			long id) {
		super.onClick(context, parent, position, id);

	}
	
	public Class<? extends MessageViewCache> getViewCacheClass(){
        return ActivityAdviceMessage.class;
	}
	/**
	 * itemInfo must be an ActivityAdviceMessage or the cast throws ClassCastException, and it may
	 * be a different instance from this one, so data comes from cache while views and context come
	 * from this.
	 */
	public void fillData(Message itemInfo){
		root.setTag(this);
		// No code in this class assigns the view fields, so they are expected to be populated from
		// root by this call before the lines below use them.
		BaseActivity.initView(this, root);
        final ActivityAdviceMessage cache = (ActivityAdviceMessage)itemInfo;
        imageLoader.loadDrawableFromFario(cache.getActCreatorHeadPic(), userHeadPhoto,getDefualtPhoto(cache.getGender()),cache.getMsgId());
        imageLoader.loadDrawableFromFario(cache.getCreatorHeadPic(), creatorHeadPhoto,getDefualtPhoto(cache.getCreatorGender()),cache.getMsgId());
        // TextUtils.isEmpty covers both null and empty, and visibility is set in both branches so
        // a reused row never keeps a picture shown for an earlier message.
        if(!TextUtils.isEmpty(cache.getPic())){
        	imageLoader.loadDrawableFromFario(cache.getPic(), picPhoto,R.drawable.group_default_image,cache.getMsgId());
        	picPhoto.setVisibility(View.VISIBLE);
        }else{
       	   picPhoto.setVisibility(View.GONE);
        }
        userContent.setText(cache.getActCreatorNick());
        subjectContent.setText(cache.getSubject());
        adviceContent.setText(R.string.message_activity_advice);
        whereContent.setText(cache.getWhere());
        whenContent.setText(cache.getWhen());
        timeContent.setText(cache.getCreateTime());
        // The avatar and the nickname behave alike, opening UserGroupActivity with the activity
        // creator's id and nickname; context is the field inherited by this holder, not the one on
        // cache.
        userHeadPhoto.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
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
		// The second avatar opens UserProfileEditActivity with only creatorId as "userId" and no
		// nickname.
		creatorHeadPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserProfileEditActivity.class);
				intent.putExtra("userId", cache.getCreatorId());
				context.startActivity(intent);
			}
		});
        // Tapping the activity block opens GroupDetailActivity, passing activityId under the key
        // "groupActId".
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
	  * Inflates the row layout on the first call and returns the same root afterwards; if
	  * inflation throws, the trace is printed, null is returned and the next call tries again.
	  */
	 public View getConvertView(){
	        if(root == null){
                try {
                    root = (ViewGroup)inflater.inflate(R.layout.activity_message_item_view,null);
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


	public String getActCreatorNick() {
		return actCreatorNick;
	}

	public void setActCreatorNick(String actCreatorNick) {
		this.actCreatorNick = actCreatorNick;
	}

	public int getActCreatorId() {
		return actCreatorId;
	}

	public void setActCreatorId(int actCreatorId) {
		this.actCreatorId = actCreatorId;
	}
	public String getActCreatorHeadPic() {
		return actCreatorHeadPic;
	}

	public void setActCreatorHeadPic(String actCreatorHeadPic) {
		this.actCreatorHeadPic = actCreatorHeadPic;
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

	public String getDestance() {
		return destance;
	}

	public void setDestance(String destance) {
		this.destance = destance;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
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

	public int getCreatorGender() {
		return creatorGender;
	}

	public void setCreatorGender(int creatorGender) {
		this.creatorGender = creatorGender;
	}

}
