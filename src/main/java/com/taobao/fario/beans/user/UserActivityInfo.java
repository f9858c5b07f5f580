/*
 * Describes one action a user took on an activity: the acting user, the activity, lists of
 * positives and comments, and when it happened. getTypeStr turns the numeric type into a label,
 * and getDateStr formats actionDate relative to today.
 */
package com.taobao.fario.beans.user;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserActivityInfo {
	private int type;
	private SimpleUser actionUser;
	private SimpleActivity activity;
	private List<SimplePositive> positives;
	private List<SimpleComment> comments;
	private Date actionDate;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public SimpleUser getActionUser() {
		return actionUser;
	}

	public void setActionUser(SimpleUser actionUser) {
		this.actionUser = actionUser;
	}

	public SimpleActivity getActivity() {
		return activity;
	}

	public void setActivity(SimpleActivity activity) {
		this.activity = activity;
	}

	/**
	 * Creates the list on first access so callers can iterate or add to it without a null check.
	 */
	public List<SimplePositive> getPositives() {
		if (positives == null) {
			positives = new ArrayList<SimplePositive>();
		}
		return positives;
	}

	public void setPositives(List<SimplePositive> positives) {
		this.positives = positives;
	}

	public List<SimpleComment> getComments() {
		if (comments == null) {
			comments = new ArrayList<SimpleComment>();
		}
		return comments;
	}

	public void setComments(List<SimpleComment> comments) {
		this.comments = comments;
	}

	public Date getActionDate() {
		return actionDate;
	}

	public void setActionDate(Date actionDate) {
		this.actionDate = actionDate;
	}

	/**
	 * Types 1, 2 and 3 map to the created, joined and liked labels; any other value yields an
	 * empty string.
	 */
	public String getTypeStr() {
		String typeStr = "";
		switch (this.type) {
		case 1:
			typeStr = "创建了结伴";
			break;
		case 2:
			typeStr = "加入了结伴";
			break;
		case 3:
			typeStr = "赞了结伴";
			break;
		}
		return typeStr;
	}

	/**
	 * Picks the shortest format that still identifies the date. A different year gives year, month
	 * and day, and the same year on another day gives month and day. Today gives hours and
	 * minutes, so an action at 09:30 today shows 09:30. actionDate must be set, since
	 * Calendar.setTime throws on null.
	 */
	public String getDateStr() {
		SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy年MM月dd日");
		SimpleDateFormat sdfDay = new SimpleDateFormat("MM月dd日");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		String dateStr;
		Calendar createCalenadar = Calendar.getInstance();
		createCalenadar.setTime(this.actionDate);
		if (createCalenadar.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
			dateStr = sdfYear.format(createCalenadar.getTime());
		} else if (createCalenadar.get(Calendar.DAY_OF_YEAR) != today
				.get(Calendar.DAY_OF_YEAR)) {
			dateStr = sdfDay.format(createCalenadar.getTime());
		} else {
			dateStr = sdfTime.format(createCalenadar.getTime());
		}
		return dateStr;
	}
}
