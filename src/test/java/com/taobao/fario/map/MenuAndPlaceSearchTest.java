/*
 * Checks two screens under Robolectric, each test with its own backend on Backend.PORT. The first
 * test opens and closes the main group list's side menu. The second runs the place picker's
 * keyword search twice: once before any device fix exists, and again after a GPS last-known
 * location is set and search is pressed. setUp and tearDown both null the static map manager, so
 * each activity builds its own. tearDown also stops the backend and clears the current user.
 */
package com.taobao.fario.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.mapapi.MKPoiInfo;
import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.activity.group.SelectPlaceActivity;
import com.taobao.fario.beans.UserInfo;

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

import server.Backend;

/** The side menu on the main screen, and the place search of the place picker (nearest to the device first). */
@RunWith(RobolectricTestRunner.class)
public class MenuAndPlaceSearchTest {
	/**
	 * Started in setUp and stopped in tearDown, so the next test's setUp can start another one on
	 * the same fixed port.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(Backend.PORT);
		// The shared map manager keeps the context of the screen that made it.
		MyApp.mBMapMan = null;
	}

	@After
	public void tearDown() {
		backend.stop();
		MyApp.mBMapMan = null;
		// Resets the static current user so nothing from this test carries into the next one.
		UserInfo.setCurrentUser(null);
	}

	@Test
	public void menuButtonOpensAndClosesSideMenu() {
		// setup() takes the activity through create, start and resume, and makes it visible, so
		// the button and the sliding menu can be clicked and checked.
		GroupListActivity a = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		assertFalse(a.getSlidingMenu().isMenuShowing());
		a.findViewById(R.id.user_nav_button).performClick();
		assertTrue(a.getSlidingMenu().isMenuShowing());
		// Checks the menu's content as well as its flag: the friend navigation row must actually
		// be shown once the menu is open.
		assertTrue(a.getSlidingMenu().findViewById(R.id.user_friend_nav_layout).isShown());
		a.findViewById(R.id.user_nav_button).performClick();
		assertFalse(a.getSlidingMenu().isMenuShowing());
	}

	/** Without a fix the places come in the data file's order; with one, nearest first. */
	@Test
	public void placeSearchListsKeywordMatchesNearestFirst() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The city is saved before the screen is built because the list fills without any click,
		// so the first search must already run during setup.
		app.getSharedPreferences("lastLocation", Context.MODE_PRIVATE).edit().putString("city", "杭州市").commit();
		SelectPlaceActivity a = Robolectric.buildActivity(SelectPlaceActivity.class,
				new Intent().putExtra("address", "咖啡")).setup().get();
		// waitFor polls until the names match. At this point there is no last-known location, so
		// the expected order is the data order.
		TestUtils.waitFor(() -> places(a).equals(Arrays.asList("湖畔咖啡馆", "晨光咖啡", "半山咖啡屋")));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.31);
		fix.setLongitude(120.149);
		fix.setTime(System.currentTimeMillis());
		// Gives the shadow LocationManager a GPS fix at 30.31, 120.149 stamped now. Pressing
		// search below reruns the query with this fix available.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		a.findViewById(R.id.search_btn).performClick();
		// The same three names must come back in a different order, now sorted by distance from
		// the fix.
		TestUtils.waitFor(() -> places(a).equals(Arrays.asList("晨光咖啡", "半山咖啡屋", "湖畔咖啡馆")));
	}

	/**
	 * Returns the MKPoiInfo names in adapter order. While the adapter is still null it returns an
	 * empty list, so waitFor keeps polling instead of failing on a null.
	 */
	private static List<String> places(SelectPlaceActivity a) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = ((ListView) a.findViewById(R.id.group_map_search_list)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add(((MKPoiInfo) adapter.getItem(i)).name);
		return names;
	}
}
