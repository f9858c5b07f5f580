/*
 * Tests the push connection with two clients on the backend's push server. Ann uses PushService,
 * started with the intent her login queues. Bob uses a ConnectionRunner thread that sends whatever
 * is put on bobQueue. setUp waits until both user ids are in backend.push.online, and a receiver
 * records every realtime and system message broadcast in arrived. The tests send a P2P package
 * from Bob, send an invite from InviteShareActivity, drop and restore Ann's socket, switch users
 * and stop the push server to watch the retry. tearDown stops Bob's runner, destroys the service,
 * stops the backend and clears the user.
 */
package com.taobao.fario.messages;

import static com.taobao.fario.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.taobao.fario.R;
import com.taobao.fario.TestUtils;
import com.taobao.fario.activity.group.InviteShareActivity;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.map.InviteInfo;
import com.taobao.fario.beans.message.RealTimeMessage;
import com.taobao.fario.service.push.PushService;
import com.taobao.fario.service.push.Resetor;
import com.taobao.fario.service.push.packages.MessagePackage;
import com.taobao.fario.service.push.packages.P2PMessagePackage;
import com.taobao.fario.service.push.runner.ConnectionRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.Backend;

/**
 * The push connection: Ann logs in and the app starts PushService as it does at login; Bob is a
 * second client made of the app's own runner classes. Both talk to the stand-in push server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Packages put here are sent to the server by Bob's runner.
	 */
	private final LinkedBlockingQueue<MessagePackage> bobQueue = new LinkedBlockingQueue<MessagePackage>();
	/**
	 * Broadcast intents received by the app for arrived realtime or system messages, in the order
	 * they came.
	 */
	private final List<Intent> arrived = new ArrayList<Intent>();
	private Backend backend;
	private ConnectionRunner bobClient;
	private ServiceController<PushService> service;
	private int ann, bob;

	@Before
	public void setUp() throws Exception {
		backend = Backend.start(Backend.PORT);
		bob = backend.store.addUser("13800000002", "secret", "Bob", "男");
		// Bob's runner gets his own queue, a reset queue nothing feeds, his user id and the push
		// host and port read from the app's string resources.
		bobClient = new ConnectionRunner(bobQueue, new LinkedBlockingQueue<Resetor>(), bob, new InetSocketAddress(
				app.getString(R.string.push_server_host), Integer.parseInt(app.getString(R.string.push_server_port))), app);
		// The runner is a Runnable, so it gets its own thread. tearDown calls stop on it.
		new Thread(bobClient).start();
		ann = TestUtils.login(backend, "13800000001", "Ann", "女").getId();
		// Login queues more than one service start. This loop skips ahead to the intent that
		// starts PushService.
		Intent start = shadowOf(app).getNextStartedService();
		while (!PushService.class.getName().equals(start.getComponent().getClassName()))
			start = shadowOf(app).getNextStartedService(); // MessageService is started at app start
		// Builds the service from that very intent, then starts it as Android would.
		service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
		IntentFilter filter = new IntentFilter("com.taobao.fario.ACTION_REALTIME_MESSAGE_ARRIVED");
		filter.addAction("com.taobao.fario.ACTION_SYSTEM_MESSAGE_ARRIVED");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				arrived.add(intent);
			}
		}, filter);
		// online is keyed by user id, so this waits until both clients have connected.
		waitFor(() -> backend.push.online.containsKey(ann) && backend.push.online.containsKey(bob));
	}

	@After
	public void tearDown() {
		bobClient.stop();
		if (service != null)
			service.destroy();
		backend.stop();
		UserInfo.setCurrentUser(null);
	}

	@Test
	public void p2pMessageOfOneUserArrivesAtTheOtherAndIsReportedSent() throws Exception {
		List<Intent> sent = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter("com.taobao.fario.ACTION_REALTIME_MESSAGE_SEND_SUCCESS");
		filter.addAction("com.taobao.fario.ACTION_REALTIME_MESSAGE_SEND_FAIL");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, filter);
		// Addressed to Ann with msgId 7. Bob's runner sends it once it is queued.
		P2PMessagePackage p2p = new P2PMessagePackage(ann, "dinner at 7?");
		p2p.setMsgId(7);
		bobQueue.put(p2p);
		waitFor(() -> !arrived.isEmpty() && !sent.isEmpty());
		assertEquals("com.taobao.fario.ACTION_REALTIME_MESSAGE_ARRIVED", arrived.get(0).getAction());
		// The message's fields are read by reflection through field, since the test reads them
		// directly.
		RealTimeMessage m = (RealTimeMessage) arrived.get(0).getSerializableExtra("realtime_message");
		assertEquals("dinner at 7?", field(m, "content"));
		assertEquals(bob, field(m, "sender"));
		assertEquals(ann, field(m, "receiver"));
		assertEquals("com.taobao.fario.ACTION_REALTIME_MESSAGE_SEND_SUCCESS", sent.get(0).getAction());
		// The send-success broadcast must carry the same msgId, as a long extra.
		assertEquals(7L, sent.get(0).getLongExtra("message_id", 0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void inviteOfInviteShareArrivesAsSystemMessage() throws Exception {
		// Creates an activity for Ann from an empty JSON object and keeps the id from "result".
		int act = (Integer) TestUtils.post("/group_create", "userId", ann, "activity", "{}").get("result");
		// The partners map is changed while holding the store's lock, making Bob a partner with
		// value 1.
		synchronized (backend.store) {
			((Map<Integer, Integer>) backend.store.activities.get(act).get("partners")).put(bob, 1);
		}
		InviteInfo picked = new InviteInfo();
		picked.setUserId(bob);
		ArrayList<InviteInfo> invited = new ArrayList<InviteInfo>();
		invited.add(picked);
		InviteShareActivity a = Robolectric.buildActivity(InviteShareActivity.class, new Intent(app, InviteShareActivity.class)
				.putExtra("groupActId", act).putExtra("invitedUsers", invited)).setup().get();
		// Confirming the invite for Bob should reach the app as a system message broadcast.
		a.findViewById(R.id.confirm_button).performClick();
		waitFor(() -> !arrived.isEmpty());
		assertEquals("com.taobao.fario.ACTION_SYSTEM_MESSAGE_ARRIVED", arrived.get(0).getAction());
		// The client keeps the 4 msgId bytes in front of the text (PushServiceUtils.parseMessageContent).
		assertEquals("msgShareLocationAnn" + a.getString(R.string.invite_share_location),
				arrived.get(0).getStringExtra("system_message").substring(4));
	}

	@Test
	public void droppedConnectionComesBackAndANetworkChangeReconnects() throws Exception {
		Socket first = backend.push.online.get(ann);
		// Closes Ann's connection from the server side. The wait below passes only once a
		// different socket is registered for Ann.
		first.close();
		waitFor(() -> backend.push.online.get(ann) != null && backend.push.online.get(ann) != first);
		Socket second = backend.push.online.get(ann);
		// A connectivity change must also replace the connection, so the test waits for a third
		// socket.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> backend.push.online.get(ann) != null && backend.push.online.get(ann) != second);
		// A message sent after both reconnects must still arrive on the newest connection.
		bobQueue.put(new P2PMessagePackage(ann, "still there?"));
		waitFor(() -> !arrived.isEmpty());
		assertEquals("still there?", field(arrived.get(0).getSerializableExtra("realtime_message"), "content"));
	}

	@Test
	public void anotherUsersLoginReconnectsAsThemAndStoppingTheServiceCloses() throws Exception {
		// Logging Cid in should move the push connection to Cid, with Ann leaving the online map.
		int cid = TestUtils.login(backend, "13800000003", "Cid", "男").getId();
		waitFor(() -> backend.push.online.containsKey(cid) && !backend.push.online.containsKey(ann));
		service.destroy();
		// Nulled so tearDown does not destroy the service a second time.
		service = null;
		waitFor(() -> !backend.push.online.containsKey(cid));
		assertFalse(backend.push.online.containsKey(ann));
	}

	@Test
	public void unreachableServerIsTriedAgainAQuarterHourLater() throws Exception {
		List<String> tags = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				tags.add(intent.getStringExtra("tag"));
			}
		}, new IntentFilter("com.taobao.fario.ACTION_PUSH_SERVER_RECONNECT"));
		// With the push server down, each poll advances the main looper by 15 minutes until a
		// reconnect broadcast tagged "heart_beat" is seen.
		backend.push.stop();
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
			return tags.contains("heart_beat");
		});
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses, so the name
		// must be declared there.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
