/*
 * Drives the real GroupListActivity, the app's main list screen, against a local Backend on a
 * fixed port and checks what it shows and which screens it opens. Each test first seeds the server
 * through TestUtils.post to the same endpoint the app's create screen uses. It then builds the
 * activity with Robolectric and polls the list's adapter until the expected subjects appear in the
 * expected order. The list is filled asynchronously, which is why every check waits instead of
 * reading once. setUp gives the device a known position so that distance ordering is predictable,
 * and tearDown clears the static location and user that later tests would otherwise inherit.
 */
package com.taobao.fario.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.activity.group.NearbyActActivity;
import com.taobao.fario.activity.group.RandomActMapActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.activity.message.MessageIndexActivity;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.group.ActivityBase;
import com.taobao.fario.location.Locator;
import com.taobao.fario.service.UpdateService;
import com.taobao.fario.usertrace.ClientInfo;
import com.taobao.fario.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.Backend;

/** The main screen: nearby activities from the server, search, sort, refresh, the login gate and the update check. */
@RunWith(RobolectricTestRunner.class)
public class GroupListTest {
	/**
	 * Started fresh in each setUp and stopped in tearDown; the paging test also stops it early to
	 * force the offline path.
	 */
	private Backend backend;
	/**
	 * Server id of the user who owns every seeded activity; the avatar test expects it as the
	 * userId extra of the opened profile.
	 */
	private int host;

	@Before
	public void setUp() throws Exception {
		// Binds the well-known port, so tearDown must stop it before the next test starts another
		// one.
		backend = Backend.start(Backend.PORT);
		// The returned id is kept as host and passed as userId to every group_create post.
		host = backend.store.addUser("13800000009", "x", "Host", "男");
		Location here = new Location("gps");
		here.setLatitude(30.25);
		here.setLongitude(120.15);
		// Feeds a position straight into the Locator singleton so the list queries around (30.25,
		// 120.15) without waiting for a device location.
		Locator.getInstance(RuntimeEnvironment.getApplication()).onLocationChanged(here);
	}

	@After
	public void tearDown() {
		// Static state outlives the activity, so a leftover location or logged-in user would
		// change what the next test's screen requests.
		MyApp.locationInfo = null;
		UserInfo.setCurrentUser(null);
		backend.stop();
	}

	/** Creates an activity on the server through the app's own create path. */
	private void create(String subject, long start, double lat, double lng) throws IOException {
		// Builds the activity JSON by hand, with latitude and longitude printed through %s, so a
		// double such as 30.26 is sent as written.
		TestUtils.post("/group_create", "userId", host, "activity", String.format(
				"{\"subject\":\"%s\",\"place\":\"P\",\"startDate\":%d,\"visibleLevel\":0,\"latitude\":%s,\"longitude\":%s}", subject, start, lat, lng));
	}

	/**
	 * Returns the subjects in adapter order and skips items of other types; a missing adapter
	 * yields an empty list instead of failing.
	 */
	static List<String> rows(GroupListActivity a) {
		List<String> out = new ArrayList<String>();
		ListAdapter ad = ((ListView) a.findViewById(R.id.group_act_list)).getAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			if (ad.getItem(i) instanceof ActivityBase)
				out.add(((ActivityBase) ad.getItem(i)).getSubject());
		return out;
	}

	private static void waitForRows(GroupListActivity a, String... subjects) throws InterruptedException {
		// Passes only when the order matches exactly, so it checks sorting as well as content.
		TestUtils.waitFor(() -> rows(a).equals(Arrays.asList(subjects)));
	}

