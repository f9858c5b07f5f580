/*
 * Tests the message flow: MessageService polls the backend and stores messages, and
 * MessageIndexActivity lists them through the service's binder. setUp starts a backend, logs Ann
 * in, adds Bob, creates Ann's activity two days ahead and posts Bob's comment on it, so every test
 * starts with that comment on the server. startService builds the service, waits for its DAO and
 * for the first poll to store n messages, then registers the binder for the screen's bindService.
 * open and row then wait for rows and lay the list out so row views exist. tearDown clears the
 * AppSettings singleton, destroys the service, clears the user and stops the backend.
 */
package com.taobao.fario.messages;

import static com.taobao.fario.TestUtils.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.group.GroupDetailActivity;
import com.taobao.fario.activity.message.MessageIndexActivity;
import com.taobao.fario.config.AppSettings;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.connection.action.Connector;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.message.ActivityAdviceMessage;
import com.taobao.fario.beans.message.ActivityCommentMessage;
import com.taobao.fario.beans.message.ActivityCreateMessage;
import com.taobao.fario.beans.message.ActivityDynamicMessage;
import com.taobao.fario.beans.message.ActivityGoodMessage;
import com.taobao.fario.beans.message.ActivityImageMessage;
import com.taobao.fario.beans.message.ActivityJoinMessage;
import com.taobao.fario.beans.message.BaseMessage;
import com.taobao.fario.beans.message.CouponMessage;
import com.taobao.fario.beans.message.FriendArrivedMessage;
import com.taobao.fario.beans.message.Message;
import com.taobao.fario.beans.message.SimpleMessage;
import com.taobao.fario.service.MessageService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import server.Backend;
import server.MessageApi;

