/*
 * Drives the people screens against a Backend, with Ann signed in by setUp: recommendations, user
 * search, phone contacts, nearby users, a user's activity page, relation lists, profile editing,
 * participant picking and invite sharing. Data goes straight into backend.store through user,
 * follow and act. Screens are built with start and read through data, rows and name, which look
 * past header and footer wrappers to the data adapter. Replies come on other threads, so checks
 * poll with waitFor. scrollToEnd and stopAgain call the list's scroll listener as a user reaching
 * the bottom would, which is what asks for the next page. Some tests hold the store's lock while
 * acting on a screen to hold back the server's reply.
 */
package com.taobao.fario.user;

import static com.taobao.fario.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.group.AddParticipantActivity;
import com.taobao.fario.activity.group.InviteShareActivity;
import com.taobao.fario.activity.user.FindResultActivity;
import com.taobao.fario.activity.user.FriendMenuActivity;
import com.taobao.fario.activity.user.UserContactActivity;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.activity.user.UserNearbyActivity;
import com.taobao.fario.activity.user.UserProfileEditActivity;
import com.taobao.fario.activity.user.UserRelationActivity;
import com.taobao.fario.beans.Contact;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.group.ParticipantInfo;
import com.taobao.fario.beans.map.InviteInfo;
import com.taobao.fario.db.UserContactDaoImpl;
import com.taobao.fario.db.UserRelationDaoImpl;
import com.taobao.fario.location.LocationInfo;
import com.taobao.fario.persistent.ContactPersistent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.Store;

