package com.taobao.fario.beans.group;

import com.taobao.fario.beans.BaseModel;

/**
 * A picture of an activity; userId is the uploader.
 */
public class ActivityImage extends BaseModel {
	private int userId;
	private String imageUrl;
	private String originalImageUrl;

	public int getUserId() {
		return userId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getOriginalImageUrl() {
		return originalImageUrl;
	}
}
