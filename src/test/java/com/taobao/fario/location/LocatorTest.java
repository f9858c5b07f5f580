/*
 * Checks that Locator turns the first position the device reports into the app's shared location,
 * in three places that other code reads from. The test resets the Locator singleton through
 * reflection and registers a receiver for the success broadcast. It then feeds two GPS positions
 * through the shadowed LocationManager, idling the main looper after each so that the callbacks
 * and broadcast are delivered. It asserts that only the first position is broadcast and that the
 * same values reach MyApp.locationInfo and the lastLocation preferences.
 */
package com.taobao.fario.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.taobao.fario.MyApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Locator turns the device's first fix into MyApp.locationInfo, the lastLocation prefs and one broadcast. */
@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

	@After
	public void tearDown() throws Exception {
		// The Locator writes this static, so it is cleared so that other test classes start
		// without a location.
		MyApp.locationInfo = null;
	}

	@Test
	public void firstGpsFixIsStoredAndBroadcastOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The singleton keeps the context of the first test's application (whose MyApp asked for a
		// fix); this test's application is a new one.
		Locator.getInstance(app).stop();
		// Nulling the private static field forces the next getInstance call to build a Locator
		// bound to this test's application.
		Field instance = Locator.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		List<LocationInfo> received = new ArrayList<LocationInfo>();
		// Collects every broadcast so the count can show that the second position sends nothing.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getParcelableExtra("locationInfo"));
			}
		}, new IntentFilter("com.taobao.fario.ACTION_GET_LOCATION_SUCCEED"));
		ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

		Locator.getInstance(app).requestLocation();
		device.simulateLocation(fix(30.2741, 120.1551));
		// Listener callbacks and broadcast delivery run on the main looper, so it is idled after
		// each simulated position.
		shadowOf(Looper.getMainLooper()).idle();
		device.simulateLocation(fix(31.0, 121.0));
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one broadcast for two positions: only the first one is reported.
		assertEquals(1, received.size());
		assertEquals(30.2741, received.get(0).getLatitude(), 0);
		assertEquals(120.1551, received.get(0).getLongitude(), 0);
		assertEquals(30.2741, MyApp.locationInfo.getLatitude(), 0);
		// Read back as SelectPlaceActivity and BaseMapActivity read the last location.
		SharedPreferences prefs = app.getSharedPreferences("lastLocation", Context.MODE_PRIVATE);
		// Rebuilds a LocationInfo from the preferences file, which proves both coordinates were
		// written there.
		LocationInfo stored = new LocationInfo(prefs);
		assertEquals(30.2741, stored.getLatitude(), 0);
		assertEquals(120.1551, stored.getLongitude(), 0);
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Gives each position the current time.
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
