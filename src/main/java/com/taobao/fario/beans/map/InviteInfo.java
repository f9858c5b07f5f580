/*
 * Holds one invited user's id, avatar URL and telephone, and is Parcelable so a list of them can
 * be put into an Intent.
 */
package com.taobao.fario.beans.map;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user invited to a shared location.
 */
public class InviteInfo implements Parcelable {
	private int userId;
	private String headImageUrl;
	/**
	 * headImageUrl and telephone have setters but no getters in this class.
	 */
	private String telephone;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setHeadImageUrl(String headImageUrl) {
		this.headImageUrl = headImageUrl;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel keeps no field names, so this write order (userId, headImageUrl, telephone) must
		// match the reads in createFromParcel.
		dest.writeInt(userId);
		dest.writeString(headImageUrl);
		dest.writeString(telephone);
	}

	public static final Parcelable.Creator<InviteInfo> CREATOR = new Creator<InviteInfo>() {

		@Override
		public InviteInfo createFromParcel(Parcel source) {
			InviteInfo info = new InviteInfo();
			info.userId = source.readInt();
			info.headImageUrl = source.readString();
			info.telephone = source.readString();
			return info;
		}

		@Override
		public InviteInfo[] newArray(int size) {
			return new InviteInfo[size];
		}
	};
}
