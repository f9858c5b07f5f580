package com.taobao.fario;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.persistent.UserPersistent;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import server.Backend;

/** Shared steps of the tests: waiting on the main looper, and a user logged in on the stand-in server. */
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
}
