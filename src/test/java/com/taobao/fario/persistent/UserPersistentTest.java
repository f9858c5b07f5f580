package com.taobao.fario.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.fario.activity.common.ImageShower;
import com.taobao.fario.beans.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UserPersistent stores the user where BaseActivity/LoadingActivity and BaseMapActivity read it. */
@RunWith(RobolectricTestRunner.class)
public class UserPersistentTest {

	@After
	public void tearDown() {
		UserInfo.setCurrentUser(null);
	}

	@Test
	public void storedUserIsReadBackByItsReaders() {
		Context app = RuntimeEnvironment.getApplication();
		UserInfo user = new UserInfo();
		user.setId(5);
		user.setNickname("阿明");
		user.setGender("男");
		user.setTelephone("138-0000-0005");
		user.setPassword("secret");
		new UserPersistent(app, user).persistent();
		assertEquals(user, UserInfo.getCurrentUser());

		// A later save of a user without telephone and password (a profile edit) keeps them.
		UserInfo edited = new UserInfo();
		edited.setId(5);
		edited.setNickname("阿明2");
		edited.setGender("男");
		new UserPersistent(app, edited).persistent();

		// A new process: BaseActivity restores the user from user_info/userInfo.
		UserInfo.setCurrentUser(null);
		UserInfo restored = Robolectric.buildActivity(ImageShower.class).setup().get().getCurrentUser();
		assertEquals(5, restored.getId().intValue());
		assertEquals("阿明2", restored.getNickname());
		assertEquals("男", restored.getGender());
		// BaseMapActivity's silent re-login reads telephone and password; the JSON holds no password.
		SharedPreferences prefs = app.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		assertEquals("138-0000-0005", prefs.getString("telephone", ""));
		assertEquals("secret", prefs.getString("password", ""));
		assertFalse(prefs.getString("userInfo", "").contains("secret"));
	}
}
