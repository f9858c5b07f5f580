/*
 * Reads and writes the app's settings in the default SharedPreferences through one process-wide
 * instance. Every key comes from a string resource. Numeric settings are stored as strings and
 * converted to milliseconds when read, and the user name and session id are written with a
 * synchronous commit.
 */
package com.taobao.fario.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taobao.fario.R;

public final class AppSettings {

	private final static String DEFAULT_USER_NAME="";
	
	private final static Object sStaticLock = new Object();
	/**
	 * Created on the first getInstance call and kept for the life of the process; the Context
	 * passed then is the one used for every later lookup.
	 */
	private static AppSettings instance = null;
	private SharedPreferences systemSettings;
	private Context context;


	public static AppSettings getInstance(Context context) {
		synchronized (sStaticLock) {
			if (instance == null) {
				instance = new AppSettings(context);
			}
			return instance;
		}
	}

	private AppSettings(Context context) {
		this.context = context;
		systemSettings = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public boolean isAutoStart(){
		return this.systemSettings
				.getBoolean(context
						.getString(R.string.start_when_boot_completed_key),false);
	}
	
	public long getAutoUpdateTime() {
		// Falls back to the resource default when nothing is stored. The value is in minutes, so
		// "30" becomes 30 * 60 * 1000 = 1,800,000 ms, and a non-numeric value throws
		// NumberFormatException.
		String autoUpdateTime = this.systemSettings
				.getString(
						context.getString(R.string.auto_update_time_key),
						context.getString(R.string.auto_update_time_default_value));
		// 时间转换成毫秒数
		return Long.parseLong(autoUpdateTime) * 60 * 1000;
	}
	
	public boolean isAllowUseGPS(){
		return this.systemSettings
		.getBoolean(context.getString(R.string.allow_use_gps_key), false);
	}
	
	public long getQueryTimeout(){
		String queryTimeout=this.systemSettings
		.getString(context.getString(R.string.query_timeout_key),context.getString(R.string.query_timeout_default_value));
		// Seconds to milliseconds, so "15" gives 15,000.
		return Long.parseLong(queryTimeout)*1000;
	}
	
	public String getUserName(){
		return this.systemSettings.getString(context.getString(R.string.user_name_key), DEFAULT_USER_NAME);
	}

	public void setUserName(String uname){
		SharedPreferences.Editor editor=this.systemSettings.edit();
		editor.putString(context.getString(R.string.user_name_key),uname);
		editor.commit();
	}

	public String getSessionId(){
		// Returns null when no session id has been stored yet.
		return this.systemSettings.getString(context.getString(R.string.session_id_key), null);
	}
	
	public void setSessionId(String sessionId){
		SharedPreferences.Editor editor=this.systemSettings.edit();
		editor.putString(context.getString(R.string.session_id_key),sessionId);
		editor.commit();
	}
}
