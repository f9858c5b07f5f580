/*
 * Wraps a list of NearbyActInfo entries with a success flag; the list stays null until setActInfos
 * is called, and the flag starts false.
 */
package com.taobao.fario.beans.group;

import com.taobao.fario.beans.BaseModel;

import java.util.List;

public class NearbyActInfos extends BaseModel{
	private boolean isSucceed;
	public List<NearbyActInfo> getActInfos() {
		return actInfos;
	}
	public void setActInfos(List<NearbyActInfo> actInfos) {
		this.actInfos = actInfos;
	}
	public boolean isSucceed() {
		return isSucceed;
	}
	public void setSucceed(boolean isSucceed) {
		this.isSucceed = isSucceed;
	}
	private List<NearbyActInfo> actInfos;

}
