package com.taobao.fario.beans.user;

/**
 * The activity of a UserActivityInfo; faceImg is its picture.
 */
public class SimpleActivity {
	private int activityId;
	private String subject;
	private String faceImg;

	public int getActivityId() {
		return activityId;
	}

	public String getSubject() {
		return subject;
	}

	public String getFaceImg() {
		return faceImg;
	}
}
