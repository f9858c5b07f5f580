package com.taobao.fario;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.persistent.UserPersistent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import server.Backend;

/** Shared steps of the tests: waiting on the main looper, a user logged in on the stand-in server, a form posted to it, a located device. */
public class TestUtils {

	/** Runs the main looper until a condition holds, for work that other threads post back to it. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Makes an account on the server and stores it as the app's logged-in user, as a login does. */
	public static UserInfo login(Backend backend, String phone, String nickname, String gender) {
		UserInfo user = new UserInfo();
		user.setId(backend.store.addUser(phone, "secret", nickname, gender));
		user.setTelephone(phone);
		user.setPassword("secret");
		user.setNickname(nickname);
		user.setGender(gender);
		new UserPersistent(RuntimeEnvironment.getApplication(), user).persistent();
		return user;
	}

	/** Posts a form ("name", value, ...) to the stand-in server through ClientRequest and answers the parsed reply. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> post(String path, Object... kv) throws IOException {
		HashMap<String, Object> form = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			form.put((String) kv[i], kv[i + 1]);
		return Backend.JSON.readValue(ClientRequest.httpPost(path, form), Map.class);
	}

	/** A gps fix and the last location the app keeps, as a located device has them. */
	public static void locate(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		app.getSharedPreferences("lastLocation", 0).edit().putString("latitude", String.valueOf(lat))
				.putString("longitude", String.valueOf(lng)).putString("city", "杭州市").commit();
	}

	/** The text a screen's TextView shows. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
