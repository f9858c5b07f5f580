package com.taobao.fario.beans.group;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chosen partner: type 1 is an app user, 0 a phone contact (userId then holds the contact record
 * id and telephone its number).
 */
public class ParticipantInfo implements Parcelable {
	private int userId;
	private String headImageUrl;
	private String telephone;
	private int type;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getHeadImageUrl() {
		return headImageUrl;
	}

	public void setHeadImageUrl(String headImageUrl) {
		this.headImageUrl = headImageUrl;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** The value sent in the comma lists: the phone number of a contact, else the user id. */
	@Override
	public String toString() {
		return telephone != null ? telephone : String.valueOf(userId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(userId);
		dest.writeString(headImageUrl);
		dest.writeString(telephone);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<ParticipantInfo> CREATOR = new Creator<ParticipantInfo>() {

		@Override
		public ParticipantInfo createFromParcel(Parcel source) {
			ParticipantInfo info = new ParticipantInfo();
			info.userId = source.readInt();
			info.headImageUrl = source.readString();
			info.telephone = source.readString();
			info.type = source.readInt();
			return info;
		}

		@Override
		public ParticipantInfo[] newArray(int size) {
			return new ParticipantInfo[size];
		}
	};
}
