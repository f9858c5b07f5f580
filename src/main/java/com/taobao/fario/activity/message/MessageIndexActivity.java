/*
 * Shows the signed-in user's message list, which is filled from a bound MessageService rather than
 * when the activity is created. onCreate sets up views, preferences, the device id and the refresh
 * button, then only checks login. Each onResume binds the service, and onMessageResults then
 * rebuilds the adapter, updates the count and closes the page when no messages remain. onPause
 * unbinds. A button refresh (isRefresh) or a pull reload (isReload) sends one retrying POST, and
 * the @Receiver methods end the pending refresh from the broadcasts that follow, using isDuplicate
 * to skip repeated success broadcasts.
 */
package com.taobao.fario.activity.message;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.adapter.MessageAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.message.Message;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.service.MessageService;
import com.taobao.fario.service.message.FarioNotification;
import com.taobao.fario.view.MessageListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表页
 */
public class MessageIndexActivity extends BaseActivity implements AbsListView.OnScrollListener {

	/**
	 * Null until the service first connects; onMessageResults replaces it with a new adapter on
	 * every connection.
	 */
	private MessageAdapter messageAdapter = null;
	/**
	 * 首页布局
	 */
	private MessageListView messageIndexLayout;
	/**
	 * Set in onServiceConnected and used for the message count and for fetching message pages.
	 */
	private MessageService.MessageBinder messageBinder;
	/**
	 * Recreated on every onResume and unbound in onPause, so the binding only lasts while the page
	 * is in the foreground.
	 */
	private ServiceConnection connection;

	private SharedPreferences sharedPreferences = null;
	/**
	 * Passed to FarioNotification.updateMessageCount so the stored count can be written.
	 */
	private SharedPreferences.Editor editor = null;
	/**
	 * Device id, sent as "serialNumber" with every refresh request.
	 */
	private String sNumber;

	// 标识刷新或重试
	private boolean isReload = false;
	/**
	 * Set once a success broadcast reports code 200, so later success broadcasts for the same
	 * pending refresh are ignored; every completion path clears it again.
	 */
	private boolean isDuplicate = false;
	private ImageButton msgRefreshBtn;

	/**
	 * True from the refresh button's click until a broadcast ends the request; while it is set,
	 * further clicks do nothing.
	 */
	private boolean isRefresh = false;

	private ImageButton backBtn;

