/*
 * Holds one comment on an activity: the author, their avatar and gender, the text, the creation
 * date, an optional reply target and the visibility level.
 */
package com.taobao.fario.beans.group;

import java.util.Date;

/**
 * A comment on an activity. replyToUserId is null unless it answers someone; visibleLevel 0 is
 * public, 1 private.
 */
public class ActivityComment {
	private Integer userId;
	private String nickName;
	private String headImg;
	private String gender;
	private String content;
	private Date gmtCreated;
	/**
	 * An Integer so that null can mean the comment answers no one; replyToNickName goes with it.
	 */
	private Integer replyToUserId;
	private String replyToNickName;
	/**
	 * activityId and visibleLevel have setters but no getters; visibleLevel is read only through
	 * isPrivate.
	 */
	private int activityId;
	private int visibleLevel;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getGmtCreated() {
		return gmtCreated;
	}

	public void setGmtCreated(Date gmtCreated) {
		this.gmtCreated = gmtCreated;
	}

	public Integer getReplyToUserId() {
		return replyToUserId;
	}

	public void setReplyToUserId(Integer replyToUserId) {
		this.replyToUserId = replyToUserId;
	}

	public String getReplyToNickName() {
		return replyToNickName;
	}

	public void setReplyToNickName(String replyToNickName) {
		this.replyToNickName = replyToNickName;
	}

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}

	public void setVisibleLevel(int visibleLevel) {
		this.visibleLevel = visibleLevel;
	}

	public boolean isPrivate() {
		// Example: visibleLevel 1 gives true; 0, and any other value, gives false.
		return visibleLevel == 1;
	}
}
