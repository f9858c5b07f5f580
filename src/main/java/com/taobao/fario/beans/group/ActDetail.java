/*
 * Adds the detail-screen data to an ActivityBase: text, contact number, end date, visibility, like
 * and comment counts, image lists, comments and coordinates.
 */
package com.taobao.fario.beans.group;

import java.util.Date;
import java.util.List;

/**
 * The full activity. visibleLevel indexes group_visible_range_value (0 public); images are
 * thumbnails paired by index with originalImages.
 */
public class ActDetail extends ActivityBase {
	private String detail;
	private String contactTel;
	private Date endDate;
	/**
	 * Kept as a raw index into the visibility range list; no range check is made here.
	 */
	private int visibleLevel;
	private boolean positived;
	private int positiveCount;
	/**
	 * commentCount and imageCount are stored as set and are not derived from the comments or
	 * images lists, so they can differ from those lists' sizes.
	 */
	private int commentCount;
	private int imageCount;
	/**
	 * Keep images and originalImages in the same order and length, or an index will pair a
	 * thumbnail with the wrong original.
	 */
	private List<String> images;
	private List<String> originalImages;
	private List<ActivityComment> comments;
	/**
	 * Plain doubles stored as given; unlike Shop's int coordinates, nothing here scales them.
	 */
	private double latitude;
	private double longitude;

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getContactTel() {
		return contactTel;
	}

	public void setContactTel(String contactTel) {
		this.contactTel = contactTel;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getVisibleLevel() {
		return visibleLevel;
	}

	public void setVisibleLevel(int visibleLevel) {
		this.visibleLevel = visibleLevel;
	}

	/** Whether the current user already liked it. */
	public boolean isPositived() {
		return positived;
	}

	public void setPositived(boolean positived) {
		this.positived = positived;
	}

	public int getPositiveCount() {
		return positiveCount;
	}

	public void setPositiveCount(int positiveCount) {
		this.positiveCount = positiveCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	/** Counted from the partner list, so it follows joins and quits made on this screen. */
	public int getPartnerCount() {
		// A null partner list counts as 0, so callers need no null check.
		return getPartner() == null ? 0 : getPartner().size();
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public List<String> getOriginalImages() {
		return originalImages;
	}

	public void setOriginalImages(List<String> originalImages) {
		this.originalImages = originalImages;
	}

	public List<ActivityComment> getComments() {
		return comments;
	}

	public void setComments(List<ActivityComment> comments) {
		this.comments = comments;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
