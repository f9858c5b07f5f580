/*
 * Drives the account screens under Robolectric against a Backend server that is started fresh for
 * each test with one seeded user. Each step opens the screen the previous one started, using its
 * intent, then checks toasts, the server's stored users and codes, the current UserInfo and the
 * user_info preferences. Tests run in name order, and tearDown clears the current user and stops
 * the server so nothing carries over. Helpers type into fields, click views, pause the screen
 * underneath before opening the next one, and read the server's maps under the store's monitor.
 */
package com.taobao.fario.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.common.BindTelephoneActivity;
import com.taobao.fario.activity.common.BindTelephoneAuthCodeActivity;
import com.taobao.fario.activity.common.SettingActivity;
import com.taobao.fario.activity.group.GroupDetailActivity;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.activity.group.NearbyActActivity;
import com.taobao.fario.activity.login.LoginActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.activity.login.RegisterActivity;
import com.taobao.fario.activity.user.AuthCodeActivity;
import com.taobao.fario.activity.user.ForgetPasswordActivity;
import com.taobao.fario.activity.user.ResetPasswordActivity;
import com.taobao.fario.beans.UserInfo;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

/** Accounts through their screens and the stand-in server: the login gate, phone login, register, password reset, phone binding, silent re-login. */
/*
 * Each code screen's countdown sleeps 21 s on one of ThreadPoolUtils' three request threads, where requests
 * queue behind it; the name order (register, bind, forgot) keeps at most two running when a request is sent.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
	private Backend backend;
	private int annId;
	private ActivityController<? extends Activity> top;

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(Backend.PORT);
		// Every test starts with this account; annId is its server id, which is compared after
		// logins and resets.
		annId = backend.store.addUser("13800000001", "pw1", "Ann", "女");
	}

	@After
	public void tearDown() {
		UserInfo.setCurrentUser(null);
		backend.stop();
	}

	/** Opens a screen over the last one, which pauses as on a device (its on_resume receivers stop). */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// The first screen of a test has nothing underneath to pause.
		if (top != null)
			top.pause().stop();
		top = Robolectric.buildActivity(type, intent).setup();
		return (T) top.get();
	}

	private static Intent next(Activity from, Class<?> expected) {
		// Consumes the next started intent and fails unless it targets the expected class; if no
		// intent was started, it fails with a NullPointerException.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void waitForToast(String text) throws InterruptedException {
		// Toasts follow replies posted back to the main looper, so waitFor keeps the looper
		// running until this text is the latest toast.
		TestUtils.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private String code(String digits) {
		synchronized (backend.store) {
			return backend.store.codes.get(digits);
		}
	}

	private Map<String, Object> user(int id) {
		synchronized (backend.store) {
			return backend.store.users.get(id);
		}
	}

	private static SharedPreferences userPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	/** Logs in as Ann on LoginActivity, returning the screen. */
	private LoginActivity phoneLogin(Intent intent, String password) {
		// Each call opens a new login screen over the current top.
		LoginActivity login = open(LoginActivity.class, intent);
		type(login, R.id.telephone_edit_text, "13800000001");
		type(login, R.id.password_edit_text, password);
		click(login, R.id.login_btn);
		return login;
	}

	@Test
	public void gateLeadsToPhoneLoginAndTheCallerCarriesOn() throws Exception {
		AtomicInteger loginBroadcasts = new AtomicInteger();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loginBroadcasts.incrementAndGet();
			}
		}, new IntentFilter("com.taobao.fario.ACTION_USER_LOGIN"));
		// The detail screen requires a login, so opening it while signed out starts the chooser
		// for a result at once.
		GroupDetailActivity detail = open(GroupDetailActivity.class, new Intent().putExtra("groupActId", 1));
		ShadowActivity.IntentForResult gate = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(8888, gate.requestCode);
		assertEquals(LoginOrRegisterActivity.class.getName(), gate.intent.getComponent().getClassName());

		// Opened with the gate's intent, so it acts as the screen the detail started.
		LoginOrRegisterActivity chooser = open(LoginOrRegisterActivity.class, gate.intent);
		click(chooser, R.id.login_btn);
		Intent toLogin = next(chooser, LoginActivity.class);
		// FORWARD_RESULT hands the login screen's result past the chooser to the detail screen.
		assertTrue((toLogin.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

		LoginActivity login = phoneLogin(toLogin, "pw1");
		// The phone watcher has already regrouped the typed number.
		assertEquals("138-0000-0001", ((TextView) login.findViewById(R.id.telephone_edit_text)).getText().toString());
		// waitFor runs the main looper until the login has set the current user.
		TestUtils.waitFor(UserInfo::isLogin);
		assertEquals(annId, (int) UserInfo.getCurrentUser().getId());
		assertEquals("Ann", UserInfo.getCurrentUser().getNickname());
		// The number is stored without its hyphens.
		assertEquals("13800000001", userPrefs().getString("telephone", null));
		// Login also sends the broadcast counted by the receiver registered above.
		TestUtils.waitFor(() -> loginBroadcasts.get() > 0);
		// Afterwards the login screen opens the group list with CLEAR_TOP.
		assertTrue((next(login, GroupListActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// The login screen's result reaches the gate's caller (forwarded past the chooser): the detail stays and loads.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The result is handed to the detail screen by hand, with the gate's intent, as the
		// forwarded result would arrive.
		shadowOf(detail).receiveResult(gate.intent, shadowOf(login).getResultCode(), null);
		assertFalse(detail.isFinishing());
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		// With both fields empty, the phone error comes first.
		click(login, R.id.login_btn);
		assertEquals(login.getString(R.string.telephone_empty_error), ShadowToast.getTextOfLatestToast());
		type(login, R.id.telephone_edit_text, "13800000001");
		// With only the phone filled in, the password error shows.
		click(login, R.id.login_btn);
		assertEquals(login.getString(R.string.password_empty_error), ShadowToast.getTextOfLatestToast());

		// A fresh login screen; the server's reply turns the wrong password down.
		phoneLogin(new Intent(), "wrong");
		waitForToast("手机号或密码错误");
		assertFalse(UserInfo.isLogin());
	}

	@Test
	public void accountRegisteredWithSmsCode() throws Exception {
		RegisterActivity reg = open(RegisterActivity.class, new Intent());
		type(reg, R.id.nickname_edit_text, "Bob");
		click(reg, R.id.male_btn);
		type(reg, R.id.password_edit_text, "pw2");
		type(reg, R.id.telephone_edit_text, "13900000002");
		Button codeBtn = (Button) reg.findViewById(R.id.auth_code_btn);
		click(reg, R.id.auth_code_btn);
		waitForToast("验证码已发送");
		// The code is read from the server's store, as the SMS would bring it.
		String code = code("13900000002");
		assertFalse(codeBtn.isEnabled());
		// The countdown label is the seconds left plus a suffix string; reading 20 means the
		// countdown has started.
		TestUtils.waitFor(() -> codeBtn.getText().toString().equals("20" + reg.getString(R.string.auth_code_reset_after_second)));

		// Any code other than the real one, so the register attempt must be refused with the code
		// error.
		type(reg, R.id.auth_code_edit_text, code.equals("000000") ? "111111" : "000000");
		click(reg, R.id.register_btn);
		waitForToast("验证码错误");
		assertFalse(UserInfo.isLogin());

		type(reg, R.id.auth_code_edit_text, code);
		click(reg, R.id.register_btn);
		TestUtils.waitFor(UserInfo::isLogin);
		// The new account's server record holds the typed number, the nickname and the gender of
		// the male button.
		Map<String, Object> bob = user(UserInfo.getCurrentUser().getId());
		assertEquals("13900000002", bob.get("telephone"));
		assertEquals("Bob", bob.get("nickname"));
		assertEquals("男", bob.get("gender"));
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		next(reg, GroupListActivity.class);
	}

	@Test
	public void forgotPasswordInThreeSteps() throws Exception {
		ForgetPasswordActivity forget = open(ForgetPasswordActivity.class, new Intent());
		type(forget, R.id.user_telephone_edit_text, "13800000001");
		click(forget, R.id.auth_code_btn);
		// peek waits for the code screen without taking the intent, which next() then consumes.
		TestUtils.waitFor(() -> shadowOf(forget).peekNextStartedActivity() != null);
		Intent toAuth = next(forget, AuthCodeActivity.class);
		// The number is passed on in its hyphenated display form.
		assertEquals("138-0000-0001", toAuth.getStringExtra("telephone"));

		// The resend button waits out its 20 s countdown, then asks for a new code.
		AuthCodeActivity auth = open(AuthCodeActivity.class, toAuth);
		Button resend = (Button) auth.findViewById(R.id.auth_code_reset_btn);
		// Saved to tell when resend has stored a different code.
		String first = code("13800000001");
		assertFalse(resend.isEnabled());
		// A label starting with 9 shows the countdown is ticking before the button comes back.
		TestUtils.waitFor(() -> resend.getText().toString().startsWith("9"));
		TestUtils.waitFor(resend::isEnabled);
		click(auth, R.id.auth_code_reset_btn);
		TestUtils.waitFor(() -> !first.equals(code("13800000001")));
		// The newest code confirms; the first one is no longer the stored code.
		type(auth, R.id.auth_code_edit_text, code("13800000001"));
		click(auth, R.id.auth_code_confirm_btn);
		TestUtils.waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);

		// The reset screen opens with the intent the code screen started.
		ResetPasswordActivity reset = open(ResetPasswordActivity.class, next(auth, ResetPasswordActivity.class));
		type(reset, R.id.user_password_edit_text, "newpw");
		click(reset, R.id.reset_password_btn);
		TestUtils.waitFor(UserInfo::isLogin);
		assertEquals(annId, (int) UserInfo.getCurrentUser().getId());
		// The server keeps the new password as typed.
		assertEquals("newpw", user(annId).get("password"));
		next(reset, GroupListActivity.class);

		// The check is spent: without a new code the password can't be set again.
		click(reset, R.id.reset_password_btn);
		waitForToast("请先验证手机号");
	}

	@Test
	public void bindPhoneNumberFromTheSettings() throws Exception {
		// A user who is already logged in, with a number the binding will replace.
		UserInfo cid = TestUtils.login(backend, "13700000003", "Cid", "男");
		BindTelephoneActivity bind = open(BindTelephoneActivity.class, new Intent());
		type(bind, R.id.user_telephone_edit_text, "13600000004");
		click(bind, R.id.auth_code_btn);
		TestUtils.waitFor(() -> shadowOf(bind).peekNextStartedActivity() != null);

		BindTelephoneAuthCodeActivity confirm = open(BindTelephoneAuthCodeActivity.class,
				next(bind, BindTelephoneAuthCodeActivity.class));
		// The code sent to the new number confirms the binding.
		type(confirm, R.id.auth_code_edit_text, code("13600000004"));
		click(confirm, R.id.auth_code_confirm_btn);
		TestUtils.waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
		next(confirm, SettingActivity.class);
		// The new number must reach the server record, the current user and the stored
		// preferences.
		assertEquals("13600000004", user(cid.getId()).get("telephone"));
		assertEquals("13600000004", UserInfo.getCurrentUser().getTelephone());
		assertEquals("13600000004", userPrefs().getString("telephone", null));
	}

	@Test
	public void screenRecreatedWhileSignedOutLogsNobodyIn() throws Exception {
		open(LoginOrRegisterActivity.class, new Intent());
		// Recreating the chooser while signed out must not create a current user.
		top.recreate();
		assertFalse(UserInfo.isLogin());
	}

	@Test
	public void mapScreenLogsInAgainFromTheStoredNumberAndPassword() throws Exception {
		phoneLogin(new Intent(), "pw1");
		TestUtils.waitFor(UserInfo::isLogin);
		// The stored password is not the plain text that was typed.
		assertNotEquals("pw1", userPrefs().getString("password", null));
		// Drops the in-memory user, leaving only the stored number and password.
		UserInfo.setCurrentUser(null);

		// Only built, not set up; asking for the user id alone must log in again from the stored
		// values.
		NearbyActActivity map = Robolectric.buildActivity(NearbyActActivity.class).get();
		assertEquals(annId, map.getUserId());
		assertEquals("Ann", UserInfo.getCurrentUser().getNickname());

		// A wrong stored password logs nobody in.
		UserInfo.setCurrentUser(null);
		userPrefs().edit().putString("password", "stale").commit();
		// When the stored password does not match, getCurrentUser gives null.
		assertNull(map.getCurrentUser());
	}
}
