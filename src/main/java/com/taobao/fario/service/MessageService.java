/*
 * Long-running service that keeps a background Receiver thread alive, stores arriving messages
 * through a SQLite-backed MessageDAO, and keeps the message count and its notification current.
 * onCreate loads the "message" preferences, builds the PromotionLock, opens the DAO on a separate
 * thread and registers receivers for login, message deletion, fetch results, promotion results and
 * reminder-setting changes. Each start makes sure the receiver thread is running. Once a user id
 * and nickname are known, it gives them to the Receiver and puts "start" on the stopper queue.
 * Binder clients read, page and remove messages, and the writes run on short-lived threads.
 */
package com.taobao.fario.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.message.Message;
import com.taobao.fario.connection.action.LocationRequester;
import com.taobao.fario.db.MessageDAO;
import com.taobao.fario.db.SqliteMessageDAOImpl;
import com.taobao.fario.service.message.AddMessages;
import com.taobao.fario.service.message.FarioNotification;
import com.taobao.fario.service.message.PromotionLock;
import com.taobao.fario.service.message.Receiver;
import com.taobao.fario.utils.ParseJson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageService extends Service {

	private static final String TAG = "MessageService";
	
	/**
	 * Static, so it is shared by every instance of the service. resetMessageSetting fills keys 1
	 * to 4 from the current user's reminder preferences, and the map is handed to each AddMessages
	 * task.
	 */
	private static final HashMap<Integer, Boolean> messageSettingMap = new HashMap<Integer, Boolean>();
	
	private MessageBinder messageBinder = new MessageBinder();
	
	/**
	 * Stays null until InitDB runs on its worker thread. Code that reaches it before then falls
	 * back; for example, getMessage returns an empty list.
	 */
	private MessageDAO messageDAO = null;
	
	/**
	 * 删除一条消息的广播事件监听
	 */
	private BroadcastReceiver deleteReceiver = null;
	
	/**
	 * 有新消息到达广播事件监听
	 */
	private BroadcastReceiver messageReceiver = null;
	
	private BroadcastReceiver messageFailReceiver = null;
	
	private SharedPreferences sharedPreferences = null;
	
	private SharedPreferences.Editor editor = null;
	
	/**
	 * Stays 0 until setUserId runs. DAO queries and AddMessages read the value held at the moment
	 * they are called.
	 */
	private int userId = 0;
	
	private Thread messageReceiveThread = null;
	
	private Receiver receiver = null;

	// 缓冲队列
	private LinkedBlockingQueue<String> stopper = new LinkedBlockingQueue<String>(
			3);
	
	protected LocationRequester locationRequester;
	
	private String sNumber;
	/** 活动锁 */
	private PromotionLock promotionLock;

	/**
	 * When a login arrives, it puts the user's id and nickname into the shared editor. If the
	 * Receiver is already running, it points the Receiver at that user and, if it has not started,
	 * signals it through stopper; otherwise it recreates the receiver thread. It then reloads the
	 * reminder settings and the count notification.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (UserInfo.isLogin()) {
				UserInfo userInfo = UserInfo.getCurrentUser();
				if (userInfo != null && userInfo.getId() != null && userInfo.getId() > 0 
						&& userInfo.getNickname() != null && userInfo.getNickname().length() > 0) {
					editor.putInt("userId", userInfo.getId());
					editor.putString("nickname", userInfo.getNickname());
					setUserId(userInfo.getId());
					if (receiver != null && receiver.getRunning()) {
						receiver.setUserId(userInfo.getId());
						receiver.setNickName(userInfo.getNickname());
						if (!receiver.getStart()) {
							try {
								// put blocks while the queue already holds its capacity of three
								// items.
								stopper.put("start"); // 启动接收服务起点
							} catch (InterruptedException e) { }
						}
					} else {
						keepMessageReceiver();
					}
					
					if (messageDAO != null) {
						resetMessageSetting(userId);
						int msgCount = messageDAO.count(userId);
						// The last argument is 1 when stored messages exist and -1 when the count
						// is zero.
						if (msgCount > 0) {
							FarioNotification.updateMessageCount(MessageService.this, editor, msgCount, 1);
						} else {
							FarioNotification.updateMessageCount(MessageService.this, editor, msgCount, -1);
						}
					}
				}
			} else {
				Log.d(TAG, "不应该在接受到登录成功的广播后，系统还处于未登录状态");
			}
		}
	};
	
	private BroadcastReceiver changeSettingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (messageDAO != null) {
				resetMessageSetting(userId);
			}
		}
	};
	
	/** 接收优惠信息广播 */
	private BroadcastReceiver updateLastPromotionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String respjson = intent.getStringExtra("results");
			// A plain substring test, so only the exact text {"code":201} matches; a response
			// spaced as {"code": 201} does not update the promotion time.
			if (respjson.contains("{\"code\":201}")) {
				if (editor != null) {
					promotionLock.setLastPromotion(System.currentTimeMillis());
				}
			}
		}
	};

	@Override
	public void onCreate() {
		sNumber = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
				.getDeviceId();
		sharedPreferences = getSharedPreferences("message",
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		
		if (promotionLock == null) {
			// Timestamps that were never stored start at 0, and the lock gets the same editor that
			// the rest of the service writes through.
			promotionLock = new PromotionLock(editor, sharedPreferences.getLong("last_promotion", 0),
					sharedPreferences.getLong("LAST_UPLOAD_LOCATION", 0), 
					sharedPreferences.getLong("LAST_RECEIVE_PROMOTION", 0));
		}
		
		// The DAO opens off the main thread while the receivers below are registered at once, so
		// they may fire before it is ready; that is why they check messageDAO first.
		new Thread(new InitDB()).start();
		
		deleteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// If the bundle has no "index" key, null is passed, and removeMessage ignores it.
				messageBinder.removeMessage((Integer)intent.getExtras().get("index"));
			}
		};
		registerReceiver(deleteReceiver, new IntentFilter(
				"com.taobao.fario.ACTION_MESSAGE_DELETED"));
		
		registerReceiver(updateLastPromotionReceiver, 
				new IntentFilter("com.taobao.fario.ACTION_LOCATION_REFRESH_SUCCESS_IGNORE"));
		
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String messagesResult = intent.getStringExtra("results");
				// indexOf must be greater than 0, so the marker cannot sit at position 0; for
				// example, in {"code":200,...} the text code":200 starts at index 2 and passes.
				if (messageDAO != null && messagesResult != null && messagesResult.indexOf("code\":200") > 0) {
					// Each successful result gets its own AddMessages thread, which receives the
					// userId value current at this moment.
					Thread t = new Thread(
							new AddMessages(
									MessageService.this,
									editor,
									messageDAO,
									messageSettingMap,
									promotionLock,
									userId,
									messagesResult));
					t.start();
				}
			}
		};
		registerReceiver(messageReceiver, new IntentFilter(
				"com.taobao.fario.ACTION_LOCATION_REFRESH_SUCCESS"));

		messageFailReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intent.getStringExtra("results");
			}
		};
		registerReceiver(messageFailReceiver, new IntentFilter(
				"com.taobao.fario.ACTION_LOCATION_REFRESH_FAIL"));
		IntentFilter loginIntentFilter = new IntentFilter();
		loginIntentFilter.addAction("com.taobao.fario.ACTION_USER_LOGIN");
		registerReceiver(loginReceiver, loginIntentFilter);
		
		registerReceiver(changeSettingReceiver, new IntentFilter("com.taobao.fario.REMIND_SETTING_CHANGED"));
		
        // Built with a second argument of 10 * 1000L = 10000. keepMessageReceiver builds its own
        // single-argument requester only when this field is null.
        locationRequester = new LocationRequester(this, 10 * 1000L);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The default onStartCommand forwards to onStart, so every startService call, including
		// those from BootReceiver, reaches this method.
		keepMessageReceiver();
		// 未登录
		if (!UserInfo.isLogin()) {
			// When not logged in, it recovers the user from saved preferences on a worker thread,
			// because that path may parse JSON and sleep.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// This local userId shadows the field; the field changes only through
					// setUserId below.
					int userId = sharedPreferences.getInt("userId", -1);
					String userNick = sharedPreferences.getString("nickname", "");
					// If the "message" preferences lack a valid id or nickname, it falls back to
					// the JSON stored under "userInfo" in the "user_info" preferences.
					if (userId < 0 || userNick.length() <= 0) {
						SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
						String content = sp.getString("userInfo", "");
						if (!TextUtils.isEmpty(content)) {
							UserInfo userInfo = ParseJson.jsonToObject(content, UserInfo.class, ParseJson.allFields(UserInfo.class));
							editor.putInt("userId", userId = userInfo.getId());
							editor.putString("nickname", userNick = userInfo.getNickname());
						}
					}
					// Proceeds only when the Receiver is running but has not started, so repeated
					// starts do not queue extra "start" signals.
					if (userId > 0 && userNick != null && userNick.length() > 0
							&& receiver != null && receiver.getRunning() && !receiver.getStart()) {
						setUserId(userId);
						// Waits once, for 2 seconds, for InitDB. If the DAO is still null, the
						// count update is skipped, but the Receiver is still started.
						if (messageDAO == null) {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) { }
						}
						if (messageDAO != null) {
							resetMessageSetting(userId);
							int msgCount = messageDAO.count(userId);
							if (msgCount > 0) {
								FarioNotification.updateMessageCount(MessageService.this, editor, msgCount, 1);
							} else {
								FarioNotification.updateMessageCount(MessageService.this, editor, msgCount, -1);
							}
						}
						receiver.setNickName(userNick);
						receiver.setUserId(userId);
						
						try {
							stopper.put("start"); // 启动接收服务起点
						} catch (InterruptedException e) { }
					}
				}
			}).start();
		} else if (receiver != null && receiver.getRunning()) {
			// Already logged in: this only refreshes the running Receiver's user and settings and
			// puts nothing on stopper.
			UserInfo userInfo = UserInfo.getCurrentUser();
			if (userInfo != null && userInfo.getId() != null && userInfo.getId() > 0 
					&& userInfo.getNickname() != null && userInfo.getNickname().length() > 0) {
				setUserId(userInfo.getId());
				resetMessageSetting(userId);
				receiver.setUserId(userInfo.getId());
				receiver.setNickName(userInfo.getNickname());
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messageBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		messageDAO.close();
		unregisterReceiver(deleteReceiver);
		unregisterReceiver(messageReceiver);
		unregisterReceiver(messageFailReceiver);
		unregisterReceiver(loginReceiver);
		unregisterReceiver(changeSettingReceiver);
		unregisterReceiver(updateLastPromotionReceiver);
		// Clears the running flag, which isRunning then treats as a stopped receiver.
		if (receiver != null) {
			receiver.setRunning(false);
		}
	}
	
	@Override 
	public void finalize() throws Throwable  { 
		super.finalize();
		if (receiver != null) {
			// Clears the running flag as in onDestroy, in case the instance is collected without
			// it.
			receiver.setRunning(false);
		}
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public void resetMessageSetting(int userId) {
		// Reads the per-user file, for example setting_42 for user 42. Any key that is absent
		// defaults to true.
		SharedPreferences sp = getSharedPreferences("setting_" + userId, Context.MODE_PRIVATE);
		messageSettingMap.put(1, sp.getBoolean("remind_before_one_day", true));
		messageSettingMap.put(2, sp.getBoolean("remind_follower", true));
		messageSettingMap.put(3, sp.getBoolean("remind_coment", true));
		messageSettingMap.put(4, sp.getBoolean("sys_recommend", true));
	}

	/* 激活消息接收,(被登陆成功广播调用) */
	private void keepMessageReceiver() {
		// Builds a new Receiver and thread only when isRunning reports false; otherwise it only
		// refreshes the network flag. Any exception is dropped without a log.
		try {
			if (!isRunning()) { // 未激活
				if (locationRequester == null) {
					locationRequester = new LocationRequester(this);
				}
				receiver = new Receiver(this, locationRequester, stopper,
						sNumber, promotionLock);
				setNetworkingStatus();
				messageReceiveThread = new Thread(receiver,
						"message-receiver-thread");
				messageReceiveThread.start();
			} else { // 已激活
				setNetworkingStatus();
			}
		} catch (Exception de) {
		}
	}

	/**
	 * Reports alive only if the thread is alive, the Receiver's running flag is true and its
	 * networking flag is non-null. In any other state, a non-null Receiver is flagged off and the
	 * old thread is interrupted, so keepMessageReceiver can replace both.
	 */
	private boolean isRunning() throws Exception {
		boolean currentStatus = false;

		if (messageReceiveThread != null && messageReceiveThread.isAlive()
				&& receiver != null && receiver.getRunning() != null
				&& receiver.getRunning() && receiver.getNetworkingOn() != null) {
			currentStatus = true;
		} else {
			if (receiver != null) {
				receiver.setRunning(false);
				if (messageReceiveThread != null) {
					messageReceiveThread.interrupt();
				}
			}
		}
		return currentStatus;
	}

	private void setNetworkingStatus() throws Exception {
		if (receiver != null) {
			ConnectivityManager mConnMgr = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A non-null active network counts as on; whether that network is actually connected
			// is not checked.
			if (mConnMgr != null && mConnMgr.getActiveNetworkInfo() != null) {
				receiver.setNetworkingOn(true);
			} else {
				receiver.setNetworkingOn(false);
			}
		}
	}
	
	/**
	 * Started once from each onCreate on a dedicated thread, so opening the database never blocks
	 * the main thread.
	 */
	class InitDB implements Runnable {
		
		public InitDB() {
			
		}
		
		@Override
		public void run() {
			messageDAO = new SqliteMessageDAOImpl(100, MessageService.this, promotionLock);
			messageDAO.open();
		}
		
	}
	
	/**
	 * Binder returned to every client; its calls act on the current userId field.
	 */
	public class MessageBinder extends Binder {
		public void removeMessage(Integer index) {
			if (messageDAO != null && index != null) {
				new Thread(new RemoveMessage(index)).start();
			}
		}
		
		public void removeAllMessage() {
			if (messageDAO != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						messageDAO.deleteAll(userId);
						// Sets both the stored count and the notification count to zero after
						// deleting the user's messages.
						FarioNotification.updateMessageCount(MessageService.this, editor, 0, -1);
						FarioNotification.notificationMsgCount(MessageService.this, 0);
					}
				}).start();
			}
		}
		
		/**
		 * Reads on the caller's thread, and returns an empty list while the DAO is not yet
		 * created.
		 */
		public List<Message> getMessage(Integer messageCount) {
			if (messageDAO != null) {
				return messageDAO.getMessage(messageCount, userId);
			} else {
				return new ArrayList<Message>();
			}
		}
		
		/**
		 * Runs asynchronously and returns nothing. Results arrive as an ACTION_GET_MORE_MESSAGE
		 * broadcast, and no broadcast is sent when the page is empty or the DAO is not ready.
		 */
		public void getMessage(Integer offset, Integer messageCount) {
			new Thread(new GetMoreMessage(offset, messageCount)).start();
		}
		
		public int getMessageCount() {
			// Returns 0 if "messageCount" was never stored or the preferences are not loaded.
			return sharedPreferences != null ? sharedPreferences.getInt("messageCount", 0) : 0;
		}
		
		private class GetMoreMessage implements Runnable {
			
			private Integer offset;
			
			private Integer messageCount;
			
			GetMoreMessage(Integer offset, Integer messageCount) {
				this.offset = offset;
				this.messageCount = messageCount;
			}

			@Override
			public void run() {
				List<Message> messageList =  null;
				if (messageDAO != null) {
					messageList = messageDAO.getMessage(offset, messageCount, userId);
				}
				if (messageList != null && messageList.size() > 0) {
					Intent intent = new Intent("com.taobao.fario.ACTION_GET_MORE_MESSAGE");
					// The cast requires the list type returned by the DAO to be Serializable.
					intent.putExtra("MESSAGE_LIST", (Serializable)messageList);
					sendBroadcast(intent);
				}
			}
			
		}

	}
	
	class RemoveMessage implements Runnable {
		
		private Integer index;
		
		RemoveMessage(Integer index) {
			this.index = index;
		}

		@Override
		public void run() {
			messageDAO.remove(index);
			// Recounts after the removal and passes 0 as the last argument, unlike the 1 or -1
			// used on login.
			FarioNotification.updateMessageCount(
					MessageService.this,
					editor, messageDAO.count(userId), 0);
		}
		
	}
	

}
