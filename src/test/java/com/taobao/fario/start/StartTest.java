/*
 * Checks the launcher splash. The first run goes to the guide screen; a later run with a stored
 * user goes to the group list, restoring that user, loading her activity counts and syncing her
 * phone book with the server. splash() builds LoadingActivity, moves the main looper on in 200 ms
 * steps until a screen is started, and returns that screen's class. The second run is prepared by
 * logging in, creating one group and seeding the contacts provider, then clearing the current user
 * so that only stored data can bring her back.
 */
package com.taobao.fario.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.common.LoadingActivity;
import com.taobao.fario.activity.common.NavigationActivity;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.beans.Contact;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.db.UserContactDaoImpl;
import com.taobao.fario.persistent.InteractivePersistent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import server.Backend;

/** The launcher: splash, stored user restored and synced, then the guide on the first run and the list after. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(Backend.PORT);
	}

	@After
	public void tearDown() {
		UserInfo.setCurrentUser(null);
		backend.stop();
	}

	/** Runs the splash until it starts the next screen and answers that screen's class. */
	static Class<?> splash() throws Exception {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// An AtomicReference, because the polling lambda cannot assign a local variable.
		AtomicReference<Intent> next = new AtomicReference<Intent>();
		TestUtils.waitFor(() -> {
			// The splash posts its next step with a delay, so the clock is moved on before each
			// check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			next.set(shadowOf(loading).getNextStartedActivity());
			return next.get() != null;
		});
		// The splash finishes itself once it has started the next screen.
		assertEquals(true, loading.isFinishing());
		return Class.forName(next.get().getComponent().getClassName());
	}

	@Test
	public void guideOnFirstRunThenListWithStoredUserRestoredAndSynced() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With nothing stored yet, the first run goes to the guide.
		assertEquals(NavigationActivity.class, splash());

		UserInfo ann = TestUtils.login(backend, "13800000001", "Ann", "女");
		int bob = backend.store.addUser("13900000002", "x", "Bob", "男");
		// One group created by Ann; the restored counts should later report it as createCount 1.
		TestUtils.post("/group_create", "userId", ann.getId(), "activity",
				"{\"subject\":\"Tea\",\"place\":\"Lake\",\"visibleLevel\":0,\"latitude\":30.2,\"longitude\":120.1}");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
		// Bobby's number, once its prefix and separators are removed, is Bob's telephone
		// 13900000002, so he is matched with status 1; Carl matches no user and gets status 2.
		cursor.setResults(new Object[][] { { "Bobby", "+86 139-0000-0002" }, { "Carl", "13700000003" } });
		shadowOf(app.getContentResolver()).setCursor(Phone.CONTENT_URI, cursor);
		// Only the stored user is left to restore her on the second splash.
		UserInfo.setCurrentUser(null);

		assertEquals(GroupListActivity.class, splash());
		assertEquals(ann.getId(), UserInfo.getCurrentUser().getId());
		assertEquals("Ann", UserInfo.getCurrentUser().getNickname());
		assertEquals(1, new InteractivePersistent(app, ann).getUserInteractiveInfo().getCreateCount());
		List<Contact> book = new ArrayList<Contact>();
		// The contact sync finishes after the splash, so the list is cleared and read again on
		// each poll until both rows are in.
		TestUtils.waitFor(() -> {
			book.clear();
			book.addAll(UserContactDaoImpl.getUserContactDao(app).contacts(ann.getId()));
			return book.size() == 2;
		});
		assertEquals(Arrays.asList("Bobby", "13900000002", bob, "Bob", 1), Arrays.asList(book.get(0).getContactName(),
				book.get(0).getContactTele(), book.get(0).getContactUserId(), book.get(0).getContactNickname(), book.get(0).getStatus()));
		assertEquals(Arrays.asList("Carl", 2), Arrays.asList(book.get(1).getContactName(), book.get(1).getStatus()));
	}
}