/** The people screens (issue 10) against the stand-in server, each job once, with the faults mended there. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	private Backend backend;
	private Store store;
	/**
	 * Id of the user setUp signs in; helpers and screens treat her as the viewer.
	 */
	private int ann;

	/** The phone's address book, as the contacts provider gives it. */
	public static class Book extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores its arguments and always returns the same two rows. Bob Phone's spaced number
		 * matches a user made with 13900000002; Dan's number matches nobody.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER });
			c.addRow(new Object[] { "Bob Phone", "139 0000 0002" });
			c.addRow(new Object[] { "Dan", "13700000009" });
			return c;
		}
		/**
		 * The write methods do nothing; the tests only read the address book.
		 */
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		// The DAOs are process-wide singletons; each test has a fresh app, so they are dropped.
		for (Field f : new Field[] { UserRelationDaoImpl.class.getDeclaredField("userRelationDao"), UserContactDaoImpl.class.getDeclaredField("userContactDao") }) {
			// setAccessible lets the test write the static fields, whatever their access.
			f.setAccessible(true);
			f.set(null, null);
		}
		backend = Backend.start(Backend.PORT);
		store = backend.store;
		// Every test starts with Ann signed in; her id is kept for the helpers.
		ann = TestUtils.login(backend, "13800000001", "Ann", "女").getId();
	}

	@After
	public void tearDown() {
		backend.stop();
		UserInfo.setCurrentUser(null);
		MyApp.locationInfo = null;
	}

	private int user(String nickname, String gender) {
		// The telephone comes from the user count. With only Ann in the store, the first call
		// gives 1390000 + 0002 = 13900000002, the number Book gives for Bob Phone.
		return store.addUser("1390000" + String.format("%04d", store.users.size() + 1), "pw", nickname, gender);
	}

	private void follow(int from, int to) {
		// A user's follow set is created on first use.
		store.follows.computeIfAbsent(from, k -> new HashSet<Integer>()).add(to);
	}

	/** An activity made through group_create, dated as created at time t. */
	private Map<String, Object> act(int creator, String subject, long t) throws Exception {
		// Created through /group_create, so the server fills in its own fields. The stored map is
		// then found by the id in the reply's result, and its creation time is overwritten so
		// tests control the order.
		Map<String, Object> a = store.activities.get((Integer) TestUtils.post("/group_create", "userId", creator, "activity",
				"{\"subject\":\"" + subject + "\",\"latitude\":30.0,\"longitude\":120.0}").get("result"));
		a.put("gmtCreated", t);
		return a;
	}

	private static <T extends Activity> T start(Class<T> c, Intent i) {
		// setClass points any bare Intent at the screen class, so callers pass only extras.
		return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	private static ListAdapter data(ListView l) {
		ListAdapter a = l.getAdapter();
		// Unwraps a HeaderViewListAdapter, so counts and items exclude headers and footers.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static int rows(ListView l) {
		// Gives -1 while the list has no adapter, so a wait for 0 rows cannot pass before the data
		// is set.
		return data(l) == null ? -1 : data(l).getCount();
	}

	private static String name(ListView l, int i) {
		// The row's text is whatever its item's toString gives.
		return String.valueOf(data(l).getItem(i));
	}

	/** Taps row i as the list would, with the row's view. */
	private static void tap(ListView l, int i) {
		// Builds a view for row i through the list's own adapter, so i may be the footer's
		// position; position and id are both i.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
	}

	/** Scrolls to the last row and stops there: the list reports its scroll to the screen's listener. */
	private static void scrollToEnd(ListView l) throws Exception {
		l.setSelection(l.getCount() - 1);
		// setSelection takes effect on layout, so the test waits until the last row is really
		// shown before stopping the scroll.
		waitFor(() -> l.getLastVisiblePosition() == l.getCount() - 1);
		stopAgain(l);
	}

	/** Stops once more where the list is, as a second fling that ends at the bottom does, with nothing run in between. */
	private static void stopAgain(ListView l) throws Exception {
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		// The screen's scroll listener is read from AbsListView by reflection, so it can be called
		// directly.
		AbsListView.OnScrollListener s = (AbsListView.OnScrollListener) f.get(l);
		s.onScroll(l, l.getFirstVisiblePosition(), l.getChildCount(), l.getCount());
		// onScroll reports the current positions first, then IDLE, as when a fling stops.
		s.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static <T extends View> T view(Activity a, int id) {
		return a.findViewById(id);
	}

	@Test
	public void friendMenuRecommendsAndFollowsFromTheRow() throws Exception {
		// Bob follows Ann, which puts him first among the recommendations; Cat is the second row.
		int bob = user("Bob", "女");
		user("Cat", "女");
		follow(bob, ann);
		FriendMenuActivity a = start(FriendMenuActivity.class, new Intent().putExtra("userId", ann));
		ListView list = view(a, R.id.recommend_list_view);
		waitFor(() -> rows(list) == 2);
		assertEquals("Bob", name(list, 0));
		// A fresh row view for Bob, whose label invites a follow.
		TextView label = list.getAdapter().getView(0, null, list).findViewById(R.id.relation_info_text_view);
		assertEquals(a.getString(R.string.follow), label.getText().toString());
		label.performClick();
		// 10 is the status a follow sets. The local relation checks below use the same 10.
		waitFor(() -> ((UserInfo) data(list).getItem(0)).getStatus() == 10);
		assertTrue(store.follows.get(ann).contains(bob));
		// The remark defaults to the followed user's nickname.
		assertEquals("Bob", store.remarks.get(ann).get(bob));
		assertEquals(10, UserRelationDaoImpl.getUserRelationDao(a).find(ann, bob).getStatus());
		assertEquals("女", UserRelationDaoImpl.getUserRelationDao(a).find(ann, bob).getGender());

		view(a, R.id.contact_layout).performClick();
		assertEquals(UserContactActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		view(a, R.id.nearby_layout).performClick();
		assertEquals(UserNearbyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		((EditText) view(a, R.id.edit_text)).setText("Bo");
		view(a, R.id.confirm_button).performClick();
		// The search box passes its text to the next screen as find_user_keyword.
		assertEquals("Bo", shadowOf(a).getNextStartedActivity().getStringExtra("find_user_keyword"));
	}

	@Test
	public void findResultPagesByTenAndIgnoresATapOnItsFooter() throws Exception {
		// Eleven users match "pal", and Zed does not, so the first page is full at 10.
		for (int i = 1; i <= 11; i++)
			user("Pal" + i, "男");
		user("Zed", "男");
		FindResultActivity a = start(FindResultActivity.class, new Intent().putExtra("find_user_keyword", "pal"));
		ListView list = view(a, R.id.user_info_list_view);
		waitFor(() -> rows(list) == 10);
		// 11 = 10 rows + the loading footer.
		assertEquals(11, list.getCount());
		tap(list, 10);
		// Row 10 is the footer; tapping it starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		tap(list, 0);
		assertEquals(UserGroupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		scrollToEnd(list);
		waitFor(() -> rows(list) == 11);
		scrollToEnd(list);
		// The second page brought a single row, which is short of a full page, so the footer is
		// removed and a further scroll asks for nothing.
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void findResultAsksForAPageOnceWhenStoppedAgainBeforeItShows() throws Exception {
		// 25 matches make pages of 10, 10 and 5.
		for (int i = 1; i <= 25; i++)
			user("Pal" + i, "男");
		FindResultActivity a = start(FindResultActivity.class, new Intent().putExtra("find_user_keyword", "pal"));
		ListView list = view(a, R.id.user_info_list_view);
		waitFor(() -> rows(list) == 10);
		// Counts the success broadcasts, one per page reply. The list is copied because replies
		// may be added while it is read.
		IntSupplier replies = () -> (int) new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
				.filter(i -> "com.taobao.fario.ACTION_FIND_FRIEND_SUCCEED".equals(i.getAction())).count();
		scrollToEnd(list);
		// The second page's reply is sent but not yet handed to the screen when the list stops there again.
		while (replies.getAsInt() < 2)
			Thread.sleep(20);
		// Stops again while page 2's reply is sent but not yet shown; this must not ask for page 2
		// a second time.
		stopAgain(list);
		waitFor(() -> rows(list) == 20);
		scrollToEnd(list);
		waitFor(() -> rows(list) == 25);
		// Three replies for three pages: the second stop sent no extra request.
		assertEquals(3, replies.getAsInt());
	}

	@Test
	public void contactsFollowOrInviteByTheirStatus() throws Exception {
		int bob = store.addUser("13900000002", "pw", "Bob", "男");
		// The address book is served by Book; synContact copies it into the local contacts table
		// for Ann.
		Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
		UserInfo me = UserInfo.getCurrentUser();
		new ContactPersistent(RuntimeEnvironment.getApplication(), me).synContact();
		waitFor(() -> UserContactDaoImpl.getUserContactDao(RuntimeEnvironment.getApplication()).contacts(ann).size() == 2);

		UserContactActivity a = start(UserContactActivity.class, new Intent().putExtra("userId", ann));
		ListView list = view(a, R.id.contact_list_view);
		waitFor(() -> rows(list) == 2);
		// Row order is not fixed, so b picks whichever row is Bob's.
		int b = name(list, 0).startsWith("Bob") ? 0 : 1;
		Contact bobRow = (Contact) data(list).getItem(b), danRow = (Contact) data(list).getItem(1 - b);
		assertEquals(1, bobRow.getStatus());
		// Status 1 marks a contact who is a user, and 2 one who is not.
		assertEquals(2, danRow.getStatus());
		tap(list, b);
		waitFor(() -> bobRow.getStatus() == 10);
		assertTrue(store.follows.get(ann).contains(bob));
		tap(list, 1 - b);
		// Tapping the non-user invites him: status 3, and the store marks that contact invited.
		waitFor(() -> danRow.getStatus() == 3);
		assertEquals(true, store.contacts.get(danRow.getId()).get("invited"));
		tap(list, b);
		// Once Bob is followed, tapping his row opens his page with his id.
		assertEquals(bob, shadowOf(a).getNextStartedActivity().getIntExtra("userId", 0));
		((EditText) view(a, R.id.search_edit_text)).setText("Da");
		// The search box filters the loaded rows as you type: "Da" keeps only Dan.
		waitFor(() -> rows(list) == 1);
	}

	@Test
	public void nearbyUsersByDistanceWithGenderAndKeyword() throws Exception {
		MyApp.locationInfo = new LocationInfo((Integer) null);
		// Latitude offsets in degrees north of the fix. Cat at 0.002 (about 220 m) is nearest and
		// shows 500米内; Bob at 0.009 is second, and Dan at 0.05 is farthest.
		String[][] people = { { "Bob", "男", "0.009" }, { "Cat", "女", "0.002" }, { "Dan", "男", "0.05" } };
		for (String[] p : people) {
			Map<String, Object> u = store.users.get(user(p[0], p[1]));
			u.put("latitude", MyApp.locationInfo.getLatitude() + Double.parseDouble(p[2]));
			u.put("longitude", MyApp.locationInfo.getLongitude());
		}
		UserNearbyActivity a = start(UserNearbyActivity.class, new Intent().putExtra("userId", ann));
		ListView list = view(a, R.id.user_nearby_list_view);
		waitFor(() -> rows(list) == 3);
		assertEquals("Cat", name(list, 0));
		assertEquals("Dan", name(list, 2));
		assertEquals("500米内", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.distance_text_view)).getText().toString());
		view(a, R.id.nearby_title_layout).performClick();
		// The popup's boy entry keeps only the male users, Bob and Dan, nearest first.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.boy_layout).performClick();
		waitFor(() -> rows(list) == 2 && name(list, 0).equals("Bob"));
		((EditText) view(a, R.id.edit_text)).setText("da");
		view(a, R.id.confirm_button).performClick();
		// A keyword then keeps Dan only; the keyword match ignores case.
		waitFor(() -> rows(list) == 1 && name(list, 0).equals("Dan"));
	}

	@Test
	public void nearbyFullPageAgainKeepsOneFooter() throws Exception {
		MyApp.locationInfo = new LocationInfo((Integer) null);
		// Eleven users on the fix fill the first page of 10, which leaves a loading footer.
		for (int i = 0; i < 11; i++) {
			Map<String, Object> u = store.users.get(user("Pal" + i, "男"));
			u.put("latitude", MyApp.locationInfo.getLatitude());
			u.put("longitude", MyApp.locationInfo.getLongitude());
		}
		UserNearbyActivity a = start(UserNearbyActivity.class, new Intent().putExtra("userId", ann));
		ListView list = view(a, R.id.user_nearby_list_view);
		waitFor(() -> rows(list) == 10);
		ListAdapter first = data(list);
		view(a, R.id.confirm_button).performClick();
		// A new adapter instance shows the search ran again; after that second full page there is
		// still one footer.
		waitFor(() -> data(list) != first);
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void userPageFeedPagesThenFollowAndUnfollowChangeBothRelationLists() throws Exception {
		int bob = user("Bob", "男"), cat = user("Cat", "女");
		long t = 1000000;
		for (int i = 0; i < 5; i++)
			act(bob, "<b>mine " + i + "</b>", t + i);
		// Cat's older activity names Bob as partner and liker. The feed shows 5 rows on the first
		// page and 7 after the second, then reports no more.
		Map<String, Object> cats = act(cat, "cat's", t - 10);
		((Map<Integer, Integer>) cats.get("partners")).put(bob, 1);
		((java.util.Set<Integer>) cats.get("likes")).add(bob);
		UserGroupActivity a = start(UserGroupActivity.class, new Intent().putExtra("userId", bob).putExtra("nickname", "Bob"));
		ListView list = view(a, R.id.user_group_list);
		waitFor(() -> rows(list) == 5);
		assertEquals("Bob的结伴", ((TextView) view(a, R.id.user_group_title)).getText().toString());
		assertEquals(1, list.getFooterViewsCount());
		scrollToEnd(list);
		waitFor(() -> rows(list) == 7);
		scrollToEnd(list);
		waitFor(() -> a.getString(R.string.no_more).equals(ShadowToast.getTextOfLatestToast()));

		View followBtn = view(a, R.id.follow_btn);
		assertEquals(View.VISIBLE, followBtn.getVisibility());
		followBtn.performClick();
		// The follow button hides once the follow succeeds.
		waitFor(() -> followBtn.getVisibility() == View.GONE);
		assertTrue(store.follows.get(ann).contains(bob));
		assertEquals("Bob", store.remarks.get(ann).get(bob));
		// The local relation table now lists one user under status 10 for Ann.
		assertEquals(1, UserRelationDaoImpl.getUserRelationDao(a).users(ann, 10).size());

		view(a, R.id.more_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ta_friends_layout).performClick();
		assertEquals(UserRelationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Unfollowing through the same menu shows the button again and clears both the store and
		// the local table.
		ShadowDialog.getLatestDialog().findViewById(R.id.unfollow_layout).performClick();
		waitFor(() -> followBtn.getVisibility() == View.VISIBLE);
		assertFalse(store.follows.get(ann).contains(bob));
		assertEquals(0, UserRelationDaoImpl.getUserRelationDao(a).users(ann, 10).size());
	}

	@Test
	public void userPageMoreMenuOpensProfileAndFriendsWithoutTheUsersInfo() throws Exception {
		// User 999 is not in the store. The menu's entries work from the intent's id and nickname
		// alone.
		UserGroupActivity a = start(UserGroupActivity.class, new Intent().putExtra("userId", 999).putExtra("nickname", "Gone"));
		view(a, R.id.more_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ta_profile_layout).performClick();
		assertEquals(999, shadowOf(a).getNextStartedActivity().getIntExtra("userId", 0));
		ShadowDialog.getLatestDialog().findViewById(R.id.ta_friends_layout).performClick();
		assertEquals("Gone", shadowOf(a).getNextStartedActivity().getStringExtra("nickname"));
	}

	@Test
	public void ownPageRefreshedToNothingEmptiesTheList() throws Exception {
		Map<String, Object> walk = act(ann, "walk", 1000);
		UserGroupActivity a;
		// The server answers once the page is shown, as its user reply is taken only while the page is resumed.
		synchronized (store) {
			a = start(UserGroupActivity.class, new Intent().putExtra("userId", ann).putExtra("nickname", "Ann"));
		}
		ListView list = view(a, R.id.user_group_list);
		waitFor(() -> rows(list) == 1);
		// The only activity is removed before the refresh, so the reply is empty and says there is
		// no more.
		store.activities.remove(walk.get("id"));
		view(a, R.id.refresh_btn).performClick();
		waitFor(() -> a.getString(R.string.no_more).equals(ShadowToast.getTextOfLatestToast()));
		// The row of the gone activity is not left on the screen.
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void relationListTabsFilterAndLetters() throws Exception {
		// Ann follows 王五, 阿三 and 陈六; 陈六 and 李四 follow her. Range 10 lists the three she follows in
		// pinyin initial order A, C, W; the followed tab lists 陈六 and 李四.
		int w = user("王五", "男"), s = user("阿三", "女"), c = user("陈六", "男"), l = user("李四", "女");
		follow(ann, w);
		follow(ann, s);
		follow(ann, c);
		follow(c, ann);
		follow(l, ann);
		UserRelationActivity a = start(UserRelationActivity.class, new Intent().putExtra("userId", ann).putExtra("nickname", "Ann").putExtra("relation_range", 10));
		ListView list = view(a, R.id.relation_list_view);
		waitFor(() -> rows(list) == 3);
		assertEquals("阿三 陈六 王五", name(list, 0) + " " + name(list, 1) + " " + name(list, 2));
		view(a, R.id.followed_button).performClick();
		waitFor(() -> rows(list) == 2 && name(list, 1).equals("李四"));
		a.onTouchingLetterChanged("L");
		// The current-letter view shows the touched letter, and the list moves to 李四, the row
		// under L.
		assertEquals("L", ((TextView) view(a, R.id.add_par_current_letter)).getText().toString());
		waitFor(() -> list.getSelectedItemPosition() == 1);
		((EditText) view(a, R.id.search_edit_text)).setText("李");
		// Search narrows the followed tab to its one match.
		waitFor(() -> rows(list) == 1);
	}

	@Test
	public void relationListShowsTheTabChosenWhileItsFetchWasOnTheWay() throws Exception {
		follow(ann, user("王五", "男"));
		follow(user("李四", "女"), ann);
		UserRelationActivity a;
		ListView list;
		// The server answers the daily fetch only after the tab has changed.
		synchronized (store) {
			a = start(UserRelationActivity.class, new Intent().putExtra("userId", ann).putExtra("nickname", "Ann").putExtra("relation_range", 10));
			list = view(a, R.id.relation_list_view);
			// The tab is switched while the store is locked, so the first fetch's reply can come
			// only afterwards.
			view(a, R.id.followed_button).performClick();
		}
		waitFor(() -> rows(list) > 0);
		// The list shows the followed tab chosen last, not the reply to the earlier fetch.
		assertEquals("李四", name(list, 0));
	}

	@Test
	public void profileShowsOthersAndSavesOwnWithHeadPhoto() throws Exception {
		int bob = user("Bob", "男");
		UserProfileEditActivity other = start(UserProfileEditActivity.class, new Intent().putExtra("userId", bob));
		waitFor(() -> "Bob的资料".equals(((TextView) view(other, R.id.user_profile_title)).getText().toString()));
		view(other, R.id.user_nickname_text_view).performClick();
		// On someone else's profile, tapping the nickname opens no editor.
		assertEquals(View.GONE, view(other, R.id.nickname_edit_text).getVisibility());

		// With external storage mounted, the photo flow goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserProfileEditActivity a = start(UserProfileEditActivity.class, new Intent().putExtra("userId", ann));
		waitFor(() -> "我的资料".equals(((TextView) view(a, R.id.user_profile_title)).getText().toString()));
		view(a, R.id.user_nickname_text_view).performClick();
		((EditText) view(a, R.id.nickname_edit_text).findViewById(R.id.value_edit_text)).setText("Anna");

		view(a, R.id.user_head_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.head_gallery_layout).performClick();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.jpg");
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The gallery pick returns a file URI. The screen then starts a crop, and after the crop
		// one more screen returns the edited photo path.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("editPhoto", photo.getPath()));

		view(a, R.id.save_image_view).performClick();
		// Saving uploads the photo and the new nickname, then finishes the screen.
		waitFor(a::isFinishing);
		Map<String, Object> u = store.users.get(ann);
		assertEquals("Anna", u.get("nickname"));
		String url = (String) u.get("headImgUrl");
		// The stored URL is backend.host() followed by a key of store.files, so the upload reached
		// the store.
		assertTrue(store.files.containsKey(url.substring(backend.host().length())));
		assertEquals(url, UserInfo.getCurrentUser().getHeadImgUrl());
		assertEquals("Anna", UserInfo.getCurrentUser().getNickname());
	}

	/** A gallery whose picture has no local file (kept in the cloud): its file path is null. */
	public static class CloudGallery extends Book {
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// The cursor uses the requested projection and has one null value, so the picture
			// resolves to no file path.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { null });
			return c;
		}
	}

	@Test
	public void galleryPictureWithoutAFileIsReportedAsNotGot() throws Exception {
		Robolectric.setupContentProvider(CloudGallery.class, "cloud.gallery");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserProfileEditActivity a = start(UserProfileEditActivity.class, new Intent().putExtra("userId", ann));
		waitFor(() -> "我的资料".equals(((TextView) view(a, R.id.user_profile_title)).getText().toString()));
		view(a, R.id.user_head_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.head_gallery_layout).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.gallery/1")));
		// A picked picture with no file gives the processing-failure toast.
		assertEquals(a.getString(R.string.photo_process_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownProfileThatFailedToLoadOpensNoBirthdayPicker() throws Exception {
		// Ann is removed from the store, so her profile fails to load and the birthday tap must
		// not open a picker.
		store.users.remove(ann);
		UserProfileEditActivity a = start(UserProfileEditActivity.class, new Intent().putExtra("userId", ann));
		view(a, R.id.user_birthday_text_view).performClick();
		assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
	}

	@Test
	public void addParticipantSearchPagesOnAndReturnsTheSelection() throws Exception {
		MyApp.locationInfo = new LocationInfo((Integer) null);
		// Ann follows twelve Pals and Zed, 13 follows in all; Zed also follows her and is placed
		// near the fix for the nearby tab.
		for (int i = 0; i < 12; i++)
			follow(ann, user("Pal" + i, "男"));
		int zed = user("Zed", "女");
		follow(ann, zed);
		follow(zed, ann);
		store.users.get(zed).put("latitude", 30.28);
		store.users.get(zed).put("longitude", 120.15);
		AddParticipantActivity a = start(AddParticipantActivity.class, new Intent().putExtra("selected_id", new ArrayList<ParticipantInfo>())
				.putExtra("selected_contact", new ArrayList<ParticipantInfo>()));
		ListView list = view(a, R.id.group_add_par_following_listview);
		// The following list shows a first page of 10 of 13.
		waitFor(() -> rows(list) == 10);
		EditText search = view(a, R.id.group_add_par_search_edit);
		search.setText("pal");
		view(a, R.id.group_add_par_selectall_btn).performClick();
		// Searching "pal" matches the twelve Pals; the first page again holds 10.
		waitFor(() -> rows(list) == 10 && name(list, 0).startsWith("Pal"));
		tap(list, 10);
		// The footer tap at row 10 selects nothing; row 0 is selected, and its name is kept for
		// the final check.
		tap(list, 0);
		String picked = name(list, 0);
		scrollToEnd(list);
		// The scroll brings the last two matches: 10 + 2 = 12.
		waitFor(() -> rows(list) == 12);

		search.setText("nobody");
		view(a, R.id.group_add_par_selectall_btn).performClick();
		waitFor(() -> "没找到关注好友呢".equals(ShadowToast.getTextOfLatestToast()));
		// A search with no match shows a toast and empties the list.
		assertEquals(0, rows(list));

		search.setText("");
		view(a, R.id.group_my_followers_btn).performClick();
		ListView followers = view(a, R.id.group_add_par_follower_listview);
		waitFor(() -> rows(followers) == 1 && name(followers, 0).equals("Zed"));
		view(a, R.id.group_come_across_btn).performClick();
		ListView nearby = view(a, R.id.group_add_par_comeacross_listview);
		// Zed is the only follower and the only nearby user; he is picked from the nearby list.
		waitFor(() -> rows(nearby) == 1 && name(nearby, 0).equals("Zed"));
		tap(nearby, 0);

		view(a, R.id.group_participants_view_model_btn).performClick();
		List<ParticipantInfo> selected = shadowOf(a).getResultIntent().getParcelableArrayListExtra("selected_id");
		assertEquals(2, selected.size());
		assertEquals(store.users.get(selected.get(0).getUserId()).get("nickname"), picked);
		// The selection is returned in tap order: the Pal from row 0 first, then Zed.
		assertEquals(zed, selected.get(1).getUserId());
	}

	@Test
	public void inviteShareFiltersPartnersAndPushesTheInvite() throws Exception {
		int bob = user("Bob", "男"), cat = user("Cat", "女");
		Map<String, Object> act = act(ann, "walk", 1000);
		((Map<Integer, Integer>) act.get("partners")).put(bob, 1);
		((Map<Integer, Integer>) act.get("partners")).put(cat, 1);
		InviteShareActivity a = start(InviteShareActivity.class, new Intent().putExtra("groupActId", (Integer) act.get("id"))
				.putExtra("invitedUsers", new ArrayList<InviteInfo>()));
		ListView list = view(a, R.id.par_list_view);
		waitFor(() -> rows(list) == 3);
		((EditText) view(a, R.id.group_invite_search_edit)).setText("Bo");
		// "Bo" filters the partner rows down to Bob alone.
		waitFor(() -> rows(list) == 1);
		tap(list, 0);
		view(a, R.id.confirm_button).performClick();
		List<InviteInfo> invited = shadowOf(a).getResultIntent().getParcelableArrayListExtra("invitedUsers");
		assertEquals(bob, invited.get(0).getUserId());
		waitFor(() -> store.pushes.containsKey(bob));
		// Only Bob was chosen, so only he gets the push, which starts with msgShareLocation and
		// the sender's nickname.
		assertEquals("msgShareLocationAnn" + a.getString(R.string.invite_share_location), store.pushes.get(bob).get(0));
		assertFalse(store.pushes.containsKey(cat));
	}

	@Test
	public void aFollowedRowRedrawnInItsViewNoLongerFollows() throws Exception {
		user("Bob", "男");
		FriendMenuActivity a = start(FriendMenuActivity.class, new Intent().putExtra("userId", ann));
		ListView list = view(a, R.id.recommend_list_view);
		waitFor(() -> rows(list) == 1);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.relation_info_text_view).performClick();
		waitFor(() -> ((UserInfo) data(list).getItem(0)).getStatus() == 10);
		// Redraws row 0 into the same recycled view. The label must switch to followed, and the
		// view must lose its click handling: performClick returns false when no listener is set.
		TextView label = list.getAdapter().getView(0, row, list).findViewById(R.id.relation_info_text_view);
		assertEquals(a.getString(R.string.followed), label.getText().toString());
		assertFalse(label.performClick());
	}

	@Test
	public void inviteShareOfAMissingActivityClosesItsLoadingDialog() throws Exception {
		InviteShareActivity a = start(InviteShareActivity.class, new Intent().putExtra("groupActId", 999)
				.putExtra("invitedUsers", new ArrayList<InviteInfo>()));
		waitFor(() -> a.getString(R.string.querying_timeout).equals(ShadowToast.getTextOfLatestToast()));
		// A missing activity gives the timeout toast, and the loading dialog is dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void addParticipantCheckboxTappedTwiceLeavesUserAndContactUnselected() throws Exception {
		follow(ann, user("Bob", "男"));
		Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
		new ContactPersistent(RuntimeEnvironment.getApplication(), UserInfo.getCurrentUser()).synContact();
		waitFor(() -> UserContactDaoImpl.getUserContactDao(RuntimeEnvironment.getApplication()).contacts(ann).size() == 2);
		AddParticipantActivity a = start(AddParticipantActivity.class, new Intent().putExtra("selected_id", new ArrayList<ParticipantInfo>())
				.putExtra("selected_contact", new ArrayList<ParticipantInfo>()));
		ListView following = view(a, R.id.group_add_par_following_listview);
		waitFor(() -> rows(following) == 1);
		View box = following.getAdapter().getView(0, null, following).findViewById(R.id.group_add_par_list_item_checkbox);
		box.performClick();
		// Two taps on the same box select and then unselect the user.
		box.performClick();
		view(a, R.id.group_contact_btn).performClick();
		ListView contacts = view(a, R.id.group_add_par_contact_listview);
		waitFor(() -> rows(contacts) == 2);
		View contactBox = contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.group_add_par_list_item_checkbox);
		contactBox.performClick();
		// The same holds for a contact, on the contacts list.
		contactBox.performClick();

		view(a, R.id.group_participants_view_model_btn).performClick();
		assertTrue(shadowOf(a).getResultIntent().getParcelableArrayListExtra("selected_id").isEmpty());
		assertTrue(shadowOf(a).getResultIntent().getParcelableArrayListExtra("selected_contact").isEmpty());
	}

	@Test
	public void addParticipantNearbyRowOfAUserOnMySpotShowsNoDistance() throws Exception {
		MyApp.locationInfo = new LocationInfo((Integer) null);
		// Offsets north of the fix: Zed is on it, and Yan at 0.02 degrees (about 2.2 km) shows
		// 1000米外.
		String[][] people = { { "Zed", "0" }, { "Yan", "0.02" } };
		for (String[] p : people) {
			Map<String, Object> u = store.users.get(user(p[0], "女"));
			u.put("latitude", MyApp.locationInfo.getLatitude() + Double.parseDouble(p[1]));
			u.put("longitude", MyApp.locationInfo.getLongitude());
		}
		AddParticipantActivity a = start(AddParticipantActivity.class, new Intent().putExtra("selected_id", new ArrayList<ParticipantInfo>())
				.putExtra("selected_contact", new ArrayList<ParticipantInfo>()));
		view(a, R.id.group_come_across_btn).performClick();
		ListView nearby = view(a, R.id.group_add_par_comeacross_listview);
		waitFor(() -> rows(nearby) == 2 && name(nearby, 0).equals("Zed"));
		View row = nearby.getAdapter().getView(1, null, nearby);
		TextView distance = row.findViewById(R.id.group_add_par_list_item_distance);
		assertEquals("1000米外", distance.getText().toString());
		// Drawing Zed into Yan's recycled row clears the distance text rather than leaving Yan's.
		nearby.getAdapter().getView(0, row, nearby);
		assertEquals("", distance.getText().toString());
	}
}
