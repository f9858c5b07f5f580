/*
 * Drives the settings and login screens against a Backend started fresh for each test, then checks
 * the results in backend.store, in the current user, in preferences and in the intents the screens
 * start. Each test signs a user in, either through TestUtils.login or a Weibo or QQ button, then
 * acts on a screen and polls with TestUtils.waitFor until the store shows the outcome, because
 * requests finish on other threads. The helpers linked, follows and comments read the store's maps
 * under the store's own lock. tearDown destroys any MessageService first, then clears the current
 * user, then stops the backend.
 */
package com.taobao.fario.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.common.SettingActivity;
import com.taobao.fario.activity.group.GroupDetailItemEditActivity;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.service.MessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.Backend;

/** Settings, and logging in or linking with Weibo and QQ (the stand-in SDKs complete as their properties' account). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Keys of backend.store.thirdUsers under which the Weibo and QQ logins in these tests record
	 * their accounts. Tests compare the user id stored under a key with the current user.
	 */
	private static final String WEIBO = "10:1900000001", QQ = "11:5A1B2C3D4E5F60718293A4B5C6D7E8F9";
	private Backend backend;
	/**
	 * Only reminderSwitchReachesMessageServicesFilter sets this; it stays null elsewhere, so
	 * tearDown has nothing to destroy.
	 */
	private ServiceController<MessageService> service;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new backend and an empty store on the fixed Backend.PORT, so tearDown
		// must stop it before the next test starts on the same port.
		backend = Backend.start(Backend.PORT);
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
		// The current user is static, so it is cleared here to let the next test start logged out.
		UserInfo.setCurrentUser(null);
		backend.stop();
	}

	@Test
	public void weiboLoginCreatesAUserLogsInAndFollowsFromKnownFollowers() throws Exception {
		int bob = backend.store.addUser("13900000002", "secret", "Bob", "男");
		synchronized (backend.store) {
			// Written under the store's lock, as linked and follows read it. Bob is recorded as
			// the user behind one of the Weibo account's followers, so the Weibo login should make
			// Bob follow the new user.
			backend.store.thirdUsers.put("10:1900000002", bob); // one of the account's Weibo followers
		}
		LoginOrRegisterActivity screen = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		screen.findViewById(R.id.weibo_btn).performClick();
		// Polls until both the login and Bob's follow of the new user are in place, because either
		// can land after the other.
		TestUtils.waitFor(() -> UserInfo.isLogin() && follows(bob, UserInfo.getCurrentUserId()));
		UserInfo me = UserInfo.getCurrentUser();
		assertEquals("微博测试用户", me.getNickname());
		assertEquals("男", me.getGender());
		// The new user's id is the one the Weibo key is linked to, so the login created and linked
		// the same account.
		assertEquals(me.getId(), linked(WEIBO));
		// A successful login sends the screen on to the group list.
		assertEquals(GroupListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void qqBindFromSettingsLinksTheCurrentUserAndShowsBound() throws Exception {
		UserInfo ann = TestUtils.login(backend, "13900000001", "Ann", "女");
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		TextView label = (TextView) c.get().findViewById(R.id.qq_binding_text_view);
		// Before binding, the label does not read 已绑定 (bound), so the later wait shows a change
		// made by the bind.
		assertNotEquals("已绑定", label.getText().toString());
		c.get().findViewById(R.id.qq_binding).performClick();
		c.pause().resume(); // the QQ login screen came and went
		TestUtils.waitFor(() -> ann.getId().equals(linked(QQ)) && "已绑定".equals(label.getText().toString()));
		// Binding a QQ account links it to Ann and does not replace the signed-in user.
		assertEquals(ann.getId(), UserInfo.getCurrentUser().getId());

		// logged out, a QQ login now comes back as the linked user
		UserInfo.setCurrentUser(null);
		// With nobody signed in, the QQ button on the login chooser signs in through the account
		// Ann just bound.
		Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get().findViewById(R.id.tencent_btn).performClick();
		TestUtils.waitFor(UserInfo::isLogin);
		assertEquals(ann.getId(), UserInfo.getCurrentUser().getId());
		// Only Ann exists in the store, so this login reused her account and did not create a
		// user.
		assertEquals(1, backend.store.users.size());
	}

	@Test
	public void logOutLeavesNobodyStoredAndQqSignsInAsItsOwnUser() throws Exception {
		UserInfo ann = TestUtils.login(backend, "13900000001", "Ann", "女");
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		screen.findViewById(R.id.login).performClick();
		// Confirms the log-out in the dialog; nothing is cleared until the positive button is
		// pressed.
		ShadowDialog.getLatestDialog().findViewById(R.id.fario_dialog_positiveButton).performClick();
		assertFalse(UserInfo.isLogin());
		// Log-out empties the whole user_info preferences file, not just some keys.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).getAll().isEmpty());

		// Log-out starts the login chooser; its own intent is used to build the next screen, as
		// the app would.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Robolectric.buildActivity(LoginOrRegisterActivity.class, chooser).setup().get().findViewById(R.id.tencent_btn).performClick();
		TestUtils.waitFor(() -> UserInfo.isLogin() && linked(QQ) != null);
		assertEquals(UserInfo.getCurrentUser().getId(), linked(QQ));
		// This QQ account was never bound in this test, so its login makes a new user who is not
		// Ann.
		assertNotEquals(ann.getId(), linked(QQ));
	}

	@Test
	public void reminderSwitchReachesMessageServicesFilter() throws Exception {
		// The phone-state permission is granted before the service is created, so the service
		// starts with it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		UserInfo ann = TestUtils.login(backend, "13900000001", "Ann", "女");
		service = Robolectric.buildService(MessageService.class).create();
		// messageDAO is set after create returns, so startCommand is sent only once it exists.
		TestUtils.waitFor(() -> ReflectionHelpers.getField(service.get(), "messageDAO") != null);
		service.startCommand(0, 1);
		// The service takes the signed-in user's id after the command; the settings change is made
		// only once that is done.
		TestUtils.waitFor(() -> ann.getId().equals(ReflectionHelpers.getField(service.get(), "userId")));

		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		screen.findViewById(R.id.remind).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Unticks follower reminders. The waits below expect key 2 to turn false, while keys 1, 3
		// and 4 stay true.
		dialog.findViewById(R.id.remind_follower).performClick();
		dialog.findViewById(R.id.fario_dialog_positiveButton).performClick();
		// A static map read by reflection; the settings dialog writes it, and MessageService uses
		// it to decide which message kinds to keep.
		Map<Integer, Boolean> filter = ReflectionHelpers.getStaticField(MessageService.class, "messageSettingMap");
		TestUtils.waitFor(() -> Boolean.FALSE.equals(filter.get(2)));
		assertTrue(filter.get(1) && filter.get(3) && filter.get(4));
	}

	@Test
	public void feedbackIsStoredAsACommentOfTheFeedbackActivity() throws Exception {
		UserInfo ann = TestUtils.login(backend, "13900000001", "Ann", "女");
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		feedback(screen, "Please add a dark theme");
		TestUtils.waitFor(() -> comments().size() == 1);
		assertEquals("Please add a dark theme", comments().get(0).get("content"));
		// The stored comment carries the id of the signed-in user.
		assertEquals(ann.getId(), comments().get(0).get("userId"));

		// a second one in the same visit carries only its own text
		feedback(screen, "And a bigger font");
		TestUtils.waitFor(() -> comments().size() == 2);
		// The second comment holds only its own text. The first comment's text is not carried into
		// it.
		assertEquals("And a bigger font", comments().get(1).get("content"));

		// with the server out of reach it is not reported as received
		TestUtils.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("反馈成功,感谢您的宝贵意见。", ShadowToast.getTextOfLatestToast());
		backend.stop();
		feedback(screen, "Offline note");
		TestUtils.waitFor(() -> ShadowToast.shownToastCount() == 3);
		assertEquals(screen.getString(R.string.connect_to_server_timeout), ShadowToast.getTextOfLatestToast());
		// Restarted so that tearDown has a running backend to stop.
		backend = Backend.start(Backend.PORT);
	}

	@Test
	public void signedOutFeedbackAsksForALoginFirst() throws Exception {
		TestUtils.login(backend, "13900000001", "Ann", "女");
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		screen.findViewById(R.id.login).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.fario_dialog_positiveButton).performClick();
		// Takes the chooser intent off the queue, so the next getNextStartedActivity returns what
		// the feedback tap starts.
		shadowOf(screen).getNextStartedActivity(); // the chooser, left with back
		screen.findViewById(R.id.feed_back).performClick();
		// When signed out, the feedback entry opens the login chooser instead of the editor.
		assertEquals(LoginOrRegisterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** Writes a feedback in its editor and hands it back to the settings screen. */
	private static void feedback(SettingActivity screen, String text) {
		screen.findViewById(R.id.feed_back).performClick();
		// The same intent both builds the editor and matches the result handed back below.
		Intent request = shadowOf(screen).getNextStartedActivity();
		GroupDetailItemEditActivity edit = Robolectric.buildActivity(GroupDetailItemEditActivity.class, request).setup().get();
		((EditText) edit.findViewById(R.id.group_item_content)).setText(text);
		edit.findViewById(R.id.group_save).performClick();
		// Delivers the editor's own result intent as RESULT_OK for the original request, as if the
		// editor had finished and returned.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> comments() {
		synchronized (backend.store) {
			// When no feedback has been stored yet, no activity exists under this key and the
			// result is an empty list. The list is copied under the lock, so callers can read it
			// after the lock is released.
			Map<String, Object> a = backend.store.activities.get(0xd07a);
			return a == null ? List.of() : new ArrayList<Map<String, Object>>((List<Map<String, Object>>) a.get("comments"));
		}
	}

	@Test
	public void weiboBindFromSettingsFollowsBothWaysWithKnownAccounts() throws Exception {
		UserInfo ann = TestUtils.login(backend, "13900000001", "Ann", "女");
		int cat;
		synchronized (backend.store) { // Cat logged in with Weibo before; her followers include Ann's account
			cat = backend.store.addUser(null, null, "Cat", "女");
			// Cat's Weibo key is linked to her user, and its follower set holds 1900000001, the
			// account in the WEIBO key that Ann binds below.
			backend.store.thirdUsers.put("10:1900000002", cat);
			backend.store.thirdFollowers.put("10:1900000002", Set.of("1900000001"));
		}
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		screen.findViewById(R.id.sina_weibo_binding).performClick();
		// the relation request lands too, so it is not still under way when another test sends the same one
		TestUtils.waitFor(() -> ann.getId().equals(linked(WEIBO)) && follows(ann.getId(), cat) && follows(cat, ann.getId())
				&& backend.store.thirdFollowers.containsKey(WEIBO));
		// Binding added no user: the store still holds only Ann and Cat.
		assertEquals(2, backend.store.users.size());
	}

	private Integer linked(String account) {
		synchronized (backend.store) {
			// Null while the account is not linked to any user.
			return backend.store.thirdUsers.get(account);
		}
	}

	private boolean follows(int from, int to) {
		synchronized (backend.store) {
			Set<Integer> s = backend.store.follows.get(from);
			// False when the from user follows nobody yet, since there is then no set.
			return s != null && s.contains(to);
		}
	}
}
