/*
 * Renders an activity-comment notification as a list row: the commenter's avatar, the activity
 * creator's avatar, an optional picture, the activity subject, place and time, and a single styled
 * line holding commenter, comment and time. getConvertView inflates the layout once into root, and
 * fillData, which needs that root, binds the views and wires listeners to the commenter's user
 * screen, the creator's profile screen and the activity detail screen. setRoot lets a caller
 * supply root directly instead.
 */
package com.taobao.fario.beans.message;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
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

/**
 * 活动评论类
 */
public class ActivityCommentMessage extends BaseMessage {
    private TextView commentContent;
    private TextView subjectContent;
    private TextView whenContent;
    private TextView whereContent;
    private LinearLayout activityLayout;
    private int activityId;
    private String subject;
    private String commentUNick;
    private String commentUPicUrl;
    /**
     * Commenter's id, sent as "userId" to UserGroupActivity when the commenter's avatar is tapped.
     */
    private int commentUId;
    private int gender;
    private String pic;
    private int creatorId;
    private String creatorHeadPic;
    private int creatorGender;
    private String where;
    private String when;
    private String comment;
    protected RoundImageView userHeadPhoto;
    protected RoundImageView creatorHeadPhoto; 
    private ImageView picPhoto;
    private ViewGroup root;
    public static final int DEFAULT_GROUP_IMAGE = R.drawable.group_default_image;
	/**
	 * Here the cast comes first, so a message of another type throws ClassCastException before
	 * root is touched; a null root still fails at setTag.
	 */
	@Override
	public void fillData(Message itemInfo){
		final ActivityCommentMessage cache = (ActivityCommentMessage)itemInfo;
		root.setTag(this);
		BaseActivity.initView(this, root);
        // The commenter's avatar gets a default image chosen by gender, the creator's avatar one
        // chosen by creatorGender.
        imageLoader.loadDrawableFromFario(cache.getCommentUPicUrl(), userHeadPhoto,getDefualtPhoto(cache.getGender()),cache.getMsgId());	
        imageLoader.loadDrawableFromFario(cache.getCreatorHeadPic(), creatorHeadPhoto,getDefualtPhoto(cache.getCreatorGender()),cache.getMsgId());	
        // Both branches set visibility so a reused row does not keep an earlier message's picture.
        if(!TextUtils.isEmpty(cache.getPic())){
           imageLoader.loadDrawableFromFario(cache.getPic(), picPhoto,R.drawable.group_default_image,cache.getMsgId());
           picPhoto.setVisibility(View.VISIBLE);
        }else{
           picPhoto.setVisibility(View.GONE);
        }
        subjectContent.setText(cache.getSubject());
        whereContent.setText(cache.getWhere());
        whenContent.setText(cache.getWhen());
 
        // fromHtml turns this markup into one styled text: nickname and a full-width colon in
        // #286ca2, the comment in black, then five non-breaking spaces and the creation time in
        // #999999. Nickname and comment are inserted as they are, so markup inside them is
        // interpreted, and a null value shows as the word null.
        commentContent.setText(Html.fromHtml("</font><font color=\"#286ca2\">"+cache.getCommentUNick()+"："+
        							"</font><font color=\"black\">"+cache.getComment()+"</font>"+
        							"<font color=\"#999999\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+cache.getCreateTime()+"</font>"));
        // This listener reads context from cache while the two below read this holder's inherited
        // context; the two differ whenever itemInfo is another instance.
        userHeadPhoto.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				Intent  intent = new Intent() ;
				intent.setClass(cache.context, UserGroupActivity.class);
				intent.putExtra("userId", cache.getCommentUId());
				intent.putExtra("nickname", cache.getCommentUNick());
				cache.context.startActivity(intent);			
			}       	
        });
		// Opens UserProfileEditActivity with creatorId only, no nickname.
		creatorHeadPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserProfileEditActivity.class);
				intent.putExtra("userId", cache.getCreatorId());
				context.startActivity(intent);
			}
		});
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

	 /**
	  * Inflates once and reuses root afterwards; any exception from inflation is swallowed without
	  * logging and null is returned.
	  */
	 public View getConvertView(){
        if(root == null){
            try {
                 root = (ViewGroup)inflater.inflate(R.layout.activity_comment_message_item_view,null);
            } catch (Exception e) {             
            }
        }
        return root;
	 }

	@Override
	public void onClick(Context context, AdapterView<?> parent, int position,
			long id) {
		super.onClick(context, parent, position, id);
	}
	
	public Class<? extends MessageViewCache> getViewCacheClass(){
        return ActivityCommentMessage.class;
	}
	public ViewGroup getRoot() {
		return root;
	}

	/**
	 * Replaces the cached root, so the next getConvertView returns it without inflating and
	 * fillData binds into it.
	 */
	public void setRoot(ViewGroup root) {
		this.root = root;
	}

	public String getCommentUNick() {
		return commentUNick;
	}

	public void setCommentUNick(String commentUNick) {
		this.commentUNick = commentUNick;
	}

	public String getCommentUPicUrl() {
		return commentUPicUrl;
	}

	public void setCommentUPicUrl(String commentUPicUrl) {
		this.commentUPicUrl = commentUPicUrl;
	}

	public int getCommentUId() {
		return commentUId;
	}

	public void setCommentUId(int commentUId) {
		this.commentUId = commentUId;
	}

	public String getComment() {
		return comment;
	}


	public void setComment(String comment) {
		this.comment = comment;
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
