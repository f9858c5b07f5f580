/*
 * Tests the place picker on the device's own position, on paged keyword results and on a keyword
 * with no match. setUp places the device at 30.2580, 120.1600 through TestUtils.locate, and
 * tearDown clears MyApp.locationInfo. Every screen is opened through open, which records its
 * controller so tearDown can take each screen through pause, stop and destroy. The helpers rows,
 * pins and pageText read the result list, the PoiMarker children of the map view and the page
 * label. Tests compare rows against pins to check that the list and the map show the same places.
 */
package com.taobao.fario.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.mapapi.MKPoiInfo;
import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.group.SelectPlaceActivity;
import com.taobao.fario.beans.group.PlaceInfo;
import com.taobao.fario.view.map.MyLocationMarker;
import com.taobao.fario.view.map.PoiMarker;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Choosing a place from the map SDK stand-in's POI data (stubs/baidu-map/poi.txt). */
@RunWith(RobolectricTestRunner.class)
public class PlaceScreensTest {
	/**
	 * Holds the controllers of the screens opened in the current test. JUnit makes a new instance
	 * for each test, so the list starts empty every time.
	 */
	List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		TestUtils.locate(30.2580, 120.1600);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : screens)
			c.pause().stop().destroy();
		MyApp.locationInfo = null;
	}

	/**
	 * The address extra is the keyword the screen searches for; the first test passes null to open
	 * the screen with no keyword.
	 */
	SelectPlaceActivity open(String address) {
		ActivityController<SelectPlaceActivity> c = Robolectric.buildActivity(SelectPlaceActivity.class,
				new Intent().putExtra("address", address)).setup();
		screens.add(c);
		return c.get();
	}

	static List<String> rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.group_map_search_list);
		List<String> names = new ArrayList<String>();
		// Reads the adapter again on every pass and returns an empty list while it is null, so
		// callers can poll this safely.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((MKPoiInfo) list.getAdapter().getItem(i)).name);
		return names;
	}

	static List<String> pins(Activity a) {
		ViewGroup map = (ViewGroup) a.findViewById(R.id.group_map_view);
		List<String> names = new ArrayList<String>();
		// Only PoiMarker children are counted, so the MyLocationMarker and any other map children
		// are skipped.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof PoiMarker)
				names.add(((PoiMarker) map.getChildAt(i)).getMkPoiInfo().name);
		return names;
	}

	static String pageText(Activity a) {
		return TestUtils.text(a, R.id.group_map_current_display);
	}

	@Test
	public void myPositionGivesTheAddressAndTheChosenPlaceComesBack() throws Exception {
		SelectPlaceActivity a = open(null);
		ViewGroup map = (ViewGroup) a.findViewById(R.id.group_map_view);
		List<View> mine = new ArrayList<View>();
		// Polls until the map shows at least one MyLocationMarker. Only the first marker collected
		// in mine is used afterwards.
		TestUtils.waitFor(() -> {
			for (int i = 0; i < map.getChildCount(); i++)
				if (map.getChildAt(i) instanceof MyLocationMarker)
					mine.add(map.getChildAt(i));
			return !mine.isEmpty();
		});
		// Clicking the device's own marker should put its street address into the search box and
		// leave exactly one place, both in the list and on the map.
		MapScreensTest.click(mine.get(0));
		TestUtils.waitFor(() -> rows(a).size() == 1);
		assertEquals("西湖区湖滨北路12号", TestUtils.text(a, R.id.search_edittext));
		assertEquals("[湖畔咖啡馆]", rows(a).toString());
		assertEquals("[湖畔咖啡馆]", pins(a).toString());

		ListView list = (ListView) a.findViewById(R.id.group_map_search_list);
		// Picking the row opens a confirm dialog. Its positive button finishes the screen with
		// RESULT_OK and a PlaceInfo under the extra "content".
		shadowOf(list).performItemClick(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.fario_dialog_positiveButton).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		PlaceInfo place = shadowOf(a).getResultIntent().getParcelableExtra("content");
		// The returned address is the place name followed by its street address in parentheses.
		// The coordinates are compared to within 1e-6.
		assertEquals("湖畔咖啡馆(西湖区湖滨北路12号)", place.getAddress());
		assertEquals(30.2581, place.getLati(), 1e-6);
		assertEquals(120.1602, place.getLongi(), 1e-6);
	}

	/** Later pages must not overwrite the list that the cached first page holds. */
	@Test
	public void pagingBackShowsTheFirstPagesPlacesAgain() throws Exception {
		SelectPlaceActivity a = open("区");
		// This keyword matches 30 places shown ten per page, so the first page reads "1–10 of 30"
		// and holds ten rows.
		TestUtils.waitFor(() -> rows(a).size() == 10);
		assertEquals("1–10 of 30", pageText(a));
		List<String> first = rows(a);
		assertEquals(first, pins(a));

		MapScreensTest.click(a.findViewById(R.id.group_map_next_btn));
		TestUtils.waitFor(() -> "11–20 of 30".equals(pageText(a)));
		assertEquals(pins(a), rows(a));
		// Only the first row of page two is checked against page one, which is enough to show the
		// list actually changed.
		assertTrue(!first.contains(rows(a).get(0)));

		MapScreensTest.click(a.findViewById(R.id.group_map_backspacing_btn));
		// These asserts run straight after the back click with no wait, so the first page must be
		// restored synchronously rather than fetched again.
		assertEquals("1–10 of 30", pageText(a));
		assertEquals(first, pins(a));
		assertEquals(first, rows(a));
	}

	@Test
	public void keywordWithoutMatchShowsNoPlaces() throws Exception {
		SelectPlaceActivity a = open("没有这种地方");
		// With no match, the screen shows a toast. The page label falls back to the app name, and
		// both the list and the map stay empty.
		TestUtils.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(a.getString(R.string.no_result_try_another_keyword), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.app_name), pageText(a));
		assertEquals(0, rows(a).size());
		assertEquals(0, pins(a).size());
	}
}