/** The message poll, the list and its row kinds against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class MessagesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Backend backend;
	private UserInfo ann;
	/**
	 * Server-side ids: Bob's user id and the id of Ann's first activity.
	 */
	private int bob, annAct;
	private ServiceController<MessageService> service;
	/**
	 * Taken from onBind; tests read stored messages and counts through it directly.
	 */
	private MessageService.MessageBinder binder;

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(Backend.PORT);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ann = TestUtils.login(backend, "13900000001", "Ann", "女");
		bob = backend.store.addUser("13900000002", "secret", "Bob", "男");
		// 3600000L * 48 is 48 hours, so the activity starts two days from now.
		annAct = create(ann.getId(), "Hiking", System.currentTimeMillis() + 3600000L * 48);
		post("/group_add_comment", "activityId", annAct, "userId", bob, "content", "See you there");
	}

	@After
	public void tearDown() {
		// Nulls the static singleton so the next test loads settings again instead of reusing this
		// test's instance.
		ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
		if (service != null)
			service.destroy();
		UserInfo.setCurrentUser(null);
		backend.stop();
	}

	@Test
	public void commentReachesTheCreatorsListThroughThePoll() throws Exception {
		startService(3); // the comment, the operator's coupon and welcome note
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		TestUtils.waitFor(() -> nm.getNotification(1) != null);
		// Opens the list the way a user would: from the intent saved in notification 1's
		// PendingIntent.
		MessageIndexActivity screen = open(shadowOf(nm.getNotification(1).contentIntent).getSavedIntent());
		View row = row(screen, ActivityCommentMessage.class);
		// The row's text is passed as the failure message. The expected string is the sender's
		// nick, a full-width colon, then the comment's content.
		assertTrue(texts(row), texts(row).contains("Bob：See you there"));
		assertTrue(texts(row).contains("Hiking"));

		ListView list = (ListView) screen.findViewById(R.id.message_index_layout);
		int pos = list.getPositionForView(row);
		// Clicks through the ListView with the row's position and id, as a tap would.
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		// The stored message with messageType 1 is Bob's comment. The test waits until the server
		// marks it read, which shows the click reported the read.
		Map<String, Object> stored = backend.store.messages.stream().filter(m -> m.get("messageType").equals(1)).findFirst().get();
		TestUtils.waitFor(() -> Boolean.TRUE.equals(stored.get("read")));
		// Tapping the row's activity area should start GroupDetailActivity for Ann's activity.
		row.findViewById(R.id.activity_layout).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(GroupDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(annAct, next.getIntExtra("groupActId", -1));
	}

	@Test
	public void eachRowKindDrawsFromAStoredMessage() throws Exception {
		int cat = backend.store.addUser("13900000003", "secret", "Cat", "女");
		post("/user_follow", "followerId", ann.getId(), "followederId", bob);
		post("/group_positive_activity", "activityId", annAct, "userId", bob);
		post("/group_join_activity", "activityId", annAct, "userId", cat);
		// Starts three hours from now. The dynamic row checked last must refer to this activity
		// rather than the one two days out.
		int soon = create(ann.getId(), "Picnic", System.currentTimeMillis() + 3600000L * 3);
		int bobAct = create(bob, "Climbing", System.currentTimeMillis() + 3600000L * 72);
		upload(bobAct, bob);
		// Reports nearby locations for Ann and Bob. The friend-arrived row is expected to show
		// Bob's cityName.
		post("/reg_loaction", "userId", ann.getId(), "location", "{\"latitude\":30.27,\"longitude\":120.15,\"cityName\":\"杭州\"}");
		post("/reg_loaction", "userId", bob, "location", "{\"latitude\":30.28,\"longitude\":120.16,\"cityName\":\"杭州西湖\"}");
		// Ten messages in all: the comment, coupon and welcome note from the basic case, plus
		// seven more, one for each other row kind listed in kinds.
		startService(10);

		MessageIndexActivity screen = open(new Intent(app, MessageIndexActivity.class));
		// Each pair is a message class and a text its row must contain. texts joins the views'
		// text with no separators, which is why the nick and the action run together.
		Object[][] kinds = { { ActivityCommentMessage.class, "Bob：See you there" }, { ActivityGoodMessage.class, "Bobliked the activity" },
				{ ActivityJoinMessage.class, "Catjoined the activity" }, { ActivityCreateMessage.class, "Bobstarted an activity" },
				{ ActivityAdviceMessage.class, "Bobrecommends an activity" }, { ActivityDynamicMessage.class, "你参加的结伴明天开始" },
				{ ActivityImageMessage.class, "上传了1张图片至结伴Climbing" }, { FriendArrivedMessage.class, "杭州西湖" },
				{ CouponMessage.class, "湖畔茶馆下午茶" }, { SimpleMessage.class, "欢迎来到左右" } };
		for (Object[] kind : kinds) {
			String shown = texts(row(screen, (Class<?>) kind[0]));
			assertTrue(kind[0] + ": " + shown, shown.contains((String) kind[1]));
		}
		// Each row's tag is the message that drew it. The dynamic message must name the Picnic
		// activity, the one starting within hours.
		assertEquals(soon, ((ActivityDynamicMessage) row(screen, ActivityDynamicMessage.class).getTag()).getActivityId());
	}

	@Test
	public void reminderSettingsFilterWhatTheRefreshAdds() throws Exception {
		startService(3);
		MessageIndexActivity screen = open(new Intent(app, MessageIndexActivity.class));
		// Turns the comment reminder off under the per-user settings file. The broadcast announces
		// the change, and idling the main looper runs its receivers before the new data is posted.
		app.getSharedPreferences("setting_" + ann.getId(), Context.MODE_PRIVATE).edit().putBoolean("remind_coment", false).commit();
		app.sendBroadcast(new Intent("com.taobao.fario.REMIND_SETTING_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		post("/group_add_comment", "activityId", annAct, "userId", bob, "content", "Second thoughts");
		post("/user_follow", "followerId", ann.getId(), "followederId", bob);
		create(bob, "Climbing", System.currentTimeMillis() + 3600000L * 72);

		// The binder count and the shown rows must both reach 5: the three from the start plus the
		// create and recommendation notices. The filtered comment is therefore neither stored nor
		// shown.
		screen.findViewById(R.id.msg_refresh_btn).performClick();
		// the new activity of someone followed, and a recommendation now that there is one; no comment
		TestUtils.waitFor(() -> binder.getMessageCount() == 5 && rows(screen) == 5);
		assertTrue(texts(row(screen, ActivityCreateMessage.class)).contains("Climbing"));
		assertFalse(texts(screen.findViewById(R.id.message_index_layout)).contains("Second thoughts"));
	}

	@Test
	public void deletingOneRowRemovesThatOne() throws Exception {
		startService(3);
		// Asks for up to ten stored messages. The second one, rows.get(1), is the one deleted.
		List<Message> rows = binder.getMessage(10);
		BaseMessage middle = (BaseMessage) rows.get(1);
		// Builds the message's row view first, as a shown row would have, before deleteMessage is
		// called on it.
		middle.getViewCache(app, null, null, ann);
		// deleteMessage is reached through reflection with the argument 1, then the test waits for
		// the store to drop to two messages.
		ReflectionHelpers.callInstanceMethod(BaseMessage.class, middle, "deleteMessage",
				ReflectionHelpers.ClassParameter.from(int.class, 1));
		TestUtils.waitFor(() -> binder.getMessageCount() == 2);
		List<Message> left = binder.getMessage(10);
		assertEquals(2, left.size());
		for (Message m : left)
			assertTrue(((BaseMessage) m).getMsgId() != middle.getMsgId());
	}

	@Test
	public void keysOtherThanBackAreLeftToTheSystem() throws Exception {
		startService(3);
		MessageIndexActivity screen = open(new Intent(app, MessageIndexActivity.class));
		// false means the screen did not handle volume up, so the system handles it.
		assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void bootStartsThePollWhenAllowedAndAConnectivityChangeAlways() throws Exception {
		ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
		ClientRequest.httpPost(app.getString(R.string.set_message_takeAction), null);
		// Forgets services started earlier, so the checks below see only those started by the
		// broadcasts.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot flag in the default preferences is not set yet, so boot must start nothing.
		assertNull(shadowOf(app).getNextStartedService());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.start_when_boot_completed_key), true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Two starts are expected, one from boot (now allowed) and one from the connectivity
		// change, both for MessageService.
		for (int i = 0; i < 2; i++)
			assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(ReflectionHelpers.getStaticField(Connector.class, "httpClient"));
	}

	/** Starts the service as the app does, once its database is open, and waits for the first poll to store n messages. */
	private void startService(int n) throws Exception {
		// The location was reported just now, so the poll thread ends quietly once the service is gone.
		app.getSharedPreferences("message", Context.MODE_PRIVATE).edit().putLong("LAST_UPLOAD_LOCATION", System.currentTimeMillis()).commit();
		// create() runs onCreate only. The poll starts later, with startCommand, once the database
		// is ready.
		service = Robolectric.buildService(MessageService.class).create();
		binder = (MessageService.MessageBinder) service.get().onBind(null);
		// The service is usable only once its messageDAO field is set and the binder returns a
		// list. Before that, reads through the binder are not attempted.
		TestUtils.waitFor(() -> ReflectionHelpers.getField(service.get(), "messageDAO") != null && binder.getMessage(1) != null);
		service.startCommand(0, 1);
		TestUtils.waitFor(() -> binder.getMessageCount() == n);
		// Registered so that when a screen binds to MessageService, it gets this same binder and
		// sees the messages just stored.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class), binder);
	}

	private MessageIndexActivity open(Intent intent) throws Exception {
		ActivityController<MessageIndexActivity> c = Robolectric.buildActivity(MessageIndexActivity.class, intent).setup();
		// Waits until the list shows at least one message row, headers excluded.
		TestUtils.waitFor(() -> rows(c.get()) > 0);
		return c.get();
	}

	private static int rows(MessageIndexActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.message_index_layout);
		// Header views are subtracted, so the count covers messages only, and 0 is returned while
		// there is no adapter.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	/** The shown row drawn by a message of this class. */
	private static View row(MessageIndexActivity screen, Class<?> kind) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.message_index_layout);
		// Each pass measures and lays the list out at 720 by 6000 pixels so the ListView creates
		// its child views. The tall screen qualifier on the class lets every row fit, and the wait
		// ends once the children outnumber the message rows, that is, every row plus at least one
		// header.
		TestUtils.waitFor(() -> {
			list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 720, 6000);
			return list.getChildCount() > rows(screen);
		});
		for (int i = 0; i < list.getChildCount(); i++)
			if (kind.isInstance(list.getChildAt(i).getTag()))
				return list.getChildAt(i);
		throw new AssertionError("no row of " + kind.getSimpleName());
	}

	/**
	 * Joins, depth first, the text of every TextView under v, with no separators. Views that are
	 * neither text nor groups add nothing.
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private int create(int uid, String subject, long start) throws Exception {
		// Builds the activity JSON by plain concatenation, so the subject must not contain quotes
		// or backslashes.
		String act = "{\"subject\":\"" + subject + "\",\"place\":\"West Lake\",\"startDate\":" + start + ",\"visibleLevel\":0,\"latitude\":30.27,\"longitude\":120.15}";
		// The server answers with the new activity's id in "result".
		return (Integer) post("/group_create", "userId", uid, "activity", act).get("result");
	}

	/** A photo upload as the detail screen sends it (multipart, part "pic"). */
	private void upload(int act, int uid) throws Exception {
		// The upload body is a temporary file holding the three bytes "PNG", sent as image/png.
		File pic = File.createTempFile("pic", ".png");
		Files.write(pic.toPath(), "PNG".getBytes(StandardCharsets.ISO_8859_1));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("activityId", act);
		params.put("userId", uid);
		// Posted straight to the backend's upload path with the activity and user ids as form
		// fields.
		Connector.uploadFile(pic, "pic", backend.host() + "/group_photo_upload", "image/png", params, null, 0);
	}

	@Test
	public void aSendersNoteWithoutTheReadFlagShows() throws Exception {
		// Stores a type 6 note for Ann with sender fields and no read flag. Together with the
		// three messages from the basic case, the first poll brings in 4.
		MessageApi.notify(backend.store, ann.getId(), 6, null, "Bob", "content", "Hi Ann", "senderUserId", bob, "senderNick", "Bob", "senderGender", 1);
		startService(4);
		MessageIndexActivity screen = open(new Intent(app, MessageIndexActivity.class));
		row(screen, SimpleMessage.class);
		assertTrue(texts(screen.findViewById(R.id.message_index_layout)).contains("Hi Ann"));
	}
}
