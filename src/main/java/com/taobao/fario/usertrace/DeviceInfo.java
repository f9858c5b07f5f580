package com.taobao.fario.usertrace;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * 设备信息：IMEI、本机号码、屏幕尺寸和密度
 */
public class DeviceInfo {
	private static final DeviceInfo instance = new DeviceInfo();
	private String imei;
	private String phoneNumber;
	private int screenWidth;
	private int screenHeight;
	private float deviceDensity;

	public static DeviceInfo getInstance() {
		return instance;
	}

	public void init(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Newer systems refuse the IMEI and the number to ordinary apps: the IMEI then falls back
		// to ANDROID_ID, the number to "".
		try {
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
		}
		if (imei == null)
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (imei == null)
			imei = "";
		try {
			phoneNumber = tm.getLine1Number();
		} catch (SecurityException e) {
		}
		if (phoneNumber == null)
			phoneNumber = "";
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		deviceDensity = dm.density;
	}

	public String getImei() {
		return imei;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public float getDeviceDensity() {
		return deviceDensity;
	}
}
