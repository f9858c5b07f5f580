/*
 * Drives GroupCreateEditActivity under Robolectric against a local Backend server: each test logs
 * a user in, fills or loads the form, presses save and then inspects the activity maps in
 * backend.store. The private helpers play the screens the form launches: answer returns a result
 * to the last started activity, pickPlace answers the place picker and pickTime sets the date-time
 * dialog. The static current user and MyApp.locationInfo are set per test and cleared in tearDown.
 * Backend.start in setUp pairs with backend.stop in tearDown so the fixed port is free for the
 * next test.
 */
package com.taobao.fario.group;

import static com.taobao.fario.TestUtils.post;
import static com.taobao.fario.TestUtils.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.group.GroupCreateEditActivity;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.group.ParticipantInfo;
import com.taobao.fario.beans.group.PlaceInfo;
import com.taobao.fario.location.LocationInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

/** Creating and editing an activity on GroupCreateEditActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class GroupCreateEditTest {
	/**
	 * Started fresh on Backend.PORT for each test; tearDown stops it so the next setUp can bind
	 * the same port.
	 */
	private Backend backend;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(Backend.PORT);
		// The photo steps run with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		backend.stop();
		// The current user and location are static, so clearing them keeps one test's login or
		// location from leaking into the next.
		UserInfo.setCurrentUser(null);
		MyApp.locationInfo = null;
	}

	@Test
	public void createdActivityIsListedNearItsPlace() throws Exception {
		// A user who never set a gender: the partners' genders are derived from it when the activity is sent.
		TestUtils.login(backend, "13800000001", "Ann", null);
		int bob = backend.store.addUser("13800000002", "x", "Bob", "男");
		// The cast picks LocationInfo's Integer constructor, so the form has a location object
		// before it opens.
		MyApp.locationInfo = new LocationInfo((Integer) null);
		GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		// Tapping the create icon only queues an intent; the editor is built from that exact
		// intent so it gets whatever extras the list passed.
		list.findViewById(R.id.create_group_image_view).performClick();
		GroupCreateEditActivity screen = Robolectric.buildActivity(GroupCreateEditActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// Runs main-looper work posted up to one second ahead, so the form's delayed setup
		// finishes before any field is touched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		((EditText) screen.findViewById(R.id.subject)).setText("Climb Jade Hill");
		pickPlace(screen, "Jade Hill gate", 30.2300, 120.1400);
		screen.findViewById(R.id.detail).performClick();
		// Tapping detail started its text editor; answer hands back the typed text under the
		// content extra.
		answer(screen, new Intent().putExtra("content", "Meet at the gate"));
		screen.findViewById(R.id.visible_range_layout).performClick();
		// Item 1 of the visibility list is what later appears as visibleLevel 1 in the stored
		// activity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		screen.findViewById(R.id.add_partner).performClick();
		// One registered user chosen by id and one contact chosen only by phone; the server keeps
		// the first under partners and the second under invitedPhones.
		ParticipantInfo user = new ParticipantInfo(), contact = new ParticipantInfo();
		user.setUserId(bob);
		contact.setTelephone("13900000009");
		answer(screen, new Intent().putParcelableArrayListExtra("selected_id", new ArrayList<>(Arrays.asList(user)))
				.putParcelableArrayListExtra("selected_contact", new ArrayList<>(Arrays.asList(contact))));
		((ViewGroup) screen.findViewById(R.id.picture_container_layout)).getChildAt(0).performClick();
		// The first child of the picture strip opened the photo source dialog; choosing gallery
		// starts a picker that the next answer plays.
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_pohot_gallery).performClick();
		File photo = File.createTempFile("photo", ".jpg");
		java.nio.file.Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		answer(screen, new Intent().setData(Uri.fromFile(photo)));
		// peek leaves the image editor's intent queued so the answer below can still take it; the
		// editor receives the gallery file's path.
		assertEquals(photo.getAbsolutePath(), shadowOf(screen).peekNextStartedActivity().getStringExtra("photoFilePath"));
		answer(screen, new Intent().putExtra("editPhoto", photo.getAbsolutePath()));

		screen.findViewById(R.id.group_detail_save).performClick();
		// Saving is asynchronous, so the test polls until the screen finishes after the server's
		// reply.
		TestUtils.waitFor(screen::isFinishing);
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(GroupListActivity.class.getName(), main.getComponent().getClassName());
		Map<String, Object> a;
		// Server threads write to the store, so reads lock on it.
		synchronized (backend.store) {
			assertEquals(1, backend.store.activities.size());
			a = backend.store.activities.values().iterator().next();
			assertEquals("Meet at the gate", a.get("detail"));
			assertEquals(1, a.get("visibleLevel"));
			// No phone was typed, so the contact number comes from the logged-in user.
			assertEquals("13800000001", a.get("contactTel"));
			assertTrue(((Map<Integer, Integer>) a.get("partners")).containsKey(bob));
			assertEquals(Arrays.asList("13900000009"), a.get("invitedPhones"));
			assertEquals(1, ((List<?>) a.get("images")).size());
		}
		// The query point is 0.0001 degrees off on both axes, about 11 m north and 9.6 m east at
		// this latitude, roughly 15 m in all, so the row should report a distance under 50.
		Map<String, Object> page = (Map<String, Object>) post("/group_nearby_activities", "userId", a.get("createUserId"),
				"location", "{\"latitude\":30.2301,\"longitude\":120.1401}").get("result");
		Map<String, Object> row = ((List<Map<String, Object>>) page.get("results")).get(0);
		assertEquals("Climb Jade Hill", row.get("subject"));
		assertTrue(((Number) row.get("distance")).doubleValue() < 50);

		// The list is rebuilt from the intent the editor started, and the test waits until its
		// rows include the new subject.
		GroupListActivity shown = Robolectric.buildActivity(GroupListActivity.class, main).setup().get();
		TestUtils.waitFor(() -> GroupListTest.rows(shown).contains("Climb Jade Hill"));
	}

	@Test
	public void editChangesTheSameActivity() throws Exception {
		UserInfo me = TestUtils.login(backend, "13800000001", "Ann", "女");
		int bob = backend.store.addUser("13800000002", "x", "Bob", "男");
		MyApp.locationInfo = new LocationInfo((Integer) null);
		// Rounds now down to a whole minute and adds an hour, so 10:30:45 becomes 11:30:00 in
		// milliseconds; a form that keeps only minutes can then save startDate unchanged, as
		// checked below.
		long start = (System.currentTimeMillis() / 60000 + 60) * 60000;
		// Creates the activity straight through the server, bypassing the form; result is its new
		// id.
		int id = ((Number) post("/group_create", "userId", me.getId(), "activity", "{\"subject\":\"Tea by the lake\",\"detail\":\"Bring cups\","
				+ "\"place\":\"Lake pavilion\",\"contactTel\":\"555\",\"startDate\":" + start + ",\"endDate\":" + (start + 3600000)
				+ ",\"visibleLevel\":1,\"latitude\":30.25,\"longitude\":120.15,\"partner\":[{\"id\":" + bob + "}]}").get("result")).intValue();

		// state 1 with a groupActId opens an existing activity for editing, the same extras the
		// detail screen sends.
		GroupCreateEditActivity screen = Robolectric.buildActivity(GroupCreateEditActivity.class,
				new Intent(app, GroupCreateEditActivity.class).putExtra("state", 1).putExtra("groupActId", id)).setup().get();
		EditText subject = screen.findViewById(R.id.subject);
		// Loading is asynchronous; the subject field filling in marks the load as done.
		TestUtils.waitFor(() -> subject.getText().toString().equals("Tea by the lake"));
		// visibleLevel 1 is labelled Partners only.
		assertEquals("Partners only", text(screen, R.id.visible_range_text));
		assertEquals("555", text(screen, R.id.phone_text));
		subject.setText("Tea on the hill");
		screen.findViewById(R.id.group_detail_save).performClick();
		TestUtils.waitFor(screen::isFinishing);

		synchronized (backend.store) {
			// Editing updates the entry under the same id instead of adding a second one, and
			// fields the form left alone keep their values.
			assertEquals(1, backend.store.activities.size());
			Map<String, Object> a = backend.store.activities.get(id);
			assertEquals("Tea on the hill", a.get("subject"));
			assertEquals("Lake pavilion", a.get("place"));
			assertEquals(start, ((Number) a.get("startDate")).longValue());
			assertEquals(1, a.get("visibleLevel"));
			assertTrue(((Map<Integer, Integer>) a.get("partners")).containsKey(bob));
		}
	}

	@Test
	public void refusedLoadAndSaveCloseTheLoadingDialog() throws Exception {
		TestUtils.login(backend, "13800000001", "Ann", "女");
		int bob = backend.store.addUser("13800000002", "x", "Bob", "男");
		MyApp.locationInfo = new LocationInfo((Integer) null);
		// No activity has id 999, so the load fails with a toast and the loading dialog must be
		// gone.
		GroupCreateEditActivity gone = Robolectric.buildActivity(GroupCreateEditActivity.class,
				new Intent(app, GroupCreateEditActivity.class).putExtra("state", 1).putExtra("groupActId", 999)).setup().get();
		TestUtils.waitFor(() -> "结伴不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Bob's activity: the server keeps edits to its creator.
		int id = ((Number) post("/group_create", "userId", bob, "activity", "{\"subject\":\"Bob's walk\",\"place\":\"Lake\","
				+ "\"visibleLevel\":0,\"latitude\":30.25,\"longitude\":120.15}").get("result")).intValue();
		// Ann, who is not the creator, opens Bob's activity; the form loads but the server refuses
		// the save.
		GroupCreateEditActivity screen = Robolectric.buildActivity(GroupCreateEditActivity.class,
				new Intent(app, GroupCreateEditActivity.class).putExtra("state", 1).putExtra("groupActId", id)).setup().get();
		TestUtils.waitFor(() -> "Bob's walk".equals(text(screen, R.id.subject)));
		screen.findViewById(R.id.group_detail_save).performClick();
		// The save dialog is captured while showing, so the later check proves the failure path
		// dismissed it.
		Dialog saving = ShadowDialog.getLatestDialog();
		assertTrue(saving.isShowing());
		TestUtils.waitFor(() -> app.getString(R.string.create_group_failed_remind).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(saving.isShowing());
		// A refused save leaves the form open with its content.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void shortSubjectAndEndBeforeStartAreRefused() throws Exception {
		TestUtils.login(backend, "13800000001", "Ann", "女");
		MyApp.locationInfo = new LocationInfo((Integer) null);
		GroupCreateEditActivity screen = Robolectric.buildActivity(GroupCreateEditActivity.class,
				new Intent(app, GroupCreateEditActivity.class).putExtra("state", -1)).setup().get();
		pickPlace(screen, "Jade Hill gate", 30.23, 120.14);
		((EditText) screen.findViewById(R.id.subject)).setText("ab");
		// The subject length check refuses two characters.
		screen.findViewById(R.id.group_detail_save).performClick();
		assertEquals(app.getString(R.string.create_group_subject_limit_remind), ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.subject)).setText("abc");
		Calendar now = Calendar.getInstance();
		// An end eight days out (8 * 24 * 60 minutes) is refused with a toast that has its own
		// layout, read through latestViewToast.
		pickTime(screen, R.id.end_date, now, 8 * 24 * 60);
		assertEquals(app.getString(R.string.date_exceed_info), latestViewToast());
		// The picker stays open after the refusal and is closed by hand before the next pick.
		ShadowDialog.getLatestDialog().dismiss();
		// Start at now + 120 minutes and end at now + 60: the end field still takes the earlier
		// time, shown as date then hour:minute, and the mismatch is only caught on save.
		pickTime(screen, R.id.start_date, now, 120);
		pickTime(screen, R.id.end_date, now, 60);
		assertEquals(String.format(Locale.ROOT, "%tF %<tR", plus(now, 60)), text(screen, R.id.end_date));
		screen.findViewById(R.id.group_detail_save).performClick();
		assertEquals(app.getString(R.string.date_start_later_than_end_info), ShadowToast.getTextOfLatestToast());
		// Lets queued work run, then confirms nothing reached the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		synchronized (backend.store) {
			assertTrue(backend.store.activities.isEmpty());
		}

		// Back with a subject asks first.
		screen.onBackPressed();
		// With a subject typed, back opens a confirm dialog instead of finishing; its positive
		// button leaves.
		assertFalse(screen.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.fario_dialog_positiveButton).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void newFixMovesTheActivityWithItsAddress() throws Exception {
		TestUtils.login(backend, "13800000001", "Ann", "女");
		// The position saved by an earlier run, elsewhere.
		app.getSharedPreferences("lastLocation", 0).edit().putString("latitude", "31.2304").putString("longitude", "121.4737").commit();
		// Opens with the saved position far from the fix below.
		GroupCreateEditActivity screen = Robolectric.buildActivity(GroupCreateEditActivity.class,
				new Intent(app, GroupCreateEditActivity.class).putExtra("state", -1)).setup().get();
		// A fix with its address, broadcast as the Locator does.
		Location fix = new Location("gps");
		fix.setLatitude(30.2590);
		fix.setLongitude(120.1300);
		// The three-argument LocationInfo constructor is private, so reflection builds one
		// carrying the fix and its address.
		Constructor<LocationInfo> made = LocationInfo.class.getDeclaredConstructor(Location.class, String.class, String.class);
		made.setAccessible(true);
		MyApp.locationInfo = made.newInstance(fix, "Hangzhou", "West Lake Rd 1");
		// The form listens for this broadcast; idling the main looper delivers it, and the address
		// field switches to the fix's address.
		app.sendBroadcast(new Intent("com.taobao.fario.ACTION_GET_LOCATION_SUCCEED").putExtra("locationInfo", MyApp.locationInfo));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("West Lake Rd 1", text(screen, R.id.address));

		((EditText) screen.findViewById(R.id.subject)).setText("Walk by the lake");
		screen.findViewById(R.id.group_detail_save).performClick();
		TestUtils.waitFor(screen::isFinishing);
		synchronized (backend.store) {
			Map<String, Object> a = backend.store.activities.values().iterator().next();
			// The saved coordinates are the broadcast fix, not the 31.2304, 121.4737 kept in
			// preferences.
			assertEquals(30.2590, (Double) a.get("latitude"), 1e-6);
			assertEquals(120.1300, (Double) a.get("longitude"), 1e-6);
		}
	}

	@Test
	public void loggedOutUserLogsInFirst() throws Exception {
		GroupCreateEditActivity screen = Robolectric.buildActivity(GroupCreateEditActivity.class,
				new Intent(app, GroupCreateEditActivity.class).putExtra("state", -1)).setup().get();
		// With no current user the form first starts the login screen; only the class's simple
		// name is compared.
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertEquals("LoginOrRegisterActivity", login.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		TestUtils.login(backend, "13800000001", "Ann", "女");
		// After logging in, a RESULT_OK from login makes the form fill the contact phone from the
		// new user.
		shadowOf(screen).receiveResult(login, Activity.RESULT_OK, new Intent());
		assertEquals("13800000001", text(screen, R.id.phone_text));
	}

	private static void answer(Activity screen, Intent data) {
		// Takes and removes the next started intent and answers it with RESULT_OK, so each call
		// consumes one request in start order.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, data);
	}

	private static void pickPlace(Activity screen, String name, double lat, double lng) {
		screen.findViewById(R.id.address).performClick();
		// The place picker's result is a PlaceInfo under the content extra.
		PlaceInfo place = new PlaceInfo();
		place.setAddress(name);
		place.setLati(lat);
		place.setLongi(lng);
		answer(screen, new Intent().putExtra("content", place));
	}

	private static Calendar plus(Calendar now, int minutes) {
		// Cloned so the shared now is never moved and every pick measures from the same instant.
		Calendar c = (Calendar) now.clone();
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	/** Opens the field's picker, sets it to now plus the minutes and presses its set button. */
	private static void pickTime(Activity screen, int field, Calendar now, int minutes) {
		// Lets pending main-thread work, such as an earlier dialog closing, finish before this
		// picker opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen.findViewById(field).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Calendar c = plus(now, minutes);
		((DatePicker) dialog.findViewById(R.id.datapicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		TimePicker time = dialog.findViewById(R.id.timepicker);
		time.setHour(c.get(Calendar.HOUR_OF_DAY));
		time.setMinute(c.get(Calendar.MINUTE));
		dialog.findViewById(R.id.fario_dialog_positiveButton).performClick();
	}

	private static String latestViewToast() {
		// This toast carries its own layout, so its text is read from the toast_message view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
	}
}
