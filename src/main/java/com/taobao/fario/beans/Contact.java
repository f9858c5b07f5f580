/*
 * Holds one address-book entry with its matched app user and follow status, and turns the status
 * into a label. Equality comes from BaseModel's id, while ordering is left to BaseComparator.
 */
package com.taobao.fario.beans;

import com.taobao.fario.comparator.BaseComparator;

/**
 * An address-book entry of the user userId. status: 10 followed, 1 can be followed, 2 can be
 * invited, 3 invited.
 */
public class Contact extends BaseModel implements Comparable<Contact> {
	private int userId;
	private String contactName;
	private String contactNickname;
	private String contactTele;
	private int contactUserId;
	private int status;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactNickname() {
		return contactNickname;
	}

	public void setContactNickname(String contactNickname) {
		this.contactNickname = contactNickname;
	}

	public String getContactTele() {
		return contactTele;
	}

	public void setContactTele(String contactTele) {
		this.contactTele = contactTele;
	}

	public int getContactUserId() {
		return contactUserId;
	}

	public void setContactUserId(int contactUserId) {
		this.contactUserId = contactUserId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** The action label shown for the status. */
	public String getStatusStr() {
		// Example: status 10 gives "已关注" and 2 gives "邀请". Any value not listed, including the
		// unset default 0, gives "", so such a contact shows no action label.
		switch (status) {
		case 10:
			return "已关注";
		case 1:
			return "关注";
		case 2:
			return "邀请";
		case 3:
			return "已邀请";
		default:
			return "";
		}
	}

	/** The name in the address book. */
	@Override
	public String toString() {
		// Returns null when contactName was never set.
		return contactName;
	}

	@Override
	public int compareTo(Contact another) {
		// A new comparator is made for each call. The ordering follows BaseComparator, while
		// equals compares BaseModel ids.
		return new BaseComparator<Contact>().compare(this, another);
	}
}
