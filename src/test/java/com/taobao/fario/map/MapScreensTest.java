/*
 * Runs the app's map screens (nearby activities, random city, location share) against a local
 * Backend with the device placed at LAT and LNG. Tests seed activities through group_create and
 * open screens with open, which records each controller so tearDown can pause, stop and destroy
 * it. Results are read back from the MapMarker children of the map view and from the pop-up pager,
 * with polling, because markers arrive asynchronously. Coordinates are compared as the map's
 * microdegree integers, degrees times one million, with a tolerance of 1.
 */
package com.taobao.fario.map;

import static com.taobao.fario.TestUtils.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.group.GroupDetailActivity;
import com.taobao.fario.activity.group.InviteShareActivity;
import com.taobao.fario.activity.group.LocationShareActivity;
import com.taobao.fario.activity.group.NearbyActActivity;
import com.taobao.fario.activity.group.RandomActMapActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.activity.user.UserRelationActivity;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.map.InviteInfo;
import com.taobao.fario.view.map.MapMarker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import server.Backend;

/** The map screens on a device located in Hangzhou, against the stand-in server's map endpoints. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
	/**
	 * The device position set in setUp, so offsets such as LAT + 0.001 give predictable marker
	 * positions.
	 */
	static final double LAT = 30.2741, LNG = 120.1551;
	Backend backend;
	int owner;
	/**
	 * Every screen opened through open is kept here so tearDown can take each one through pause,
	 * stop and destroy.
	 */
	List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(Backend.PORT);
		owner = backend.store.addUser("13900000001", "secret", "Ann", "女");
		// Sets the position the map screens centre on and query around.
		TestUtils.locate(LAT, LNG);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : screens)
			c.pause().stop().destroy();
		backend.stop();
		UserInfo.setCurrentUser(null);
		MyApp.locationInfo = null;
	}

	/** Creates an activity through group_create, as the create screen does. */
	static int act(int userId, String subject, double lat, double lng, int level) throws IOException {
		// The response's result field is the new activity's id, which tests compare with the
		// groupActId the detail screen receives.
		return (Integer) TestUtils.post("/group_create", "userId", userId, "activity", "{\"subject\":\"" + subject + "\",\"place\":\"" + subject
				+ "馆\",\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"visibleLevel\":" + level + ",\"startDate\":" + System.currentTimeMillis() + "}").get("result");
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		// setup runs create, start and resume, so the returned screen is already loading.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		screens.add(c);
		return c.get();
	}

	/**
	 * Markers are children of the map view itself; any other child, such as an overlay view, is
	 * left out.
	 */
	static List<MapMarker> markers(Activity a) {
		ViewGroup map = (ViewGroup) a.findViewById(R.id.group_map_view);
		List<MapMarker> list = new ArrayList<MapMarker>();
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof MapMarker)
				list.add((MapMarker) map.getChildAt(i));
		return list;
	}

	/** Clicks after the app's double-click guard (500 ms) has passed. */
	static void click(View v) throws InterruptedException {
		// 510 ms is just over the 500 ms window, so the click is not swallowed as a repeat.
		Thread.sleep(510);
		v.performClick();
	}

	@Test
	public void nearbyMapShowsActsPerPlaceAndCardOpensDetailBehindLogin() throws Exception {
		// The first two share one point and should merge into one marker, the third is 0.002°
		// away, and the fourth is far outside the searched area.
		int tea = act(owner, "品茶", LAT + 0.001, LNG + 0.001, 0);
		act(owner, "读书会", LAT + 0.001, LNG + 0.001, 0);
		act(owner, "跑步", LAT - 0.002, LNG - 0.002, 0);
		act(owner, "外滩散步", 31.2304, 121.4737, 0);
		NearbyActActivity a = open(NearbyActActivity.class, new Intent());
		// Three nearby activities at two places give two markers; the distant one is not shown.
		TestUtils.waitFor(() -> markers(a).size() == 2);

		assertEquals("All 3 shown", text(a, R.id.group_map_current_display));
		MapMarker both = markers(a).get(0);
		assertEquals("2", ((TextView) both.findViewById(R.id.group_act_count)).getText().toString());
		// Latitude 30.2741 + 0.001 = 30.2751 degrees, which is 30275100 in microdegrees.
		assertEquals(30275100, both.getMapLp().point.getLatitudeE6(), 1);
		// Tapping a merged marker opens a pager with one card per activity at that place.
		both.performClick();
		ViewPager pager = (ViewPager) a.findViewById(R.id.map_pop_viewpager);
		TestUtils.waitFor(() -> pager.getChildCount() > 0);
		assertEquals(View.VISIBLE, ((View) pager.getParent()).getVisibility());
		assertEquals(2, pager.getAdapter().getCount());
		// The indicator reads current page over total, here 1 of 2.
		assertEquals("1/2", text(a, R.id.map_pop_indicator));
		View card = pager.getChildAt(0);
		assertEquals("品茶", ((TextView) card.findViewById(R.id.group_nearby_act_pop_title)).getText().toString());

		// As a guest, opening the detail first requires login, requested for a result with code
		// 8888.
		card.performClick();
		ShadowActivity shadow = shadowOf(a);
		ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
		assertEquals(LoginOrRegisterActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(8888, login.requestCode);
		TestUtils.login(backend, "13900000002", "Bob", "男");
		// After a successful login the screen continues to the detail of the card that was tapped.
		shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
		Intent detail = shadow.getNextStartedActivity();
		assertEquals(GroupDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(tea, detail.getIntExtra("groupActId", -1));
	}

	@Test
	public void nearbyMapPagesByTenAndQueriesAgainAfterLongPan() throws Exception {
		for (int i = 0; i < 12; i++)
			act(owner, "活动" + i, LAT + 0.0002 * i, LNG, 0);
		act(owner, "东边的活动", LAT, LNG + 0.012, 0);
		NearbyActActivity a = open(NearbyActActivity.class, new Intent());
		TestUtils.waitFor(() -> markers(a).size() == 10);
		assertEquals("1–10 of 12", text(a, R.id.group_map_current_display));

		// The 500 ms click guard applies to paging, so click is used instead of performClick.
		click(a.findViewById(R.id.group_map_next_btn));
		TestUtils.waitFor(() -> markers(a).size() == 2);
		assertEquals("11–12 of 12", text(a, R.id.group_map_current_display));
		click(a.findViewById(R.id.group_map_backspacing_btn));
		// Going back is asserted right after the click, without waiting.
		assertEquals(10, markers(a).size());

		// drag the map a screen width to the left: the centre moves east onto the other activity
		MapView map = (MapView) a.findViewById(R.id.group_map_view);
		long t = SystemClock.uptimeMillis();
		// Down at x 310, moves in 20-pixel steps to 10, and up: a 300-pixel drag to the left,
		// which shifts the centre east.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 310, 5, 0));
		for (int x = 290; x >= 10; x -= 20)
			map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 5, 0));
		// The new query around the moved centre returns only the east activity.
		TestUtils.waitFor(() -> markers(a).size() == 1);
		assertEquals("All 1 shown", text(a, R.id.group_map_current_display));
		// 120.1551 + 0.012 = 120.1671 degrees, which is 120167100 in microdegrees.
		assertEquals(120167100, markers(a).get(0).getMapLp().point.getLongitudeE6(), 1);
	}

	/** Both screens answer the same broadcasts; the one in the background must keep its own. */
	@Test
	public void driftShowsActsOfARandomCityAndNearbyScreenKeepsItsOwn() throws Exception {
		// Both activities share one point far from the device, so the random-city screen should
		// show one marker counting 2.
		act(owner, "外滩散步", 31.2304, 121.4737, 0);
		act(owner, "外滩拍照", 31.2304, 121.4737, 0);
		ActivityController<NearbyActActivity> nearby = Robolectric.buildActivity(NearbyActActivity.class).setup();
		screens.add(nearby);
		// The nearby screen finishes its own empty load before it is paused and sent to the
		// background.
		TestUtils.waitFor(() -> "All 0 shown".equals(text(nearby.get(), R.id.group_map_current_display)));
		nearby.pause();

		RandomActMapActivity a = open(RandomActMapActivity.class, new Intent());
		TestUtils.waitFor(() -> markers(a).size() == 1);
		// The view with id 100 holds the chosen city's name.
		assertEquals("上海", ((TextView) a.findViewById(100)).getText().toString());
		assertEquals("2", ((TextView) markers(a).get(0).findViewById(R.id.group_act_count)).getText().toString());
		GeoPoint centre = ((MapView) a.findViewById(R.id.group_map_view)).getMapCenter();
		// The map is centred on the seeded point: 31.2304 and 121.4737 degrees in microdegrees.
		assertEquals(31230400, centre.getLatitudeE6(), 1);
		assertEquals(121473700, centre.getLongitudeE6(), 1);
		// The paused screen still shows nothing, so the random screen's results did not reach it.
		assertEquals(0, markers(nearby.get()).size());
		assertEquals("All 0 shown", text(nearby.get(), R.id.group_map_current_display));
		// Resumed so that tearDown's pause, stop and destroy sequence starts from a resumed
		// screen.
		nearby.resume();
	}

	/** Without a current user the map logs in again with the stored number; the side menu opens on the map. */
	@Test
	public void silentReLoginSendsUserAndSideMenuOpens() throws Exception {
		UserInfo me = TestUtils.login(backend, "13900000003", "Cat", "女");
		// Clears the current user while TestUtils.login's stored data stays, which is the state
		// the screen must log in from again.
		UserInfo.setCurrentUser(null);
		// Visibility level 1 instead of the 0 used elsewhere; the marker is expected once the user
		// is logged in again.
		act(me.getId(), "私人聚会", LAT + 0.001, LNG, 1);
		NearbyActActivity a = open(NearbyActActivity.class, new Intent());
		TestUtils.waitFor(() -> markers(a).size() == 1);
		// The screen restored the current user with the same id.
		assertEquals(me.getId(), UserInfo.getCurrentUser().getId());

		a.findViewById(R.id.user_nav_button).performClick();
		assertTrue(a.getSlidingMenu().isMenuShowing());
		a.getSlidingMenu().findViewById(R.id.user_friend_nav_layout).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserRelationActivity.class.getName(), next.getComponent().getClassName());
		// The friends screen opens for the logged-in user, using the id restored by the silent
		// login.
		assertEquals(me.getId().intValue(), next.getIntExtra("userId", -1));
	}

	@Test
	public void locationShareShowsMyPlaceAndInvitesForTheAct() throws Exception {
		// 42 is only an id to trace through to the invite request.
		Intent start = new Intent().putExtra("groupActId", 42);
		LocationShareActivity a = open(LocationShareActivity.class, start);
		MapView map = (MapView) a.findViewById(R.id.group_map_view);
		// The map is centred on the device: 30.2741 degrees is 30274100 in microdegrees.
		assertEquals(30274100, map.getMapCenter().getLatitudeE6(), 1);
		// The first overlay is the device-location overlay; the test casts it as
		// MyLocationOverlay.
		MyLocationOverlay me = (MyLocationOverlay) map.getOverlays().get(0);
		TestUtils.waitFor(() -> me.getMyLocation() != null);
		assertEquals(120155100, me.getMyLocation().getLongitudeE6(), 1);
		// The layout with the paging and filter menu is hidden on this screen.
		assertEquals(View.GONE, a.findViewById(R.id.group_map_menu_layout).getVisibility());

		a.findViewById(R.id.share_location_add_btn).performClick();
		ShadowActivity.IntentForResult invite = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(InviteShareActivity.class.getName(), invite.intent.getComponent().getClassName());
		// The invite screen is started for a result with code 8897 and receives the activity id
		// and the current invitee list, empty at first.
		assertEquals(8897, invite.requestCode);
		assertEquals(42, invite.intent.getIntExtra("groupActId", -1));
		assertTrue(invite.intent.getParcelableArrayListExtra("invitedUsers").isEmpty());

		ArrayList<InviteInfo> chosen = new ArrayList<InviteInfo>();
		InviteInfo bob = new InviteInfo();
		bob.setUserId(7);
		chosen.add(bob);
		// Returning a chosen list stores it in the screen, so the next invite request carries it
		// back.
		shadowOf(a).receiveResult(invite.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("invitedUsers", chosen));
		a.findViewById(R.id.share_location_add_btn).performClick();
		ArrayList<InviteInfo> again = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableArrayListExtra("invitedUsers");
		assertEquals(7, again.get(0).getUserId());
	}
}
