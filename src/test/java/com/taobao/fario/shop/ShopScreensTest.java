/*
 * Exercises the shop detail, review list, picture gallery and map screens. Data comes from a
 * Backend started for each test, and the device location is fixed by a LocationInfo built from
 * null. Screens load on background threads, so checks poll with TestUtils.waitFor, and
 * waitWithClock also moves the main looper's clock forward for work posted with a delay.
 * Navigation is checked through the intents a screen starts; only the gallery test builds the next
 * screen from such an intent. tearDown clears the location, the Gallery selection property and the
 * backend.
 */
package com.taobao.fario.shop;

import static com.taobao.fario.TestUtils.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.shop.PlaceDetailActivity;
import com.taobao.fario.activity.shop.ShopEvaluteActivity;
import com.taobao.fario.activity.shop.ShopImageActivity;
import com.taobao.fario.activity.shop.ShopLocationlActivity;
import com.taobao.fario.location.LocationInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

/** The shop screens over shop 501 of stubs/server/shops.json (13 reviews, 3 pictures), seen from the default spot in Hangzhou. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopScreensTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(Backend.PORT);
		// The location the detail screen measures its distance from. It is static on MyApp, so
		// tearDown resets it to null.
		MyApp.locationInfo = new LocationInfo((Integer) null);
	}

	@After
	public void tearDown() {
		MyApp.locationInfo = null;
		// Clears the property that picturesShowInBothGalleriesInStep sets, so later tests use
		// Robolectric's default selection.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		backend.stop();
	}

	private static Intent shop(Class<? extends Activity> screen, String shopId) {
		// Every shop screen reads the shop id as the string extra "shopId".
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("shopId", shopId);
	}

	/** Runs the main looper with its clock moving, for work the screens post with a delay. */
	private static void waitWithClock(java.util.function.BooleanSupplier condition) throws InterruptedException {
		TestUtils.waitFor(() -> {
			// Each poll advances the paused main looper by 100 ms of its clock, so posted delayed
			// work runs before the condition is checked again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	private PlaceDetailActivity openDetail(String shopId) throws InterruptedException {
		PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, shop(PlaceDetailActivity.class, shopId)).setup().get();
		// The title stays empty until the shop reply has been shown, so a non-empty title means
		// every field is filled.
		TestUtils.waitFor(() -> !text(detail, R.id.shop_title).isEmpty());
		return detail;
	}

	@Test
	public void detailShowsShopAndLeadsToCallReviewsAndPictures() throws Exception {
		PlaceDetailActivity detail = openDetail("501");

		assertEquals("湖畔面馆", text(detail, R.id.shop_title));
		assertEquals("上城区湖滨路21号", text(detail, R.id.address));
		assertEquals("94%", text(detail, R.id.goodrate));
		assertEquals("￥45", text(detail, R.id.perPrice));
		// Measured from the location set in setUp to shop 501's coordinates.
		assertEquals("Distance: 1.8km", text(detail, R.id.distance));
		assertEquals("13 reviews", text(detail, R.id.comments));
		assertEquals("3 pictures", text(detail, R.id.pictures));

		detail.findViewById(R.id.telno).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The call intent is started only after the confirm dialog's positive button; idle runs
		// whatever that click posted.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0571-87011201", call.getDataString());

		detail.findViewById(R.id.comments).performClick();
		Intent reviews = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShopEvaluteActivity.class.getName(), reviews.getComponent().getClassName());
		// The reviews screen gets the same shop id as the detail screen.
		assertEquals("501", reviews.getStringExtra("shopId"));

		detail.findViewById(R.id.pictures).performClick();
		Intent pictures = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShopImageActivity.class.getName(), pictures.getComponent().getClassName());
		ArrayList<String> urls = pictures.getStringArrayListExtra("com.taobao.fario.activity.shop.imageurl");
		// Picture URLs are built from backend.host(), and the third one ends in _100x100.
		assertEquals(backend.host() + "/img/shop501_3_100x100.png", urls.get(2));
		assertEquals(3, urls.size());
		// The intent carries only the URL list and no other extras.
		assertEquals(1, pictures.getExtras().size());
	}

	@Test
	public void reviewsComeInPagesUntilNoMore() throws Exception {
		ShopEvaluteActivity reviews = Robolectric.buildActivity(ShopEvaluteActivity.class, shop(ShopEvaluteActivity.class, "501")).setup().get();
		ListView list = reviews.findViewById(R.id.shop_evaluate_list);
		TestUtils.waitFor(() -> list.getVisibility() == View.VISIBLE);
		// The list has a footer, so rows are counted on the wrapped adapter to leave the footer
		// out.
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals("13 reviews", text(reviews, R.id.title));
		// The first page shows 10 of the 13 reviews.
		assertEquals(10, rows.getCount());
		assertEquals("虾爆鳝面很地道", ((Map<?, ?>) rows.getItem(0)).get("evaluateContent"));

		// The load-more button sits in the list's footer.
		View more = list.findViewById(R.id.list_load_more_btn);
		more.performClick();
		// The second page brings the last 3 reviews: 10 + 3 = 13.
		TestUtils.waitFor(() -> rows.getCount() == 13);
		assertEquals("老味道", ((Map<?, ?>) rows.getItem(12)).get("evaluateContent"));

		more.performClick();
		// A third tap finds nothing more; a toast says so, and the count stays at 13.
		TestUtils.waitFor(() -> reviews.getString(R.string.no_more_evaluate).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(13, rows.getCount());
	}

	@Test
	public void reviewsLoadMoreFailureStopsItsProgressAndSaysSo() throws Exception {
		ShopEvaluteActivity reviews = Robolectric.buildActivity(ShopEvaluteActivity.class, shop(ShopEvaluteActivity.class, "501")).setup().get();
		ListView list = reviews.findViewById(R.id.shop_evaluate_list);
		TestUtils.waitFor(() -> list.getVisibility() == View.VISIBLE);
		// The server is stopped after the first page, so the load-more request fails.
		backend.stop();
		list.findViewById(R.id.list_load_more_btn).performClick();
		TestUtils.waitFor(() -> reviews.getString(R.string.querying_timeout).equals(ShadowToast.getTextOfLatestToast()));
		// The footer's progress indicator is hidden again after the failure.
		assertEquals(View.GONE, list.findViewById(R.id.list_load_more_progress).getVisibility());
	}

	@Test
	public void picturesShowInBothGalleriesInStep() throws Exception {
		// Robolectric's own Gallery selection calls the listener at once with no view; the platform's waits for layout.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		PlaceDetailActivity detail = openDetail("501");
		detail.findViewById(R.id.pictures).performClick();
		ShopImageActivity images = Robolectric.buildActivity(ShopImageActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		Gallery big = images.findViewById(R.id.groupBigImageGallery), small = images.findViewById(R.id.groupSmallImageGallery);
		assertEquals(3, big.getAdapter().getCount());
		assertEquals(3, small.getAdapter().getCount());
		// The title shows the selected position plus one over the count: position 0 of 3 gives
		// 1/3.
		assertEquals("1/3", text(images, R.id.title));

		// Taps the third thumbnail, position 2, which should give 3/3 and move the big gallery to
		// the same position.
		small.performItemClick(null, 2, 2);
		waitWithClock(() -> "3/3".equals(text(images, R.id.title)) && small.getSelectedItemPosition() == 2);
		assertEquals(2, big.getSelectedItemPosition());
		ImageView shown = (ImageView) big.getSelectedView();
		// Pictures load with a delay, so the clock is moved on until the big picture has its
		// 600-pixel-wide bitmap.
		waitWithClock(() -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 600);
		// The thumbnail is found inside the small gallery's selected row, and its bitmap should be
		// 100 pixels wide.
		ImageView thumb = small.getSelectedView().findViewById(R.id.group_image);
		waitWithClock(() -> thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 100);
	}

	@Test
	public void locationShowsPinAndRoutesFromUser() throws Exception {
		// The user's position as a fix. The map centre is then the midpoint of user and shop in
		// microdegrees: the shop's 3025980 (degrees x 1e5) becomes 30259800, so the latitude is
		// (30274100 + 30259800) / 2 = 30266950.
		TestUtils.locate(30.2741, 120.1551);
		// The shop's coordinates as speak_query_detail gives them, in degrees x 1e5.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopLocationlActivity.class)
				.putExtra("latitude", 3025980).putExtra("longitude", 12016350)
				.putExtra("title", "湖畔面馆").putExtra("address", "上城区湖滨路21号");
		ShopLocationlActivity screen = Robolectric.buildActivity(ShopLocationlActivity.class, intent).setup().get();
		MapView map = screen.findViewById(R.id.mapview);
		// The map gets its MyLocationOverlay once the user's fix is in, so the centre is checked
		// only after that.
		TestUtils.waitFor(() -> map.getOverlays().stream().anyMatch(o -> o instanceof MyLocationOverlay));
		GeoPoint center = map.getMapCenter();
		assertEquals((30274100 + 30259800) / 2, center.getLatitudeE6());
		assertEquals((120155100 + 120163500) / 2, center.getLongitudeE6());

		// The pin is drawn just above the shop's point, and a tap on it opens the bubble.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// A fixed 480 x 800 layout gives the projection and the drawing real pixel positions.
		map.layout(0, 0, 480, 800);
		Point pin = map.getProjection().toPixels(new GeoPoint(30259800, 120163500), null);
		Bitmap drawn = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(drawn));
		// The pixel 10 px above the shop's point differs from the pixel 10 px below it, which
		// shows the pin is drawn above the point.
		assertNotEquals(drawn.getPixel(pin.x, pin.y + 10), drawn.getPixel(pin.x, pin.y - 10));
		long t = SystemClock.uptimeMillis();
		// A down and up 50 ms apart, both 10 px above the point where the pin is drawn, count as a
		// tap on the pin.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x, pin.y - 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pin.x, pin.y - 10, 0));
		assertEquals("湖畔面馆", text(screen, R.id.map_bubbleTitle));
		assertEquals("上城区湖滨路21号", text(screen, R.id.map_bubbleText));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.map_bubbleTitle).getVisibility());

		screen.findViewById(R.id.shop_loaction_car).performClick();
		// Compares the exact class, so a subclass of RouteOverlay does not satisfy this wait.
		TestUtils.waitFor(() -> map.getOverlays().stream().anyMatch(o -> o.getClass() == RouteOverlay.class));
		screen.findViewById(R.id.shop_loaction_bus).performClick();
		TestUtils.waitFor(() -> map.getOverlays().stream().anyMatch(o -> o instanceof TransitOverlay));
		// After both route requests, the progress bar is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.shop_locat_progressbar).getVisibility());
	}

	@Test
	public void unknownShopShowsFailureAndShopWithoutPicturesSaysSo() throws Exception {
		PlaceDetailActivity unknown = Robolectric.buildActivity(PlaceDetailActivity.class, shop(PlaceDetailActivity.class, "999")).setup().get();
		// An unknown shop id ends in the server-timeout toast rather than an empty screen.
		TestUtils.waitFor(() -> unknown.getString(R.string.connect_to_server_timeout).equals(ShadowToast.getTextOfLatestToast()));
		unknown.findViewById(R.id.pictures).performClick();
		// A detail screen that failed to load starts nothing when its pictures entry is tapped.
		assertTrue(shadowOf(unknown).getNextStartedActivity() == null);

		ShopEvaluteActivity reviews = Robolectric.buildActivity(ShopEvaluteActivity.class, shop(ShopEvaluteActivity.class, "999")).setup().get();
		TestUtils.waitFor(() -> reviews.findViewById(R.id.shop_eva_errormsg).getVisibility() == View.VISIBLE);
		// For an unknown shop, the reviews screen shows its error message and hides the list.
		assertEquals(View.GONE, reviews.findViewById(R.id.shop_evaluate_list).getVisibility());

		PlaceDetailActivity detail = openDetail("503");
		detail.findViewById(R.id.pictures).performClick();
		// Shop 503 has no pictures, so the tap shows a toast and starts nothing.
		assertEquals("商家暂未上传图片呢~", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(detail).getNextStartedActivity() == null);
	}
}