	@Test
	public void listsNearestFirstThenKeywordSortAndRefresh() throws Exception {
		// Distances from (30.25, 120.15): Hiking near is 0.01° of longitude, about 0.96 km at this
		// latitude, Board games 0.01° of latitude, about 1.11 km, and Hiking far about 11 km, so
		// the default order is near, games, far.
		long day = 86400000L, now = System.currentTimeMillis();
		// Start dates are spread out on purpose (far +1 day, near +2, games +3) so the time sort
		// gives a different order from the distance sort.
		create("Hiking far", now + day, 30.35, 120.15);
		create("Board games", now + 3 * day, 30.26, 120.15);
		create("Hiking near", now + 2 * day, 30.25, 120.16);
		ActivityController<GroupListActivity> c = Robolectric.buildActivity(GroupListActivity.class).setup();
		GroupListActivity a = c.get();
		waitForRows(a, "Hiking near", "Board games", "Hiking far");

		((EditText) a.findViewById(R.id.search_edit_text)).setText("hiking");
		a.findViewById(R.id.confirm_button).performClick();
		waitForRows(a, "Hiking near", "Hiking far");

		// The sort choice lives in a popup window, found through the application shadow's latest
		// popup rather than the activity's own views.
		a.findViewById(R.id.order_button).performClick();
		View popup = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.time_layout).performClick();
		// Sorting by start time keeps the keyword filter: far (+1 day) comes before near (+2 days)
		// and Board games stays out.
		waitForRows(a, "Hiking far", "Hiking near");

