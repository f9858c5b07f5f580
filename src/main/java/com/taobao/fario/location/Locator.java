package com.taobao.fario.location;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.taobao.fario.MyApp;
import com.taobao.fario.utils.ErrorHandlerUtils;

import java.util.List;

/**
 * 定位器：从系统 LocationManager 取一次定位，保存到 MyApp.locationInfo 和 "lastLocation"，
 * 并发出 com.taobao.fario.ACTION_GET_LOCATION_SUCCEED 广播（extra "locationInfo"）。
 */
public class Locator implements LocationListener {
	private static Locator instance;
	private Context context;
	private LocationManager locationManager;
	private LocationInfo lastLocationInfo;

	private Locator(Context context) {
		this.context = context.getApplicationContext();
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized Locator getInstance(Context context) {
		if (instance == null) {
			instance = new Locator(context);
		}
		return instance;
	}

	/**
	 * Asks every enabled provider for a fix; the first one that arrives ends the request. The
	 * passive provider is left out: it repeats the others' fixes.
	 */
	public void requestLocation() {
		try {
			for (String provider : locationManager.getProviders(true)) {
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
					locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			ErrorHandlerUtils.handle(e);
		}
	}

	/**
	 * The last fix this locator got, or null before the first one.
	 */
	public LocationInfo getLastLocationInfo() {
		return lastLocationInfo;
	}

	public void stop() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		stop();
		String city = null;
		String address = null;
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				city = addresses.get(0).getLocality();
				address = addresses.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			ErrorHandlerUtils.handle(e);
		}
		LocationInfo locationInfo = new LocationInfo(location, city, address);
		lastLocationInfo = locationInfo;
		MyApp.locationInfo = locationInfo;
		context.getSharedPreferences("lastLocation", Context.MODE_PRIVATE).edit()
				.putString("latitude", String.valueOf(location.getLatitude()))
				.putString("longitude", String.valueOf(location.getLongitude()))
				.putString("city", city).commit();
		Intent intent = new Intent("com.taobao.fario.ACTION_GET_LOCATION_SUCCEED");
		intent.setPackage(context.getPackageName());
		intent.putExtra("locationInfo", locationInfo);
		context.sendBroadcast(intent);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
