package com.taobao.fario.location;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 一次定位的结果。作为请求参数 location 时由 Jackson 按 getter 转成 JSON。
 */
public class LocationInfo implements Parcelable {
	private long time;
	private double latitude;
	private double longitude;
	private double altitude;
	private float speed;
	private String cityName;
	private String address;

	/**
	 * 默认位置（杭州），还没有任何定位时使用。
	 */
	public LocationInfo(Integer none) {
		latitude = 30.2741;
		longitude = 120.1551;
		cityName = "杭州";
	}

	/**
	 * 从 "lastLocation" 中保存的上次定位读取；没有保存的值为 0。
	 */
	public LocationInfo(SharedPreferences sp) {
		String lati = sp.getString("latitude", null);
		String longi = sp.getString("longitude", null);
		if (!TextUtils.isEmpty(lati) && !TextUtils.isEmpty(longi)) {
			latitude = Double.parseDouble(lati);
			longitude = Double.parseDouble(longi);
		}
		cityName = sp.getString("city", null);
	}

	LocationInfo(Location location, String cityName, String address) {
		time = location.getTime();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		speed = location.getSpeed();
		this.cityName = cityName;
		this.address = address;
	}

	private LocationInfo(Parcel in) {
		time = in.readLong();
		latitude = in.readDouble();
		longitude = in.readDouble();
		altitude = in.readDouble();
		speed = in.readFloat();
		cityName = in.readString();
		address = in.readString();
	}

	/**
	 * A location is valid when it has coordinates other than 0,0.
	 */
	public static boolean isValid(LocationInfo locationInfo) {
		return locationInfo != null && (locationInfo.latitude != 0 || locationInfo.longitude != 0);
	}

	public long getTime() {
		return time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getSpeed() {
		return speed;
	}

	public String getCityName() {
		return cityName;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(time);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(altitude);
		dest.writeFloat(speed);
		dest.writeString(cityName);
		dest.writeString(address);
	}

	public static final Parcelable.Creator<LocationInfo> CREATOR = new Parcelable.Creator<LocationInfo>() {
		public LocationInfo createFromParcel(Parcel in) {
			return new LocationInfo(in);
		}

		public LocationInfo[] newArray(int size) {
			return new LocationInfo[size];
		}
	};
}