		// Back from creating one: the create screen brings the list to front with needRefresh.
		create("Hiking new", now + 4 * day, 30.25, 120.15);
		// Delivering the intent through the controller calls onNewIntent on the same instance, so
		// the activity reference stays valid.
		c.newIntent(new Intent(a, GroupListActivity.class).putExtra("needRefresh", true));
		// The new row (+4 days) lands last, which shows that the refresh keeps both the keyword
		// and the time sort.
		waitForRows(a, "Hiking far", "Hiking near", "Hiking new");
	}

	@Test
	public void pagesOnScrollToTheEndAndShowsTheCachedFirstPageFirst() throws Exception {
		// Latitude grows by 0.01° per item, so A0 is nearest and A11 farthest; the start date 0
		// keeps time out of the ordering.
		for (int i = 0; i < 12; i++)
			create("A" + i, 0, 30.25 + i / 100.0, 120.15);
		ActivityController<GroupListActivity> c = Robolectric.buildActivity(GroupListActivity.class).setup();
		GroupListActivity a = c.get();
		// The first request returns ten items, leaving two for a second page.
		TestUtils.waitFor(() -> rows(a).size() == 10);
		ListView list = a.findViewById(R.id.group_act_list);
		// First visible 5 plus count minus 5 visible equals the total count, which tells the
		// activity the last row is on screen.
		a.onScroll(list, 5, list.getCount() - 5, list.getCount());
		// The next page is requested only once scrolling settles to idle, so both calls are
		// needed.
		a.onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		TestUtils.waitFor(() -> rows(a).size() == 12);
		// The pages are appended in distance order: A0 stays first and A11 ends up twelfth.
		assertEquals(Arrays.asList("A0", "A11"), Arrays.asList(rows(a).get(0), rows(a).get(11)));

		c.pause().stop().destroy();
		// With the server down, the next screen can only show what was saved on disk.
		backend.stop();
		// A new activity instance shows the first page, A0 to A9, from the cache file instead of
		// all twelve loaded rows.
		List<String> cached = rows(Robolectric.buildActivity(GroupListActivity.class).setup().get());
		assertEquals(10, cached.size());
		assertEquals("A9", cached.get(9));
		// Removed so later tests do not start from this cached list.
		FileUtils.getRealFile("group_list_cache.txt").delete();
	}

	@Test
	public void avatarOfGuestOpensLoginThenTheCreatorAfterLogin() throws Exception {
		create("Tea", System.currentTimeMillis(), 30.25, 120.15);
		GroupListActivity a = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		waitForRows(a, "Tea");
		ListView list = a.findViewById(R.id.group_act_list);
		// A one-element array, because the lambda below can only capture effectively final locals.
		View[] avatar = new View[1];
		// Row views exist only after layout, so the test polls until a child shows the creator
		// image.
		TestUtils.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				avatar[0] = avatar[0] != null ? avatar[0] : list.getChildAt(i).findViewById(R.id.group_creator_image);
			return avatar[0] != null;
		});
		avatar[0].performClick();
		// Without a current user the avatar click asks for login for a result instead of opening
		// the profile.
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LoginOrRegisterActivity.class.getName(), login.getComponent().getClassName());

		TestUtils.login(backend, "13800000001", "Ann", "女");
		// Returning RESULT_OK with a user now logged in makes the activity carry on with the
		// action it deferred.
		shadowOf(a).receiveResult(login, GroupListActivity.RESULT_OK, null);
		Intent user = shadowOf(a).getNextStartedActivity();
		assertEquals(UserGroupActivity.class.getName(), user.getComponent().getClassName());
		// The opened profile belongs to the activity's creator, not to the user who just logged
		// in.
		assertEquals(host, user.getIntExtra("userId", 0));
	}

	@Test
	public void navigatesAndGatesGuestsAndAsksBeforeExit() throws Exception {
		GroupListActivity a = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		// Waits until the layout that holds the buttons has been inflated.
		TestUtils.waitFor(() -> a.findViewById(R.id.piaoyi_btn) != null);
		// The two arrays are paired by index; the last button opens login because no user is
		// logged in.
		int[] views = { R.id.group_map_mode_button, R.id.piaoyi_btn, R.id.dynamic_button, R.id.create_group_image_view };
		Class<?>[] opens = { NearbyActActivity.class, RandomActMapActivity.class, MessageIndexActivity.class, LoginOrRegisterActivity.class };
		for (int i = 0; i < views.length; i++) {
			a.findViewById(views[i]).performClick();
			assertEquals(opens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		a.findViewById(R.id.user_nav_button).performClick();
		// The settings entry sits in the sliding menu, not in the activity's own layout, so it is
		// looked up there after the menu button opens it.
		a.getSlidingMenu().findViewById(R.id.setting_nav_layout).performClick();
		// Only the request code is pinned here; the target screen is not checked.
		assertEquals(8888, shadowOf(a).getNextStartedActivityForResult().requestCode);

		// Back does not finish at once but shows a dialog titled with the confirm_exit string.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.confirm_exit), ((TextView) d.findViewById(R.id.fario_dialog_title)).getText().toString());
		d.findViewById(R.id.fario_dialog_positiveButton).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void olderAppGetsForcedUpdateAndDownloadsTheApk() throws Exception {
		// One version above the running client, with enforce set, is the case that must produce
		// the forced-update dialog.
		backend.store.version = ClientInfo.getInstance().getVersion() + 1;
		backend.store.enforce = true;
		String[] headers = new String[2];
		// Records the token and version headers the app sends with the download and answers with
		// 22 zero bytes, a length the installer check can match.
		backend.route("/apk/", r -> {
			headers[0] = r.ex.getRequestHeaders().getFirst("token");
			headers[1] = r.ex.getRequestHeaders().getFirst("version");
			return new byte[22];
		});
		// Marks external storage as mounted so that storage state does not block the update path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GroupListActivity a = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		// Waits for a dialog that is both showing and has its positive button, because another
		// dialog may be the latest one first.
		TestUtils.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.fario_dialog_positiveButton) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.update_available_force), ((TextView) d.findViewById(R.id.fario_dialog_message)).getText().toString());
		assertTrue(d.findViewById(R.id.fario_dialog_negativeButton) == null || !d.findViewById(R.id.fario_dialog_negativeButton).isShown());
		assertFalse(shadowOf(d).isCancelable());

		d.findViewById(R.id.fario_dialog_positiveButton).performClick();
		// Other services may be started first, so started services are drained until the
		// UpdateService one turns up.
		Intent start;
		do
			start = shadowOf(a).getNextStartedService();
		while (!start.getComponent().getClassName().equals(UpdateService.class.getName()));
		// Robolectric does not run started services, so the captured intent is handed to a service
		// built by hand.
		UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
		Intent[] installer = new Intent[1];
		// The assignment inside the condition keeps the intent that ends the wait.
		TestUtils.waitFor(() -> (installer[0] = shadowOf(service).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		// A 22-byte file proves the whole response body was written before the installer was
		// started.
		assertEquals(22, new File(installer[0].getData().getPath()).length());
		// Downloaded into the app's own files, where no other app can replace it before the install.
		assertEquals(service.getFilesDir(), new File(installer[0].getData().getPath()).getParentFile());
		// The download request carries the app token and the client's current version, not the
		// server's newer one.
		assertEquals(MyApp.APP_TOKEN, headers[0]);
		assertEquals(String.valueOf(ClientInfo.getInstance().getVersion()), headers[1]);
	}
}
