package com.taobao.fario.beans.shop;

import java.util.ArrayList;

/**
 * One page of a shop's pictures of one type, or the error message of a failed request.
 */
public class ShopImages {
	private boolean succeed;
	private String errorMsg;
	private int index;
	private String imageType;
	private ArrayList<String> imageUrls;

	public void setSucceed(boolean succeed) {
		this.succeed = succeed;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public void setImageUrls(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
	}
}
