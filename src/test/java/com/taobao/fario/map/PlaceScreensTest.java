package com.taobao.fario.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.RouteOverlay;
import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.group.SelectPlaceActivity;
import com.taobao.fario.activity.shop.ShopLocationlActivity;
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

/** Choosing a place from the map SDK stand-in's POI data (stubs/baidu-map/poi.txt), and the shop's map. */
@RunWith(RobolectricTestRunner.class)
public class PlaceScreensTest {
	List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		MapScreensTest.locate(30.2580, 120.1600);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : screens)
			c.pause().stop().destroy();
		MyApp.locationInfo = null;
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		screens.add(c);
		return c.get();
	}

	static SelectPlaceActivity opened(PlaceScreensTest t, String address) {
		return t.open(SelectPlaceActivity.class, new Intent().putExtra("address", address));
	}

	static List<String> rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.group_map_search_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((MKPoiInfo) list.getAdapter().getItem(i)).name);
		return names;
	}

	static List<String> pins(Activity a) {
		ViewGroup map = (ViewGroup) a.findViewById(R.id.group_map_view);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof PoiMarker)
				names.add(((PoiMarker) map.getChildAt(i)).getMkPoiInfo().name);
		return names;
	}

	static String pageText(Activity a) {
		return ((TextView) a.findViewById(R.id.group_map_current_display)).getText().toString();
	}

	@Test
	public void myPositionGivesTheAddressAndTheChosenPlaceComesBack() throws Exception {
		SelectPlaceActivity a = opened(this, null);
		ViewGroup map = (ViewGroup) a.findViewById(R.id.group_map_view);
		List<View> mine = new ArrayList<View>();
		TestUtils.waitFor(() -> {
			for (int i = 0; i < map.getChildCount(); i++)
				if (map.getChildAt(i) instanceof MyLocationMarker)
					mine.add(map.getChildAt(i));
			return !mine.isEmpty();
		});
		MapScreensTest.click(mine.get(0));
		TestUtils.waitFor(() -> rows(a).size() == 1);
		assertEquals("西湖区湖滨北路12号", ((TextView) a.findViewById(R.id.search_edittext)).getText().toString());
		assertEquals("[湖畔咖啡馆]", rows(a).toString());
		assertEquals("[湖畔咖啡馆]", pins(a).toString());

		ListView list = (ListView) a.findViewById(R.id.group_map_search_list);
		shadowOf(list).performItemClick(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.fario_dialog_positiveButton).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		PlaceInfo place = shadowOf(a).getResultIntent().getParcelableExtra("content");
		assertEquals("湖畔咖啡馆(西湖区湖滨北路12号)", place.getAddress());
		assertEquals(30.2581, place.getLati(), 1e-6);
		assertEquals(120.1602, place.getLongi(), 1e-6);
	}

	/** Later pages must not overwrite the list that the cached first page holds. */
	@Test
	public void pagingBackShowsTheFirstPagesPlacesAgain() throws Exception {
		SelectPlaceActivity a = opened(this, "区");
		TestUtils.waitFor(() -> rows(a).size() == 10);
		assertEquals("1–10 of 30", pageText(a));
		List<String> first = rows(a);
		assertEquals(first, pins(a));

		MapScreensTest.click(a.findViewById(R.id.group_map_next_btn));
		TestUtils.waitFor(() -> "11–20 of 30".equals(pageText(a)));
		assertEquals(pins(a), rows(a));
		assertTrue(!first.contains(rows(a).get(0)));

		MapScreensTest.click(a.findViewById(R.id.group_map_backspacing_btn));
		assertEquals("1–10 of 30", pageText(a));
		assertEquals(first, pins(a));
		assertEquals(first, rows(a));
	}

	@Test
	public void keywordWithoutMatchShowsNoPlaces() throws Exception {
		SelectPlaceActivity a = opened(this, "没有这种地方");
		TestUtils.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(a.getString(R.string.no_result_try_another_keyword), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.app_name), pageText(a));
		assertEquals(0, rows(a).size());
		assertEquals(0, pins(a).size());
	}

	@Test
	public void shopMapShowsThePinAndARouteFromTheUser() throws Exception {
		Intent start = new Intent().putExtra("latitude", 3026000).putExtra("longitude", 12016000)
				.putExtra("title", "湖畔咖啡馆").putExtra("address", "西湖区湖滨北路12号");
		MapScreensTest.locate(30.2741, 120.1551);
		ShopLocationlActivity a = open(ShopLocationlActivity.class, start);
		MapView map = (MapView) a.findViewById(R.id.mapview);
		TestUtils.waitFor(() -> map.getOverlays().get(map.getOverlays().size() - 1) instanceof MyLocationOverlay);
		assertEquals(30267050, map.getMapCenter().getLatitudeE6(), 1);
		assertEquals(120157550, map.getMapCenter().getLongitudeE6(), 1);

		Point p = map.getProjection().toPixels(new GeoPoint(30260000, 120160000), null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_bubbleTitle).getVisibility());
		assertEquals("湖畔咖啡馆", ((TextView) a.findViewById(R.id.map_bubbleTitle)).getText().toString());

		a.findViewById(R.id.shop_loaction_car).performClick();
		TestUtils.waitFor(() -> map.getOverlays().get(map.getOverlays().size() - 1) instanceof RouteOverlay);
		assertEquals(View.GONE, a.findViewById(R.id.shop_locat_progressbar).getVisibility());
	}
}
