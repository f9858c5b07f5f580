/*
 * Drives GroupDetailActivity and the screens it opens (item editor, photo gallery and its menu,
 * partner list) under Robolectric against a local Backend server. setUp adds Ann to the store,
 * logs Bob in as the viewer and has Ann create one activity, whose stored map act() returns so
 * tests can change it between loads. The activity's fields live in row 0 of the comment adapter,
 * so find and text reach into that row and commentRow skips it. answer plays each started screen
 * by taking its intent and sending a result back, and waitFor covers the asynchronous server
 * calls.
 */
package com.taobao.fario.group;

import static com.taobao.fario.TestUtils.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.common.ImageEditActivity;
import com.taobao.fario.activity.common.SelectPicPopupWindow;
import com.taobao.fario.activity.group.AddParticipantActivity;
import com.taobao.fario.activity.group.GroupCreateEditActivity;
import com.taobao.fario.activity.group.GroupDetailActivity;
import com.taobao.fario.activity.group.GroupDetailItemEditActivity;
import com.taobao.fario.activity.group.GroupImageGalleryActivity;
import com.taobao.fario.activity.group.GroupPartnerActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.adapter.GroupDetailAdapter;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.group.ParticipantInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/** One activity's screen and its parts (detail, like, join, comments, invite, photos, share, editor, partners) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class GroupDetailActivityTest {
	private Backend backend;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Ann is only added to the store, never logged in, so she appears as creator and commenter but
	 * not as viewer.
	 */
	private int ann;
	/**
	 * The logged-in user in most tests.
	 */
	private UserInfo bob;
	/**
	 * Id of Ann's activity; creatorEdits replaces it with one made by Cat.
	 */
	private int actId;

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(Backend.PORT);
		ann = backend.store.addUser("13800000001", "secret", "Ann", "女");
		bob = TestUtils.login(backend, "13800000002", "Bob", "男");
		actId = create(ann);
	}

	@After
	public void tearDown() {
		backend.stop();
		UserInfo.setCurrentUser(null);
	}

	private int create(int creator) throws Exception {
		// startDate is now, visibleLevel 0 and the partner list empty; the reply carries the new
		// id as an Integer.
		String act = "{\"subject\":\"Hike\",\"detail\":\"Up the hill\",\"place\":\"West Lake\",\"contactTel\":\"13800000001\",\"startDate\":"
				+ System.currentTimeMillis() + ",\"visibleLevel\":0,\"latitude\":30.25,\"longitude\":120.15,\"partner\":[]}";
		return (Integer) post("/group_create", "userId", creator, "activity", act).get("result");
	}

	private Map<String, Object> act() {
		// Tests edit this map in place to change what later loads and refreshes return.
		return backend.store.activities.get(actId);
	}

	private GroupDetailActivity open() throws Exception {
		GroupDetailActivity a = Robolectric.buildActivity(GroupDetailActivity.class,
				new Intent(app, GroupDetailActivity.class).putExtra("groupActId", actId)).setup().get();
		// Loading is asynchronous; the subject appearing marks the first load as done.
		TestUtils.waitFor(() -> "Hike".equals(text(a, R.id.subject)));
		return a;
	}

	/** A view of the screen or of its first list row, which holds the activity's fields. */
	private static <T extends View> T find(Activity a, int id) {
		ListView list = a.findViewById(R.id.main_content_list_layout);
		T v = a.findViewById(id);
		// Falls back to row 0 of the comment adapter when the id is not in the activity's own
		// views; each fallback builds a new row view, so nothing set on it persists.
		return v != null || list == null || list.getAdapter() == null ? v : comments(a).getView(0, null, list).findViewById(id);
	}

	private static String text(Activity a, int id) {
		TextView v = find(a, id);
		return v == null ? null : v.getText().toString();
	}

	private static GroupDetailAdapter comments(Activity a) {
		// The list wraps its adapter for header and footer views, so the GroupDetailAdapter is
		// unwrapped.
		return (GroupDetailAdapter) ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.main_content_list_layout)).getAdapter()).getWrappedAdapter();
	}

	private static String commentRow(Activity a, int i) {
		// Adapter position 0 is the activity's detail row, so comment i sits at i + 1.
		View row = comments(a).getView(i + 1, null, null);
		return ((TextView) row.findViewById(R.id.comment_content)).getText().toString();
	}

	/** Answers the screen's last request for a result, as the started screen would. */
	private static Intent answer(Activity a, int result, Intent data) {
		// Removes the intent from the started queue, unlike peek, so the following call sees the
		// next one.
		Intent request = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(request, result, data);
		return request;
	}

	private static Intent editorResult(String content, boolean isPublic) {
		// The extras the comment editor returns: the text and whether the comment is public.
		return new Intent().putExtra("content", content).putExtra("isCommentPublic", isPublic);
	}

	@Test
	public void detailShowsActivityAndPullDownShowsNewComments() throws Exception {
		// Posted before opening, so the first load holds one comment.
		post("/group_add_comment", "userId", ann, "activityId", actId, "content", "Bring water", "isPublic", true);
		GroupDetailActivity a = open();
		assertEquals("0", text(a, R.id.group_positive_count));
		assertTrue(text(a, R.id.address).contains("West Lake"));
		assertTrue(text(a, R.id.phone_text).contains("13800000001"));
		// Only the creator is listed as a partner at first.
		assertEquals(1, ((ViewGroup) find(a, R.id.partner_container_layout)).getChildCount());
		assertEquals("Ann: Bring water", commentRow(a, 0));

		post("/group_add_comment", "userId", ann, "activityId", actId, "content", "Start at nine", "isPublic", true);
		ListView list = a.findViewById(R.id.main_content_list_layout);
		long t = SystemClock.uptimeMillis();
		// A down, a 1000-pixel drag and an up at the list top trigger the pull-to-refresh reload.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
		// Three rows: the detail row and both comments, newest first.
		TestUtils.waitFor(() -> comments(a).getCount() == 3);
		assertEquals("Ann: Start at nine", commentRow(a, 0));
	}

	@Test
	public void pullDownShowsPhotosDetailAndPhoneAddedSince() throws Exception {
		// With no detail, phone or images, the matching sections start hidden.
		act().put("detail", "");
		act().put("contactTel", "");
		GroupDetailActivity a = open();
		assertEquals(View.GONE, find(a, R.id.picture_container_layout).getVisibility());
		assertEquals(View.GONE, find(a, R.id.group_description_layout).getVisibility());
		assertEquals(View.GONE, find(a, R.id.group_contact_layout).getVisibility());

		act().put("detail", "Up the hill");
		act().put("contactTel", "13800000001");
		// Adds one image straight into the stored activity, pointing at the server's default image
		// file.
		Map<String, Object> img = new HashMap<String, Object>();
		img.put("id", 1);
		img.put("userId", ann);
		img.put("imageUrl", backend.host() + Store.DEFAULT_IMG);
		img.put("originalImageUrl", backend.host() + Store.DEFAULT_IMG);
		((List<Map<String, Object>>) act().get("images")).add(img);
		ListView list = a.findViewById(R.id.main_content_list_layout);
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
		// The count label reads Photos (1) once the refresh picked up the new image.
		TestUtils.waitFor(() -> "Photos (1)".equals(text(a, R.id.group_image_count_label)));
		assertEquals(View.VISIBLE, find(a, R.id.picture_container_layout).getVisibility());
		assertEquals(View.VISIBLE, find(a, R.id.group_description_layout).getVisibility());
		assertEquals(View.VISIBLE, find(a, R.id.group_contact_layout).getVisibility());
	}

	@Test
	public void commentsPageInAndFooterTapDoesNothing() throws Exception {
		// 25 comments fill one page of 20 and leave 5 for the next.
		for (int i = 0; i < 25; i++)
			post("/group_add_comment", "userId", ann, "activityId", actId, "content", "c" + i, "isPublic", true);
		GroupDetailActivity a = open();
		TestUtils.waitFor(() -> comments(a).getData().size() == 20);
		ListView list = a.findViewById(R.id.main_content_list_layout);
		// A footer marks that more comments remain.
		assertEquals(1, list.getFooterViewsCount());
		// List positions count one header, the detail row and 20 comments (0 to 21), so 22 is the
		// footer; tapping it starts nothing.
		list.performItemClick(new View(a), 2 + 20, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
		// Going idle while the last of 23 items is visible asks for the next page.
		a.onScrollStateChanged(list, 0);
		a.onScroll(list, 0, 23, 23);
		a.onScrollStateChanged(list, 0);
		TestUtils.waitFor(() -> comments(a).getData().size() == 25);
		// c0 is the oldest comment, so it lands last at index 24.
		assertEquals("Ann: c0", commentRow(a, 24));
	}

	@Test
	public void likeCountsOncePerUser() throws Exception {
		GroupDetailActivity a = open();
		find(a, R.id.group_positive_count_laout).performClick();
		TestUtils.waitFor(() -> "1".equals(text(a, R.id.group_positive_count)));
		find(a, R.id.group_positive_count_laout).performClick();
		// The second tap only shows a toast; the stored like set holds Bob once.
		assertEquals("您已经赞过该结伴！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((java.util.Set<Integer>) act().get("likes")).size());
		assertTrue(((java.util.Set<Integer>) act().get("likes")).contains(bob.getId()));
	}

	@Test
	public void joinThenQuit() throws Exception {
		GroupDetailActivity a = open();
		// Held before joining; the waits below see the server's changes through this same map.
		Map<Integer, Integer> partners = (Map<Integer, Integer>) act().get("partners");
		a.findViewById(R.id.menu_join).performClick();
		TestUtils.waitFor(() -> a.findViewById(R.id.menu_quit).getVisibility() == View.VISIBLE);
		// A joined partner is stored with value 1.
		assertEquals(Integer.valueOf(1), partners.get(bob.getId()));
		// The strip now shows Ann and Bob.
		assertEquals(2, ((ViewGroup) find(a, R.id.partner_container_layout)).getChildCount());
		a.findViewById(R.id.menu_quit).performClick();
		TestUtils.waitFor(() -> a.findViewById(R.id.menu_join).getVisibility() == View.VISIBLE);
		assertFalse(partners.containsKey(bob.getId()));
	}

	@Test
	public void failedJoinClosesTheLoadingDialog() throws Exception {
		GroupDetailActivity a = open();
		// Stopping the server makes the join request fail.
		backend.stop();
		a.findViewById(R.id.menu_join).performClick();
		TestUtils.waitFor(() -> a.getString(R.string.join_fail).equals(ShadowToast.getTextOfLatestToast()));
		// Restarted before the assertion so tearDown can stop it again.
		backend = Backend.start(Backend.PORT);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void creatorEdits() throws Exception {
		// Replaces Bob with Cat, who creates her own activity and opens it as its creator.
		UserInfo.setCurrentUser(null);
		TestUtils.login(backend, "13800000003", "Cat", "女");
		actId = create(UserInfo.getCurrentUserId());
		GroupDetailActivity a = open();
		// The creator is offered no join button.
		assertEquals(View.GONE, a.findViewById(R.id.menu_join).getVisibility());
		a.findViewById(R.id.menu_edit).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(GroupCreateEditActivity.class.getName(), edit.getComponent().getClassName());
		// Edit reopens the form with state 1 and this activity's id.
		assertEquals(1, edit.getIntExtra("state", 0));
		assertEquals(actId, edit.getIntExtra("groupActId", 0));
	}

	@Test
	public void publicCommentThenPrivateReply() throws Exception {
		post("/group_add_comment", "userId", ann, "activityId", actId, "content", "Who has a map?", "isPublic", true);
		GroupDetailActivity a = open();
		a.findViewById(R.id.menu_comment).performClick();
		// peek keeps the request queued for answer below.
		Intent request = shadowOf(a).peekNextStartedActivity();
		assertTrue(request.getBooleanExtra("editComment", false));
		GroupDetailItemEditActivity editor = Robolectric.buildActivity(GroupDetailItemEditActivity.class, request).setup().get();
		((EditText) editor.findViewById(R.id.group_item_content)).setText(" I come ");
		// The editor trims the text, as the shown row proves, and returns it as a public comment.
		editor.findViewById(R.id.publicCommentButton).performClick();
		// The editor's own result intent is passed back to the detail screen.
		answer(a, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		TestUtils.waitFor(() -> comments(a).getData().size() == 2);
		assertEquals("Bob: I come", commentRow(a, 0));

		ListView list = a.findViewById(R.id.main_content_list_layout);
		// List position 3 is adapter position 2 after the header, Ann's comment; tapping it starts
		// a reply to her.
		list.performItemClick(new View(a), 3, 0);
		assertEquals("Reply to Ann", shadowOf(a).peekNextStartedActivity().getStringExtra("title"));
		// false sends the reply as private.
		answer(a, Activity.RESULT_OK, editorResult("I have one", false));
		TestUtils.waitFor(() -> comments(a).getData().size() == 3);
		assertEquals("Bob (private) replied to Ann: I have one", commentRow(a, 0));
		List<Map<String, Object>> stored = (List<Map<String, Object>>) act().get("comments");
		// Public comments are stored with visibleLevel 0, private ones with 1 plus the id of the
		// user replied to.
		assertEquals(0, stored.get(1).get("visibleLevel"));
		assertEquals(1, stored.get(2).get("visibleLevel"));
		assertEquals(ann, stored.get(2).get("replyToUserId"));
	}

	@Test
	public void failedCommentIsOfferedAgainOnce() throws Exception {
		GroupDetailActivity a = open();
		// With the server down the comment fails and its text is kept.
		backend.stop();
		a.findViewById(R.id.menu_comment).performClick();
		answer(a, Activity.RESULT_OK, editorResult("Lost words", true));
		TestUtils.waitFor(() -> a.getString(R.string.add_comment_fail).equals(ShadowToast.getTextOfLatestToast()));
		backend = Backend.start(Backend.PORT);
		a.findViewById(R.id.menu_comment).performClick();
		// The kept text is offered to the next editor once; the editor after that starts empty.
		assertEquals("Lost words", shadowOf(a).getNextStartedActivity().getStringExtra("content"));
		a.findViewById(R.id.menu_comment).performClick();
		assertEquals("", shadowOf(a).getNextStartedActivity().getStringExtra("content"));
	}

	@Test
	public void inviteAddsChosenUsersAndPhones() throws Exception {
		int carl = backend.store.addUser("13800000004", "secret", "Carl", "男");
		GroupDetailActivity a = open();
		a.findViewById(R.id.menu_invate).performClick();
		ArrayList<ParticipantInfo> users = new ArrayList<ParticipantInfo>(), contacts = new ArrayList<ParticipantInfo>();
		users.add(new ParticipantInfo());
		users.get(0).setUserId(carl);
		contacts.add(new ParticipantInfo());
		contacts.get(0).setTelephone("13900000009");
		// answer returns the request, which shows the screen asked AddParticipantActivity for this
		// activity's id.
		Intent request = answer(a, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selected_id", users)
				.putParcelableArrayListExtra("selected_contact", contacts));
		assertEquals(AddParticipantActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(actId, request.getIntExtra("groupActId", 0));
		TestUtils.waitFor(() -> ((List<String>) act().get("invitedPhones")).contains("13900000009"));
		// An invited user is stored with value 0, against 1 for a user who joined.
		assertEquals(Integer.valueOf(0), ((Map<Integer, Integer>) act().get("partners")).get(carl));
	}

	@Test
	public void photoUploadThenGallerySaveAndDelete() throws Exception {
		// The photo steps run with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(app.getCacheDir(), "photo.png");
		// The photo file copies the server's default image bytes.
		Files.write(photo.toPath(), backend.store.files.get(Store.DEFAULT_IMG));
		GroupDetailActivity a = open();
		a.findViewById(R.id.menu_add_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_pohot_gallery).performClick();
		// Answers the gallery picker with the file, then the image editor with the edited path;
		// the upload follows.
		answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent edit = answer(a, Activity.RESULT_OK, new Intent().putExtra("editPhoto", photo.getPath()));
		assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
		ViewGroup pictures = find(a, R.id.picture_container_layout1);
		TestUtils.waitFor(() -> pictures.getChildCount() == 1);
		List<Map<String, Object>> images = (List<Map<String, Object>>) act().get("images");
		assertEquals(1, images.size());
		String url = (String) images.get(0).get("originalImageUrl");
		// The stored original URL must serve a non-empty body.
		assertTrue(((HttpURLConnection) new URL(url).openConnection()).getInputStream().readAllBytes().length > 0);

		pictures.getChildAt(0).performClick();
		Intent show = shadowOf(a).getNextStartedActivity();
		// Tapping the thumbnail opens the gallery at that image's original URL.
		assertEquals(url, show.getStringExtra("selectedUrl"));
		GroupImageGalleryActivity g = Robolectric.buildActivity(GroupImageGalleryActivity.class, show).setup().get();
		Gallery big = g.findViewById(R.id.groupBigImageGallery);
		TestUtils.waitFor(() -> big.getAdapter() != null && big.getAdapter().getCount() == 1);
		// A long press on the big image opens the save and delete menu as its own screen.
		big.getOnItemLongClickListener().onItemLongClick(big, null, 0, 0);
		SelectPicPopupWindow menu = Robolectric.buildActivity(SelectPicPopupWindow.class, shadowOf(g).peekNextStartedActivity()).setup().get();
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// Fixes the id of the next insert so the written image lands in the stream registered for
		// that URI.
		shadowOf(g.getContentResolver()).setNextDatabaseIdForInserts(0);
		shadowOf(g.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
		menu.findViewById(R.id.btn_save).performClick();
		// The menu's result goes back to the gallery, which writes the image and shows a toast.
		answer(g, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
		assertEquals("图片保存成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(saved.size() > 0);

		big.getOnItemLongClickListener().onItemLongClick(big, null, 0, 0);
		menu = Robolectric.buildActivity(SelectPicPopupWindow.class, shadowOf(g).peekNextStartedActivity()).setup().get();
		// The delete button is shown for this photo.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_delete).getVisibility());
		menu.findViewById(R.id.btn_delete).performClick();
		answer(g, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
		// Deleting the only image empties the stored list and closes the gallery.
		TestUtils.waitFor(() -> images.isEmpty());
		assertTrue(g.isFinishing());
	}

	@Test
	public void shareCallAndMapLink() throws Exception {
		ResolveInfo weibo = new ResolveInfo();
		weibo.activityInfo = new ActivityInfo();
		weibo.activityInfo.packageName = "com.example.weibo";
		weibo.activityInfo.name = "com.example.weibo.Share";
		weibo.activityInfo.applicationInfo = new ApplicationInfo();
		weibo.activityInfo.applicationInfo.packageName = "com.example.weibo";
		// Registers one app that answers image shares so the share popup has a row to tap.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), weibo);
		GroupDetailActivity a = open();

		a.findViewById(R.id.menu_share).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView apps = popup.getContentView().findViewById(R.id.share_list_layout);
		apps.performItemClick(null, 0, 0);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals("com.example.weibo.Share", share.getComponent().getClassName());
		// The shared text includes the activity's subject.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("主题：Hike"));

		find(a, R.id.phone_text).performClick();
		// The phone row asks for confirmation before starting a call to the contact number.
		ShadowDialog.getLatestDialog().findViewById(R.id.fario_dialog_positiveButton).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:13800000001", call.getDataString());

		find(a, R.id.address).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		// The map link carries the coordinates with six decimals, 30.25 becoming 30.250000, and
		// the place name.
		assertTrue(map.getDataString().startsWith("http://api.map.baidu.com/marker?location=30.250000,120.150000"));
		assertTrue(map.getDataString().contains("West Lake"));
	}

	@Test
	public void guestIsSentToLoginAndLeavesOnCancel() throws Exception {
		UserInfo.setCurrentUser(null);
		GroupDetailActivity a = Robolectric.buildActivity(GroupDetailActivity.class,
				new Intent(app, GroupDetailActivity.class).putExtra("groupActId", actId)).setup().get();
		// With no user the screen starts login; cancelling it finishes the detail screen.
		Intent login = answer(a, Activity.RESULT_CANCELED, null);
		assertEquals(LoginOrRegisterActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void editorReturnsTrimmedPhone() {
		Intent in = new Intent(app, GroupDetailItemEditActivity.class).putExtra("title", "Phone").putExtra("content", "")
				.putExtra("maxLength", 20).putExtra("inputType", 3);
		GroupDetailItemEditActivity e = Robolectric.buildActivity(GroupDetailItemEditActivity.class, in).setup().get();
		EditText text = e.findViewById(R.id.group_item_content);
		assertEquals(3, text.getInputType());
		text.setText(" 13800000001 ");
		e.findViewById(R.id.group_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		// Spaces around the number are trimmed from the returned content.
		assertEquals("13800000001", shadowOf(e).getResultIntent().getStringExtra("content"));
	}

	@Test
	public void editorRefusesEmptyComment() {
		Intent in = new Intent(app, GroupDetailItemEditActivity.class).putExtra("title", "Comment").putExtra("maxLength", 140)
				.putExtra("editComment", true);
		GroupDetailItemEditActivity e = Robolectric.buildActivity(GroupDetailItemEditActivity.class, in).setup().get();
		((EditText) e.findViewById(R.id.group_item_content)).setText("   ");
		// Whitespace-only text is refused and the editor stays open.
		e.findViewById(R.id.privateCommentButton).performClick();
		assertFalse(e.isFinishing());
		assertEquals("评论内容不能为空!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void partnersPageAndSearch() throws Exception {
		// Bob joins, then 11 more users, so with the creator the list has 13 partners.
		post("/group_join_activity", "userId", bob.getId(), "activityId", actId);
		for (int i = 0; i < 11; i++)
			post("/group_join_activity", "userId", backend.store.addUser("1370000000" + i, "s", "Pal" + i, "女"), "activityId", actId);
		GroupDetailActivity a = open();
		View strip = find(a, R.id.partner_container_layout);
		long t = SystemClock.uptimeMillis();
		// A horizontal drag of 80 pixels across the partner strip opens the full partner list.
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 90, 10, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 10, 0));
		Intent partners = shadowOf(a).getNextStartedActivity();
		assertEquals(GroupPartnerActivity.class.getName(), partners.getComponent().getClassName());
		GroupPartnerActivity p = Robolectric.buildActivity(GroupPartnerActivity.class, partners).setup().get();
		ListView list = p.findViewById(R.id.group_parteners_listview);
		// The first page shows 10 rows.
		TestUtils.waitFor(() -> list.getAdapter() != null && rows(list) == 10);
		// Scrolling to item 11 of 11 and going idle loads the last 3, after which no footer
		// remains.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, 11, 11);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
		TestUtils.waitFor(() -> rows(list) == 13);
		assertEquals(0, list.getFooterViewsCount());

		((EditText) p.findViewById(R.id.edit_text)).setText("bo");
		p.findViewById(R.id.confirm_button).performClick();
		// The keyword bo matches only Bob.
		TestUtils.waitFor(() -> rows(list) == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.group_add_par_list_item_nickname)).getText().toString());
		list.performItemClick(row, 0, 0);
		// Tapping a row starts a screen carrying that user's id.
		assertEquals(bob.getId().intValue(), shadowOf(p).getNextStartedActivity().getIntExtra("userId", 0));
	}

	private static int rows(ListView list) {
		// Counts data rows only, leaving out header and footer views.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void partnerSearchLoadsItsNextPageWithTheKeyword() throws Exception {
		post("/group_join_activity", "userId", bob.getId(), "activityId", actId);
		for (int i = 0; i < 11; i++)
			post("/group_join_activity", "userId", backend.store.addUser("1370000000" + i, "s", "Pal" + i, "女"), "activityId", actId);
		// Opens the partner list directly, without the detail screen.
		GroupPartnerActivity p = Robolectric.buildActivity(GroupPartnerActivity.class,
				new Intent(app, GroupPartnerActivity.class).putExtra("groupActId", actId)).setup().get();
		ListView list = p.findViewById(R.id.group_parteners_listview);
		TestUtils.waitFor(() -> list.getAdapter() != null && rows(list) == 10);
		((EditText) p.findViewById(R.id.edit_text)).setText("pal");
		p.findViewById(R.id.confirm_button).performClick();
		// The search result starts at Pal0.
		TestUtils.waitFor(() -> ((UserInfo) list.getAdapter().getItem(0)).getNickname().equals("Pal0"));
		shadowOf(list).getOnScrollListener().onScroll(list, 0, 11, 11);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
		TestUtils.waitFor(() -> rows(list) > 10);
		// The next page keeps the keyword: 11 Pal users in all, not the 13 partners, ending with
		// Pal10.
		assertEquals(11, rows(list));
		assertEquals("Pal10", ((UserInfo) list.getAdapter().getItem(10)).getNickname());
	}
}
