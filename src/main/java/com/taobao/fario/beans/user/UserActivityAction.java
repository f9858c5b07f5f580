/*
 * Groups a page of user activity entries with a nickname, an index and two end dates. The results
 * list is created empty on first read, so getResults and isEmpty never see null.
 */
package com.taobao.fario.beans.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserActivityAction {
	private int index;
	private Date joinEndDate;
	private Date positiveEndDate;
	private String nickname;
	private List<UserActivityInfo> results;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Date getJoinEndDate() {
		return joinEndDate;
	}

	public void setJoinEndDate(Date joinEndDate) {
		this.joinEndDate = joinEndDate;
	}

	public Date getPositiveEndDate() {
		return positiveEndDate;
	}

	public void setPositiveEndDate(Date positiveEndDate) {
		this.positiveEndDate = positiveEndDate;
	}

	public List<UserActivityInfo> getResults() {
		if (results == null) {
			results = new ArrayList<UserActivityInfo>();
		}
		return results;
	}

	/**
	 * Null is accepted here; the next getResults call replaces it with a new empty list.
	 */
	public void setResults(List<UserActivityInfo> results) {
		this.results = results;
	}

	public boolean isEmpty() {
		return getResults().isEmpty();
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

}
