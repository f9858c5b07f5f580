/*
 * Sticky service that builds a LocationRequester in onCreate and runs refreshLocation on every
 * start command and on each sendLocation call through its binder.
 */
package com.taobao.fario.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.LocationRequester;

public class LocationService extends Service {

	private static final int NOTIFY_ID = 19860629;

	private static final String TAG = "LocationService";

	/**
	 * One binder is created per service instance and returned to every client that binds.
	 */
	private final IBinder mBinder = new GPSServiceBinder();

	protected LocationRequester locationRequester;

	public LocationService() {
		super();
	}

	@Override
	public void onCreate() {
		locationRequester = new LocationRequester(this);
		super.onCreate();
	}

	/**
	 * 直接获取当前用户id，在前台调用使用UserInfo.getCurrentUser().getId()
	 */
	public int getUserId() {
		// Returns -1 when no user is logged in; otherwise the boxed id is unwrapped with intValue.
		return UserInfo.isLogin() ? UserInfo.getCurrentUser().getId().intValue()
				: -1;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand().");
		refreshLocation();
		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// onStartCommand again and possibly passes a null intent.
		return START_STICKY;
	}

	private void refreshLocation() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() finished.");
	}
	
	public class GPSServiceBinder extends Binder {
		public LocationService getService() {
			return LocationService.this;
		}
		
		public void sendLocation() {
			refreshLocation();
		}
	}
}
