/*
 * Holds an address and a latitude/longitude pair, and is Parcelable so it can travel in an Intent
 * or Bundle.
 */
package com.taobao.fario.beans.group;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place picked on the map, in degrees.
 */
public class PlaceInfo implements Parcelable {
	private String address;
	private double lati;
	private double longi;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLati() {
		return lati;
	}

	public void setLati(double lati) {
		this.lati = lati;
	}

	public double getLongi() {
		return longi;
	}

	public void setLongi(double longi) {
		this.longi = longi;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel keeps no field names, so this write order (address, lati, longi) must match the
		// read order in createFromParcel exactly.
		dest.writeString(address);
		dest.writeDouble(lati);
		dest.writeDouble(longi);
	}

	public static final Parcelable.Creator<PlaceInfo> CREATOR = new Creator<PlaceInfo>() {

		@Override
		public PlaceInfo createFromParcel(Parcel source) {
			// Uses the implicit no-argument constructor and sets the private fields directly,
			// which the nested class is allowed to do.
			PlaceInfo info = new PlaceInfo();
			info.address = source.readString();
			info.lati = source.readDouble();
			info.longi = source.readDouble();
			return info;
		}

		@Override
		public PlaceInfo[] newArray(int size) {
			return new PlaceInfo[size];
		}
	};
}
