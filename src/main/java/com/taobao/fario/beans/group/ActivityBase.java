/*
 * Holds the fields an activity shows in lists: subject, place, start date, creator, partners,
 * images and gender counts. Identity and equality come from BaseModel's id.
 */
package com.taobao.fario.beans.group;

import com.taobao.fario.beans.BaseModel;
import com.taobao.fario.beans.UserInfo;

import java.util.Date;
import java.util.List;

/**
 * An activity as shown in lists. headImg is the creator's avatar, imageUrl the activity's picture
 * ("" for none).
 */
public class ActivityBase extends BaseModel {
	private String subject;
	private String place;
	private Date startDate;
	/**
	 * startDateStr has a getter but no setter here and is not derived from startDate, so the two
	 * can disagree.
	 */
	private String startDateStr;
	/**
	 * createUserId and createUser are separate fields; setting one does not update the other.
	 */
	private Integer createUserId;
	private UserInfo createUser;
	/**
	 * ActDetail.getPartnerCount reads this list and treats null as zero partners.
	 */
	private List<UserInfo> partner;
	private String headImg;
	private String imageUrl;
	/**
	 * femaleCount and maleCount have only getters and are not computed from the partner list.
	 */
	private int femaleCount;
	private int maleCount;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getStartDateStr() {
		return startDateStr;
	}

	public Integer getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(Integer createUserId) {
		this.createUserId = createUserId;
	}

	public UserInfo getCreateUser() {
		return createUser;
	}

	public void setCreateUser(UserInfo createUser) {
		this.createUser = createUser;
	}

	public List<UserInfo> getPartner() {
		return partner;
	}

	public void setPartner(List<UserInfo> partner) {
		this.partner = partner;
	}

	public String getHeadImg() {
		return headImg;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getFemaleCount() {
		return femaleCount;
	}

	public int getMaleCount() {
		return maleCount;
	}
}
