/*
 * Delivers one location to a LocationRunnable callback, either at once from the app-wide cache in
 * MyApp or after asking Locator for a fresh fix. When a fresh fix is needed, start() posts a
 * timeout on the handler, and whichever comes first decides what the callback gets: the success
 * broadcast or the timeout. The broadcast path cancels the timeout and refreshes
 * MyApp.locationInfo. The timeout path unregisters the receiver and falls back to cached, saved or
 * default data. setRequsetRunnable must be called before start(), and the caller must call
 * registerReceiver() itself, since start() does not register it.
 */
package com.taobao.fario.connection.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.fario.MyApp;
import com.taobao.fario.location.LocationInfo;
import com.taobao.fario.location.Locator;

/**
 * 请求定位信息的入口
 */
public class LocationRequester {
	private final static String TAG = "LocationRequester";
	private Context context;
	/**
	 * Milliseconds to wait for the success broadcast before falling back; the two-argument
	 * constructor replaces this value.
	 */
	private long timeOut = 3000;
	private SharedPreferences sp;
	private Handler handler;
	/**
	 * Last-resort value for when neither MyApp nor the saved preferences hold a location; the cast
	 * makes the compiler pick the Integer constructor overload for a null argument.
	 */
	private static final LocationInfo defaultLocationInfo = new LocationInfo((Integer) null);
	private LocationRunnable requestRunnable;

	protected LocationInfo locationInfo;

	/**
	 * 使用定位请求器
	 */
	public LocationRequester(Context context) {
		this.context = context;
		sp = this.context.getSharedPreferences("lastLocation", Context.MODE_PRIVATE);
		// A Handler made this way binds to the constructing thread's Looper, so the timeout
		// runnable runs on that thread.
		handler = new Handler();
	}

	/**
	 * 使用定位请求器
	 * 
	 * @param timeOut
	 *            定位超时时间
	 */
	public LocationRequester(Context context, long timeOut) {
		this(context);
		this.timeOut = timeOut;
	}

	public void setRequsetRunnable(LocationRunnable runnale) {
		requestRunnable = runnale;
	}

	/**
	 * 开始请求定位数据
	 */
	public void start() {

		LocationInfo locationInfo = MyApp.locationInfo;
		if (locationInfo != null && LocationInfo.isValid(locationInfo)) {
			Log.d(TAG, "get location from MyApp.class immediately");
			requestRunnable.setLocationInfo(locationInfo);
		} else {
			Locator.getInstance(this.context).requestLocation();
			// The broadcast receiver cancels this on success; otherwise it fires after timeOut ms
			// and delivers the fallback location.
			handler.postDelayed(getLocationTimeOutRunnable, timeOut);
		}

	}

	/**
	 * 获取定位的时间超过规定值的对应runable
	 */
	private Runnable getLocationTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "get location time out");
			unregisterReceiver();
			requestWithDefaultLocation();
		}
	};

	/**
	 * 是否有历史定位信息
	 */
	private boolean hasHistory() {
		String lati = sp.getString("latitude", null);
		return !TextUtils.isEmpty(lati);
	}

	private void requestWithDefaultLocation() {
		requestRunnable.setLocationInfo(getDefaultLoaction());
	}

	private LocationInfo getDefaultLoaction() {
		LocationInfo location = MyApp.locationInfo;
		// Only a null cache falls through here; a non-null MyApp.locationInfo is returned as is,
		// even if it did not pass isValid in start(). Saved preferences are used when they hold a
		// non-empty latitude.
		if (location == null) {
			if (hasHistory()) {
				location = new LocationInfo(sp);
			} else {
				location = defaultLocationInfo;
			}
		}

		return location;
	}

	public void unregisterReceiver() {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException, and
			// the catch makes repeated or early calls harmless.
			context.unregisterReceiver(mBroadcastReceiver);
		} catch (Throwable e) {

		}
	}

	public void registerReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.taobao.fario.ACTION_GET_LOCATION_SUCCEED");
			context.registerReceiver(mBroadcastReceiver, intentFilter);
		} catch (Throwable e) {
			unregisterReceiver();
		}
	}

	/**
	 * 以接受广播的方式接受定位信息
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.taobao.fario.ACTION_GET_LOCATION_SUCCEED".equals(action)) {
				// Removing the timeout first keeps the fallback from overwriting the location
				// delivered below.
				handler.removeCallbacks(getLocationTimeOutRunnable);
				Log.d(TAG, "get location in 3000 ms succeed");
				locationInfo = (LocationInfo) intent.getParcelableExtra("locationInfo");
				requestRunnable.setLocationInfo(locationInfo);
				MyApp.locationInfo = locationInfo;
			}
		};
	};

}