	private TextView messageTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_index_layout);
		initView();
		
		sharedPreferences = this.getSharedPreferences("message", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		sNumber = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		msgRefreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isRefresh) {
					isRefresh = true;
					showLoadingDialog();

					queryMoreData();
				}
			}
		});
		
	
		// Only checks login; the list itself is loaded once the service connects in onResume.
		loadData();
	}
	
	/**
	 * 捕获返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When this is the only activity or the last one recorded, the group list is brought
		// forward (REORDER_TO_FRONT reuses an existing instance) so the user does not leave the
		// app. Returning true consumes the key so default back handling does not also run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			// 如果没有其他页面
			if (this.getActivitysCount() < 2 || this.getLastActivity() instanceof MessageIndexActivity) {
				Intent intent = new Intent();
				intent.setClass(MessageIndexActivity.this, GroupListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				this.startActivity(intent);
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.setMessageDisplay(false);
		super.onDestroy();
		if (messageAdapter != null) {
			messageAdapter.clear();
		}

	}

	@Override
	public void onPause() {
		super.setMessageDisplay(false);
		// Null only if onPause runs before any onResume has created a connection.
		if (connection != null) {
			unbindService(connection);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.setMessageDisplay(true);
		super.onResume();
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				messageBinder = (MessageService.MessageBinder) service;
				// Runs on every connection, which means after each resume, so the list always
				// reflects the service's current messages.
				onMessageResults();
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};

		Intent intent = new Intent();
		intent.setAction("com.taobao.fario.service.MESSAGE_SERVICE");
		intent.setClass(this, MessageService.class);
		this.bindService(intent, connection, BIND_AUTO_CREATE);
		
		//返回按钮
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageIndexActivity.this.finish();
				
			}
		});
		
		
	}

	private void loadData() {
		// 判断是否登录，并显示和或登录
		UserInfo userInfo = getCurrentUser();
		
		//导航登录
		if (userInfo == null) {
			displayToast(R.string.no_login);
			Intent intent = new Intent();
			intent.setClass(this, LoginOrRegisterActivity.class);
			this.startActivityForResult(intent, 8888);
		}
		
	}

	public void onMessageResults() {
		List<Message> messages = new ArrayList<Message>();
		
		int messasgeCount = this.messageBinder.getMessageCount();
		this.writeMessageCount(messasgeCount);

		// Keeps the stored count and the notification in step with the service's count.
		FarioNotification.updateMessageCount(this, editor, messasgeCount, 0);
		
		// 剩余消息数
		if (messasgeCount <= 0) {
			// 如果没有其他页面
			if (this.getActivitysCount() < 2 || this.getLastActivity() instanceof MessageIndexActivity) {
				Intent intent = new Intent();
				intent.setClass(MessageIndexActivity.this, GroupListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				this.startActivity(intent);
			}
			this.finish();
		}

		// 获取消息
		try {
			// On an exception, messages stays the empty list, so the adapter below starts empty and
			// later broadcasts fill it.
			messages = this.messageBinder.getMessage(Integer.valueOf(10));
		} catch (Exception e) {
			handle(e);
		}

		// 加载消息列表页
		if (messages != null) {
			messageAdapter = new MessageAdapter(this, messages,messageIndexLayout);
			messageAdapter.setUserInfo(getCurrentUser());
			messageAdapter.setInflater(this.inflater);
			messageAdapter.setImageLoader(imageLoader);

			messageIndexLayout.setAdapter(messageAdapter);
			// 监听列表项点击事件
			messageIndexLayout.setOnItemClickListener(messageAdapter);
			messageIndexLayout.setOnScrollListener(this);
			// Pull-to-refresh marks a reload and clears isDuplicate so that the next success
			// broadcast is evaluated.
			messageIndexLayout.setOnRefreshListener(new MessageListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					isReload = true;
					isDuplicate = false;
					queryMoreData();
				}
			});
			
					

		}

		// Only ten messages are shown first; with more than ten, a second binder call is made with
		// 10 and 90, and its result is not kept here.
		if(messasgeCount > 10){
			this.messageBinder.getMessage(Integer.valueOf(10),Integer.valueOf(90));
		}
		
		
	}

	@Override
	protected void setViewActions() {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		this.messageIndexLayout.onScroll(view, firstVisibleItem, visibleItemCount,totalItemCount);
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Warns when scrolling stops on the last row and no pull reload is running. For example,
		// with 12 rows the warning shows once the last visible position is 11.
		if (!isReload && SCROLL_STATE_IDLE == scrollState) {
			// 最后一屏且不是重新加载
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				displayToast(R.string.no_more_message);
			}
		}
	}

	private void writeMessageCount(int messageCount) {
		if (messageCount > 0) {
			this.messageTitle.setText("左右动态");
		}else{
			this.messageTitle.setText("左右动态");
		}

	}

	public void onMessageChange(Context context, Intent intent) {
		// The "msgCount" extra must be an Integer; unboxing a missing value throws.
		int msgCount = (Integer) intent.getExtras().get("msgCount");
		this.writeMessageCount(msgCount);
	}

	@Receiver(actions = "com.taobao.fario.ACTION_GET_MORE_MESSAGE")
	public void getMoreMessage(Context context, Intent intent) {
		@SuppressWarnings("unchecked")
		List<Message> messages = (List<Message>) intent.getExtras().get("MESSAGE_LIST");
		// Appends after the rows already shown.
		messageAdapter.getData().addAll(messages);
		messageAdapter.notifyDataSetChanged();
	}

	// 加载更多数据
	private void queryMoreData() {

		// The result comes back only as the SUCCESS or FAIL broadcast handled below. This needs a
		// signed-in user, because getCurrentUser() is dereferenced.
		ClientRequest.httpPostRetry(this, null, R.string.set_message_getMessage, "com.taobao.fario.ACTION_LOCATION_REFRESH_SUCCESS",
				"com.taobao.fario.ACTION_LOCATION_REFRESH_FAIL", 0, "userId", getCurrentUser().getId(), "serialNumber", sNumber);
	}

	@Receiver(actions = "com.taobao.fario.ACTION_MESSAGE_NOT_NEED")
	public void onQueryMoreDataNotNeed(Context context, Intent intent) {

		// A reload and a button refresh can both be pending, so each is ended on its own.
		if (this.isReload) {
			this.messageIndexLayout.onRefreshComplete();
			isReload = false;
			isDuplicate = false;
		}
		if (this.isRefresh) {
			dismissLoadingDialog();
			isRefresh = false;
			isDuplicate = false;
		}
	}

	@Receiver(actions = "com.taobao.fario.ACTION_LOCATION_REFRESH_FAIL")
	public void onQueryMoreDataFailed(Context context, Intent intent) {

		if (this.isReload) {
			this.messageIndexLayout.onRefreshComplete();
			isReload = false;
			isDuplicate = false;
			displayToast(R.string.connect_to_server_timeout);
		}
		if (this.isRefresh) {
			dismissLoadingDialog();
			isRefresh = false;
			isDuplicate = false;
			displayToast(R.string.connect_to_server_timeout);
		}

	}

	@Receiver(actions = "com.taobao.fario.ACTION_LOCATION_REFRESH_SUCCESS")
	public void onQueryMoreData(Context context, Intent intent) {

		// 避免多次多次执行相同代码
		if ((this.isReload || isRefresh) && !isDuplicate) {
			// 判断是否有数据
			String messagesResult = intent.getStringExtra("results");
			if (messagesResult != null && messagesResult.indexOf("code\":200") > 0) {
				isDuplicate = true;
				return;
			} else {
				// 关闭下拉
				if (this.isReload) {
					this.messageIndexLayout.onRefreshComplete();
					isReload = false;
					isDuplicate = false;
				}
				if (this.isRefresh) {
					dismissLoadingDialog();
					isRefresh = false;
					isDuplicate = false;
				}
			}
		}

	}

	/**
	 * Runs onMessageChange for each arrival; the rest acts only while a reload or refresh is
	 * pending.
	 */
	@Receiver(actions = "com.taobao.fario.ACTION_MESSAGE_ARRIVED")
	public void onQueryMoreDataSucceed(Context context, Intent intent) {
		onMessageChange(context, intent);

		// 避免首页正常显示的消息也会被拉取
		if (this.isReload || isRefresh) {
			// 关闭下拉
			if (this.isReload) {
				this.messageIndexLayout.onRefreshComplete();
				isReload = false;
				isDuplicate = false;
			}
			if (this.isRefresh) {
				dismissLoadingDialog();
				isRefresh = false;
				isDuplicate = false;
			}

			// New messages are inserted at position 0, so they appear above the existing rows.
			int msgCount = (Integer) intent.getExtras().get("msgCount");
			if (msgCount > 0) {
				List<Message> messages = this.messageBinder.getMessage(msgCount);
				messageAdapter.getData().addAll(0, messages);
				messageAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void bindExternalData() {

	}
}
