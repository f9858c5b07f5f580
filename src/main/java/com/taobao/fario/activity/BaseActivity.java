/*
 * Provides a shared Android activity base with a sliding side menu. It gives subclasses toasts,
 * one reusable loading dialog, and login checks that open the login screen with request code 8888
 * and replay a saved click after a successful login. It also fills null View fields by reflection
 * from R.id names. Methods annotated with Receiver are scanned once per class into a static map
 * keyed by action, phase and class; broadcast receivers built from that map are registered in
 * onCreate or onResume and removed in onDestroy or onPause. A static list tracks live instances so
 * doShutdown can finish them. Upload progress returns through CallBackProgressDialog, which posts
 * callbacks onto a view so they reach the onUpload hooks and the UploadProgressBar widgets.
 */
package com.taobao.fario.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.taobao.fario.R;
import com.taobao.fario.activity.common.SettingActivity;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.activity.message.MessageIndexActivity;
import com.taobao.fario.activity.user.FriendMenuActivity;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.activity.user.UserProfileEditActivity;
import com.taobao.fario.activity.user.UserRelationActivity;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.Connector;
import com.taobao.fario.connection.action.LocationRequester;
import com.taobao.fario.exception.OneMethodRegistTooManyActionException;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.CacheUtils;
import com.taobao.fario.utils.ErrorHandlerUtils;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.utils.StringUtils;
import com.taobao.fario.view.CustomDialog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseActivity extends SlidingFragmentActivity {

	/**
	 * Dialog id handled by onCreateDialog; every showLoadingDialog overload passes it to
	 * showDialog.
	 */
	protected static final int LOADING_DIALOG = 0;
	/**
	 * Static, so it is shared by every activity. A view stored by setCurrentClickedView is clicked
	 * again by whichever activity's onLoginComplete first sees RESULT_OK, and is then cleared.
	 */
	private static View viewBeClickBeforeLogin;// 记录登陆的动作
	/**
	 * Maps (action, phase, class) to the annotated handler and is shared by all subclasses;
	 * initReceivers fills it. Keys ignore the method name, so a second method in the same class
	 * with the same action and phase replaces the first.
	 */
	private static final HashMap<RegisterInfo, Method> methodCache = new HashMap<RegisterInfo, Method>(
			128);
	/**
	 * Classes already scanned by initReceivers, so each class's methods are reflected only once
	 * per process.
	 */
	private static final ArrayList<Class<?>> classCache = new ArrayList<Class<?>>(
			50);

	protected final AsyncImageLoader imageLoader = new AsyncImageLoader(true,
			false);

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CacheUtils.onLowMemory();
	};

	protected final void displayToast(String message) {
		displayToast(message, false);

	}

	protected final void displayToast(String message, boolean inCenter) {
		// An empty or null message falls back to the server-timeout string, so callers can pass a
		// possibly missing error text straight through.
		if (TextUtils.isEmpty(message)) {
			Toast.makeText(this, R.string.connect_to_server_timeout,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast toast = Toast.makeText(this.getApplicationContext(), message,
					Toast.LENGTH_SHORT);
			if (inCenter) {
				toast.setGravity(Gravity.CENTER, 0, 0);
			}
			toast.show();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 8888 is the request code that doCheckLogin and the side-menu items use when they open
		// LoginOrRegisterActivity, so only those results reach onLoginComplete.
		if (requestCode == 8888) {
			onLoginComplete(resultCode, data);
		}
	}

	protected final void displayToast(int id) {
		String message = getString(id);
		displayToast(message, false);
	}

	protected final void displayToast(int id, boolean inCenter) {
		String message = getString(id);
		displayToast(message, inCenter);
	}

	/**
	 * Static so that doCheckLogin can use it without a BaseActivity instance. It inflates the
	 * custom my_toast layout instead of the default toast view and sets the text from the resource
	 * id.
	 */
	private final static void displayToast(int id, LayoutInflater inflater,
			Activity context, boolean inCenter) {
		View toastRoot = inflater.inflate(R.layout.my_toast, null);
		Toast toast = new Toast(context);
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toast_message);
		tv.setText(id);
		if (inCenter) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();

	}

	protected final void handle(Throwable e) {
		ErrorHandlerUtils.handle(e);
	}

	protected LayoutInflater inflater;
	protected LocationRequester locationRequester;

	protected BaseActivity getThis() {
		return this;
	}

	/**
	 * Uses inflater, which is only set in onCreate, so this must not be called before then.
	 */
	protected boolean checkLogin() {
		return doCheckLogin(this, inflater);
	}

	/**
	 * Returns true when a user is logged in. Otherwise it shows the no-login toast, starts the
	 * login screen for request 8888 and returns false. A click saved with setCurrentClickedView is
	 * then replayed by onLoginComplete if the login succeeds.
	 */
	protected static boolean doCheckLogin(Activity context,
			LayoutInflater inflater) {
		boolean hasLogin;
		if (!UserInfo.isLogin()) {
			BaseActivity.displayToast(R.string.no_login, inflater, context,
					false);
			Intent intent = new Intent();
			intent.setClass(context, LoginOrRegisterActivity.class);
			context.startActivityForResult(intent, 8888);
			hasLogin = false;
		} else {
			hasLogin = true;
		}
		return hasLogin;
	}

	/**
	 * Empty hooks for subclasses to override; CallBackProgressDialog calls them, on the UI thread
	 * when it was built with a view.
	 */
	protected void onUploadSuccess(List<String> returnUrls) {
	}

	protected void onUploadComplete(List<String> returnUrls) {
	}

	protected void onUploadFailue(int total) {

	}

	/**
	 * With a non-null view it shows a ProgressDialog whose content is upload_file_progress_view,
	 * binds the widgets into an UploadProgressBar through initView, and keeps both in the
	 * callback. With null, no dialog is shown, and the callback only forwards success, failure and
	 * completion on the caller's thread.
	 */
	protected CallBackProgressDialog createUploadProgressDialog(
			View aNotNullView) {
		CallBackProgressDialog callBackProgressDialog = new CallBackProgressDialog(
				aNotNullView);
		if (aNotNullView != null) {
			ProgressDialog dialog = new ProgressDialog(this);
			View contentView = inflater.inflate(
					R.layout.upload_file_progress_view, null);
			UploadProgressBar uploadProgressBar = new UploadProgressBar();
			initView(uploadProgressBar, contentView);
			dialog.show();
			dialog.setContentView(contentView);
			callBackProgressDialog.viewCache = uploadProgressBar;
			callBackProgressDialog.dialog = dialog;
		}
		return callBackProgressDialog;
	}

	/**
	 * Text for the loading dialog. It is read only when the dialog is first built, so later calls
	 * with different text do not change a dialog that already exists.
	 */
	private String loadingText;
	private Dialog loadingDialog;

	protected void showLoadingDialog() {
		loadingText = getString(R.string.loading);
		this.showDialog(LOADING_DIALOG);
	}

	protected void showLoadingDialog(String loadintText) {
		loadingText = loadintText;
		this.showDialog(LOADING_DIALOG);
	}

	protected void showLoadingDialog(int id) {
		loadingText = getString(id);
		this.showDialog(LOADING_DIALOG);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case LOADING_DIALOG:
			if (loadingDialog == null) {
				View dialogView = inflater.inflate(
						R.layout.fario_progress_dialog, null);
				TextView loadingTextView = (TextView) dialogView
						.findViewById(R.id.loading_text);
				loadingTextView.setText(loadingText);
				CustomDialog.Builder builder = new CustomDialog.Builder(this);
				builder.setInProgressMode(true);
				builder.setContentView(dialogView);
				loadingDialog = builder.create();
			}
			loadingDialog.show();
			result = loadingDialog;
			break;
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	/**
	 * Does nothing when no loading dialog was ever built or when it is already hidden; onDestroy
	 * calls it as part of teardown.
	 */
	protected void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.locationRequester = new LocationRequester(this);
		addActivityToList();
		onRestoreInstanceState(savedInstanceState);
		inflater = getLayoutInflater();
		initReceivers();
		registerOnCreateReceiver();

	}

	/**
	 * Registers one receiver for all on_create actions of this class; it stays registered until
	 * onDestroy. Each broadcast looks up the method by its action and calls it with (context,
	 * intent), so annotated methods must take exactly those two parameters.
	 */
	private void registerOnCreateReceiver() {
		List<String> actions = getOnCreateActions();
		if (actions != null && actions.size() > 0) {
			onCreateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action != null) {
						Method method = getMethod(action, "on_create");
						if (method != null) {
							try {
								method.invoke(getThis(), context, intent);
							} catch (IllegalArgumentException cause) {
								// A handler with the wrong parameter list surfaces here as
								// IllegalArgumentException, rethrown unchanged.
								throw cause;
							} catch (IllegalAccessException cause) {
								throw new RuntimeException(cause);
							} catch (InvocationTargetException cause) {
								// Exceptions from the handler itself are unwrapped. A
								// RuntimeException cause is rethrown as it is, and anything else
								// is wrapped in a RuntimeException, so no failure is swallowed.
								Throwable realCause = cause.getCause();
								if (realCause != null
										&& realCause instanceof RuntimeException) {
									throw (RuntimeException) realCause;
								} else {
									throw new RuntimeException(cause);
								}
							}
						}
					}
				}
			};
			registerReceiver(onCreateReceiver, actions);
		}
	}

	/**
	 * Collects actions registered for this exact class in the on_create phase. Classes are
	 * compared by identity, so a subclass does not pick up handlers declared on its parent.
	 */
	private List<String> getOnCreateActions() {
		Set<RegisterInfo> keySet = methodCache.keySet();
		List<String> results = new ArrayList<String>();
		for (RegisterInfo ri : keySet) {
			if ("on_create".equals(ri.phase)
					&& ri.activity == getClass()) {
				results.add(ri.action);
			}
		}
		return results;
	}

	/**
	 * Returns the in-memory user when one is set. Otherwise it parses the JSON stored under
	 * userInfo in the user_info preferences and caches the result in UserInfo. Returns null when
	 * nothing is stored or parsing yields null.
	 */
	public UserInfo getCurrentUser() {
		UserInfo userInfo = UserInfo.getCurrentUser();
		if (userInfo == null) {
			String content = getSharedPreferences(
					"user_info", MODE_PRIVATE)
					.getString("userInfo", "");
			if (!TextUtils.isEmpty(content)) {
				userInfo = ParseJson.jsonToObject(content, UserInfo.class,
						ParseJson.allFields(UserInfo.class));
				if (userInfo != null) {
					UserInfo.setCurrentUser(userInfo);
				}
			}
		}
		return userInfo;

	}

	/**
	 * Goes through getCurrentUser and so can load the user from preferences first, whereas
	 * doCheckLogin asks UserInfo.isLogin directly.
	 */
	protected boolean isLogin() {
		return getCurrentUser() != null;
	}

	private BroadcastReceiver onCreateReceiver;
	private BroadcastReceiver onResumeReceiver;

	private BroadcastReceiver messageChangeReceiver;

	/**
	 * Same as registerOnCreateReceiver but for the on_resume phase. It is called on every onResume
	 * and undone in onPause, so these handlers receive broadcasts only between those two calls.
	 */
	private void registerOnResumeReceiver() {
		List<String> actions = getOnResumeActions();
		if (actions != null && actions.size() > 0) {
			onResumeReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action != null) {
						Method method = getMethod(action, "on_resume");
						if (method != null) {
							try {
								method.invoke(getThis(), context, intent);
							} catch (IllegalArgumentException cause) {
								throw cause;
							} catch (IllegalAccessException cause) {
								throw new RuntimeException(cause);
							} catch (InvocationTargetException cause) {
								Throwable realCause = cause.getCause();
								if (realCause != null
										&& realCause instanceof RuntimeException) {
									throw (RuntimeException) realCause;
								} else {
									throw new RuntimeException(cause);
								}
							}
						}
					}
				}
			};
			registerReceiver(onResumeReceiver, actions);
		}
	}

	private List<String> getOnResumeActions() {
		Set<RegisterInfo> keySet = methodCache.keySet();
		List<String> results = new ArrayList<String>();
		for (RegisterInfo ri : keySet) {
			if ("on_resume".equals(ri.phase)
					&& ri.activity == getClass()) {
				results.add(ri.action);
			}
		}
		return results;
	}

	/**
	 * All actions go into one IntentFilter, so a single receiver handles them and dispatches on
	 * the intent's action.
	 */
	private void registerReceiver(BroadcastReceiver receiver,
			List<String> actions) {
		if (actions != null) {
			IntentFilter filter = new IntentFilter();
			for (String action : actions) {
				filter.addAction(action);
			}
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerOnResumeReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity();
		dismissLoadingDialog();
		// Also removes messageChangeReceiver set up by initMessageView; the on_resume receiver was
		// already removed in onPause.
		unregisterOnCreateReceiver();
	}

	/**
	 * Unregister errors are ignored and the fields are cleared, so a second call, such as the one
	 * from finalize, finds null fields and does nothing.
	 */
	synchronized private void unregisterOnCreateReceiver() {
		if (onCreateReceiver != null) {

			try {
				unregisterReceiver(onCreateReceiver);
			} catch (Exception cause) {
			}
			onCreateReceiver = null;

		}
		if (messageChangeReceiver != null) {
			try {
				unregisterReceiver(messageChangeReceiver);
			} catch (Exception cause) {
			}
			messageChangeReceiver = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterOnResumeReceiver();
	}

	synchronized private void unregisterOnResumeReceiver() {
		if (onResumeReceiver != null) {
			try {
				unregisterReceiver(onResumeReceiver);
			} catch (Exception cause) {
			}
			onResumeReceiver = null;
		}
	}

	/**
	 * Runs once per concrete class and scans only the methods declared directly on that class, not
	 * inherited ones. Each action of a Receiver method becomes its own key. An annotation with
	 * more than two actions fails with OneMethodRegistTooManyActionException.
	 */
	private void initReceivers() {
		Class<?> klazz = this.getClass();
		if (!classCache.contains(klazz)) {
			classCache.add(klazz);
			Method[] methods = klazz.getDeclaredMethods();
			for (Method method : methods) {
				boolean hasAnnotation = method
						.isAnnotationPresent(Receiver.class);
				if (hasAnnotation) {
					Receiver annotation = method.getAnnotation(Receiver.class);
					String[] actions = annotation.actions();
					if (actions.length > 2) {
						throw new OneMethodRegistTooManyActionException(
								this.getString(R.string.not_allow_to_handle_more_than_tow_action_tips));
					}
					String phase = annotation.phase();
					for (int i = 0; i < actions.length; i++) {
						methodCache.put(new RegisterInfo(actions[i], phase,
								klazz, method.getName()), method);
					}
				}
			}

		}

	}

	/**
	 * Builds a lookup key without a method name. RegisterInfo equality ignores that name, so
	 * action, phase and this class alone select the handler, or null when none matches.
	 */
	private Method getMethod(String action, String phase) {
		return methodCache.get(new RegisterInfo(action, phase, this.getClass(),
				null));
	}

	protected void menuFragment() {
		menuFragment(this, getSlidingMenu());
	}

	/**
	 * Static so other activities can reuse the same menu setup. It sets a 50 shadow width and an
	 * 80 behind offset, opens the menu only by dragging from the margin, then wires the menu
	 * items.
	 */
	static void menuFragment(final Activity act, SlidingMenu slidingMenu) {
		slidingMenu.setShadowWidth(50);
		slidingMenu.setBehindOffset(80);
		slidingMenu.setFadeDegree(0.35f);// 滑动过程的渐变程度
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN); // 设置菜单打开位置
		slidingMenuTouch(act, slidingMenu);
	}

	/*
	 * 点击事件
	 */
	private static void slidingMenuTouch(final Activity act, SlidingMenu slidingMenu) {
		slidingMenu.findViewById(R.id.user_friend_nav_layout)
				.setOnClickListener(new View.OnClickListener() {
					// 关注
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						if (!UserInfo.isLogin()) {
							Toast.makeText(act,
									R.string.no_login, Toast.LENGTH_SHORT)
									.show();
							intent.setClass(act,
									LoginOrRegisterActivity.class);
							act.startActivityForResult(intent, 8888);
						} else {
							intent.setClass(act,
									UserRelationActivity.class);
							intent.putExtra("userId",
									UserInfo.getCurrentUserId());
							intent.putExtra("nickname", UserInfo
									.getCurrentUser().getNickname());
							act.startActivity(intent);
						}
					}
				});
		slidingMenu.findViewById(R.id.find_friend_nav_layout)
				.setOnClickListener(new View.OnClickListener() {
					// 找朋友
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						if (!UserInfo.isLogin()) {
							Toast.makeText(act,
									R.string.no_login, Toast.LENGTH_SHORT)
									.show();
							intent.setClass(act,
									LoginOrRegisterActivity.class);
							act.startActivityForResult(intent, 8888);
						} else {
							intent.setClass(act,
									FriendMenuActivity.class);
							intent.putExtra("userId",
									UserInfo.getCurrentUserId());
							act.startActivity(intent);
						}

					}
				});
		slidingMenu.findViewById(R.id.user_group_nav_layout)
				.setOnClickListener(new View.OnClickListener() {
					// 我的群
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						if (!UserInfo.isLogin()) {
							Toast.makeText(act,
									R.string.no_login, Toast.LENGTH_SHORT)
									.show();
							intent.setClass(act,
									LoginOrRegisterActivity.class);
							act.startActivityForResult(intent, 8888);
						} else {
							intent.setClass(act,
									UserGroupActivity.class);
							intent.putExtra("userId",
									UserInfo.getCurrentUserId());
							intent.putExtra("nickname", UserInfo
									.getCurrentUser().getNickname());
							act.startActivity(intent);
						}
					}
				});
		slidingMenu.findViewById(R.id.user_profile_nav_layout)
				.setOnClickListener(new View.OnClickListener() {
					// 个人资料
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						if (!UserInfo.isLogin()) {
							Toast.makeText(act,
									R.string.no_login, Toast.LENGTH_SHORT)
									.show();
							intent.setClass(act,
									LoginOrRegisterActivity.class);
							act.startActivityForResult(intent, 8888);
						} else {
							intent.setClass(act,
									UserProfileEditActivity.class);
							intent.putExtra("userId",
									UserInfo.getCurrentUserId());
							act.startActivity(intent);
						}
					}
				});
		slidingMenu.findViewById(R.id.setting_nav_layout)
				.setOnClickListener(new View.OnClickListener() {
					// 设置
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						if (!UserInfo.isLogin()) {
							Toast.makeText(act,
									R.string.no_login, Toast.LENGTH_SHORT)
									.show();
							intent.setClass(act,
									LoginOrRegisterActivity.class);
							act.startActivityForResult(intent, 8888);
						} else {
							intent.setClass(act,
									SettingActivity.class);
							act.startActivity(intent);
						}
					}
				});
	}

	// 抽取到侧边栏
	protected void initView() {
		// Binds this activity's own null View fields first, then installs user_index_layout behind
		// the content and turns off dragging the top view open; menuFragment sets margin dragging
		// instead.
		initView(this, this);
		setBehindContentView(R.layout.user_index_layout);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}

	/**
	 * For each class, the View fields and resource ids found on the first initView call; later
	 * calls reuse these pairs without searching R.id again.
	 */
	private static final HashMap<Class<?>, HashMap<Field, Integer>> ALL_CLASS_FIELD_CACHE = new HashMap<Class<?>, HashMap<Field, Integer>>(
			32);

	/**
	 * Fills each null View field of layout with root.findViewById, taking the id from R.id by the
	 * field's name; root must be an Activity or a View. On a class's first call, only fields that
	 * were null and had a matching id are cached. A field that already held a view then, or had no
	 * id, is never bound on later calls.
	 */
	public static void initView(Object layout, Object root) {
		Class<View> viewClass = View.class;
		Class<?> layoutClass = layout.getClass();
		if (ALL_CLASS_FIELD_CACHE.containsKey(layoutClass)) {
			HashMap<Field, Integer> allViewIDs = ALL_CLASS_FIELD_CACHE
					.get(layoutClass);
			for (Map.Entry<Field, Integer> entry : allViewIDs.entrySet()) {
				try {
					setValue(entry.getKey(), layout, root,
							entry.getValue().intValue());
				} catch (Exception cause) {
					Log.w("BaseActivity", cause);
				}
			}

		} else {
			Class<R.id> viewId = R.id.class;
			Field[] declaredFields = layoutClass.getDeclaredFields();
			HashMap<Field, Integer> allFields = new HashMap<Field, Integer>(16);
			// The map is stored before it is filled, so a class whose fields all fail still counts
			// as scanned.
			ALL_CLASS_FIELD_CACHE.put(layoutClass, allFields);
			for (Field field : declaredFields) {
				boolean assignableFrom = viewClass.isAssignableFrom(field
						.getType());
				try {
					if (assignableFrom) {
						field.setAccessible(true);
						Object object = field.get(layout);
						if (object == null) {
							String fieldName = field.getName();
							// 先按下划线风格的资源ID名查找
							String underscore = StringUtils
									.underscore(fieldName);
							Field fieldId;
							try {
								fieldId = viewId.getField(underscore);
							} catch (Exception cause) {
								// If the underscored name is missing, the plain field name is
								// tried. If that is missing too, the outer catch logs it and the
								// field stays unbound.
								fieldId = viewId.getField(fieldName);
							}
							int id = ((Integer) fieldId.get(viewId))
									.intValue();
							allFields.put(field, Integer.valueOf(id));
							setValue(field, layout, root, id);
						}
					}
				} catch (Exception cause) {
					Log.w("BaseActivity", cause);
				}
			}
		}

	}

	/**
	 * Never overwrites a field that already holds a view. When the id is not in root's tree,
	 * findViewById returns null and the field stays null.
	 */
	private static void setValue(Field field, Object thisObjec, Object rootView,
			int id) throws IllegalArgumentException, IllegalAccessException {
		if (field.get(thisObjec) == null) {
			View view;
			if (rootView instanceof Activity) {
				view = ((Activity) rootView).findViewById(id);
			} else {
				view = ((View) rootView).findViewById(id);
			}
			field.set(thisObjec, view);
		}
	}

	protected abstract void setViewActions();

	protected abstract void bindExternalData();

	/**
	 * Only RESULT_OK replays the stored click, so the user's interrupted action continues, and
	 * clearing it makes it run once. On any other result the stored view is kept for a later
	 * successful login.
	 */
	protected void onLoginComplete(int resultCode, Intent data) {
		if (resultCode == RESULT_OK && viewBeClickBeforeLogin != null) {
			viewBeClickBeforeLogin.performClick();
			viewBeClickBeforeLogin = null;
		}
	}

	public static void setCurrentClickedView(View view) {
		viewBeClickBeforeLogin = view;
	}

	/**
	 * Key for methodCache. hashCode and equals use only action, phase and class (by identity);
	 * methodName is carried just for toString.
	 */
	private static class RegisterInfo {
		private final String action;

		private final String phase;

		private final Class<?> activity;

		private final String methodName;

		@Override
		public String toString() {
			return "action: " + action + ";phase: " + phase + "; method name: "
					+ methodName;
		}

		public RegisterInfo(String action, String phase, Class<?> activity,
				String methodName) {
			super();
			this.action = action;
			this.phase = phase;
			this.activity = activity;
			this.methodName = methodName;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + action.hashCode();
			result = prime * result + activity.hashCode();
			result = prime * result + phase.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			RegisterInfo other = (RegisterInfo) obj;
			return activity == other.activity && action.equals(other.action)
					&& phase.equals(other.phase);
		}

	}

	@Override
	protected void finalize() throws Throwable {
		unregisterOnCreateReceiver();
		unregisterOnResumeReceiver();
		super.finalize();
	}

	@Override
	public int getUserId() {
		// Returns -1 when no user is found either in memory or in preferences.
		return isLogin() ? getCurrentUser().getId() : -1;
	}
	
	private static boolean messageON = false;
	protected void setMessageDisplay(boolean isDisplay) {
		messageON = isDisplay;
	}

	/**
	 * Binds dynamic_button and sets it from the counts saved in the message preferences. It then
	 * listens for com.taobao.fario.ACTION_MESSAGE_ARRIVED broadcasts, whose msgCount extra updates
	 * the button. It must run after setContentView because the button is looked up in the layout;
	 * the receiver is removed in onDestroy.
	 */
	protected void initMessageView(Integer titleId) {

		messageChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				writeMessageCount((Integer) intent.getExtras().get(
						"msgCount"));
			}
		};

		messageDynamic = (ImageButton) findViewById(R.id.dynamic_button);
		SharedPreferences sharedPreferences = getSharedPreferences(
				"message", MODE_PRIVATE);
		int messasgeCount = sharedPreferences.getInt(
				"messageCount", 0);
		int newMessageCount = sharedPreferences.getInt(
				"newMessageCount", 0);
		// With no messages at all the count becomes -1, which hides the button even when
		// newMessageCount is positive; for example, messageCount 0 with 3 new hides it.
		if (messasgeCount <= 0) {
			newMessageCount = -1;
		}
		writeMessageCount(newMessageCount);
		registerReceiver(messageChangeReceiver, new IntentFilter(
				"com.taobao.fario.ACTION_MESSAGE_ARRIVED"));
			
	}

	protected void displayMessage() {
		Intent intent = new Intent();
		intent.setClass(this, MessageIndexActivity.class);
		startActivity(intent);
	}

	/**
	 * A negative count hides the button, zero shows the plain background, and any positive count
	 * shows the new-message background; the number itself is never displayed.
	 */
	private void writeMessageCount(int messageCount) {
		if (messageCount < 0) {
			messageDynamic.setVisibility(View.INVISIBLE);
		} else if (messageCount == 0) {
			messageDynamic.setVisibility(View.VISIBLE);
			messageDynamic.setBackgroundResource(R.drawable.dynamic_btn_bg);
		} else {
			messageDynamic.setVisibility(View.VISIBLE);
			messageDynamic
					.setBackgroundResource(R.drawable.dynamic_new_btn_bg);
		}
	}
	private ImageButton messageDynamic;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the id, nickname, gender and head image URL so that onRestoreInstanceState can
		// rebuild the current user from the bundle.
		super.onSaveInstanceState(outState);
		UserInfo userInfo = getCurrentUser();
		if (userInfo != null) {
			outState.putInt("userId",
					userInfo.getId());
			outState.putString("nickName",
					userInfo.getNickname());
			outState.putString("gender",
					userInfo.getGender());
			outState.putString("headImgUrl",
					userInfo.getHeadImgUrl());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);
			UserInfo userInfo = new UserInfo();
			// A missing "userId" reads as 0; it means nobody was logged in, so no user is set.
			userInfo.setId(savedInstanceState
					.getInt("userId"));
			userInfo.setNickname(savedInstanceState
					.getString("nickName"));
			userInfo.setGender(savedInstanceState
					.getString("gender"));
			userInfo.setHeadImgUrl(savedInstanceState
					.getString("headImgUrl"));
			if (savedInstanceState.containsKey("userId")) {
				UserInfo.setCurrentUser(userInfo);
			}
		}
	}

	/**
	 * Asks for confirmation first. Only the exit button calls doShutdown; cancel just closes the
	 * dialog.
	 */
	public static void shutdownApp(final Activity act) {
		Dialog confirmExitDialog = new CustomDialog.Builder(act)
				.setTitle(R.string.confirm_exit)
				.setPositiveButton(R.string.exit,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								doShutdown();
							}
						})
				.setNegativeButton(R.string.cancel,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		confirmExitDialog.show();
	}

	/**
	 * Finishes every tracked activity but keeps the first GroupListActivity in the list for last,
	 * so it closes after the others. Activities leave the list in their own onDestroy, not through
	 * this loop.
	 */
	public static void doShutdown() {
		CacheUtils.removeCacheIfNecessary();
		final int size = allActivitys.size();
		Activity lastActivity = null;
		for (int i = 0; i < size; i++) {
			try {
				Activity activity = allActivitys.get(i);
				if (activity instanceof GroupListActivity) {
					if (lastActivity == null) {
						lastActivity = activity;
					} else {
						activity.finish();
					}
				} else {
					activity.finish();
				}
			} catch (Exception e) {
				// On any error the index is reset while entries remain, so the scan goes on from
				// near the start; with an empty list the loop stops.
				if (allActivitys.size() > 0) {
					i = 0;
				} else {
					break;
				}
			}
		}
		if(lastActivity != null) {
			lastActivity.finish();
		}
	}

	/**
	 * Static, so every activity reads and writes the same value through the accessors below.
	 */
	private static long lastBackPressTime = 0;

	public static long getLastBackPressTime() {
		return lastBackPressTime;
	}

	public static void setLastBackPressTime(long time) {
		lastBackPressTime = time;
	}

	/**
	 * Every BaseActivity adds itself in onCreate and removes itself in onDestroy; other activities
	 * can join or leave through the public static methods.
	 */
	private static final ArrayList<Activity> allActivitys = new ArrayList<Activity>();

	private void addActivityToList() {
		addActivityToList(this);
	}

	private void removeActivity() {
		removeActivity(this);
	}

	protected static int getActivitysCount() {
		return allActivitys.size();
	}

	/**
	 * Throws IndexOutOfBoundsException when no activity is tracked.
	 */
	protected static Activity getLastActivity() {
		return allActivitys.get(allActivitys.size() - 1);
	}

	public static void addActivityToList(Activity act) {
		allActivitys.add(act);

	}

	public static void removeActivity(Activity act) {
		allActivitys.remove(act);
	}

	/**
	 * Upload callback for Connector. When built with a view, every callback is posted to that view
	 * so it runs on the UI thread, and errors raised while posting go to handle. Without a view,
	 * success, failure and completion run on the calling thread, and the progress and dismiss
	 * calls do nothing.
	 */
	public class CallBackProgressDialog implements Connector.UploadCallback {
		private UploadProgressBar viewCache;
		private View useToPostDelay;
		private ProgressDialog dialog;

		public CallBackProgressDialog(View notNull) {
			this.useToPostDelay = notNull;
		}

		public void onSuccess(boolean isInUiThread, final List<String> returnUrls) {
			if (useToPostDelay != null) {
				try {
					useToPostDelay.post(new Runnable() {

						@Override
						public void run() {
							onUploadSuccess(returnUrls);

						}
					});
				} catch (Exception cause) {
					handle(cause);
				}
			} else {
				onUploadSuccess(returnUrls);
			}

		}

		public void onFailue(boolean isInUiThread, final int total) {
			if (useToPostDelay != null) {
				try {
					useToPostDelay.post(new Runnable() {
						@Override
						public void run() {
							onUploadFailue(total);
						}
					});
				} catch (Exception cause) {
					handle(cause);
				}
			} else {
				// This direct path catches errors thrown by the hook; the direct paths of
				// onSuccess and onComplete let them propagate.
				try {
					onUploadFailue(total);
				} catch (Exception cause) {
					handle(cause);
				}
			}
		}

		public void onComplete(boolean isInUiThread, final List<String> returnUrls) {
			if (useToPostDelay != null) {
				try {
					useToPostDelay.post(new Runnable() {
						@Override
						public void run() {
							onUploadComplete(returnUrls);
						}
					});

				} catch (Exception cause) {
					handle(cause);
				}
			} else {
				onUploadComplete(returnUrls);
			}

		}

		public void updateState(final int total, final int handled,
				final int success, final int fail) {
			if (useToPostDelay != null) {
				try {
					useToPostDelay.post(new Runnable() {
						@Override
						public void run() {
							viewCache.updateState(total, handled, success, fail);
						}
					});

				} catch (Exception cause) {
					handle(cause);
				}
			}
		}

		public void dismiss() {

			if (useToPostDelay != null) {
				try {
					useToPostDelay.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
						}
					});

				} catch (Exception cause) {
					handle(cause);
				}
			}
		}

		@Override
		public void setPercentage(final int percentage, final int fileIndex) {
			if (useToPostDelay != null) {
				try {
					useToPostDelay.post(new Runnable() {
						@Override
						public void run() {
							viewCache.setPercentage(percentage, fileIndex);
						}
					});
				} catch (Exception cause) {
					handle(cause);
				}
			}
		}
	}

	// 视图字段由 initView 按字段名反射绑定
	public class UploadProgressBar {
		private ImageView progressBarBlack;
		private ImageView progressBarImage;
		private TextView percentageText;

		private ImageView progressBarBlackDetail;

		private ImageView progressBarImageDetail;

		private TextView percentageTextDetail;

		private TextView totalFileCount;

		private TextView successFileCount;

		private TextView failFileCount;

		private View totalProgerssBarLayout;

		/**
		 * File count from the last updateState call; setTotalPercentage does nothing while it is 0
		 * or 1.
		 */
		private int total;

		/**
		 * With a single file the overall bar layout is hidden and setTotalPercentage skips it.
		 * Once every file is handled, the overall bar is set to 100%.
		 */
		private void updateState(int total, int handled, int success, int fail) {
			this.total = total;
			if (total == 1) {
				totalProgerssBarLayout.setVisibility(View.GONE);
			}
			totalFileCount.setText(getString(R.string.total_count, total));
			successFileCount
					.setText(getString(R.string.success_count, success));
			failFileCount.setText(getString(R.string.fail_count, fail));
			if (total == handled) {
				setTotalPercentage(100, total);
			}
		}

		/**
		 * Overall percent is the files done before this one times 100 over total, plus this file's
		 * percent over total. For example, total 4, fileIndex 1 and detail 50 give 25 plus 12.5,
		 * truncated to 37. When fileIndex equals total the result is 100. The filled image gets
		 * that share of the black bar's width.
		 */
		private void setTotalPercentage(int detail, int fileIndex) {
			if (total > 1) {
				int totalPercentage;
				if (fileIndex == total) {
					totalPercentage = 100;
				} else {
					// fileIndex * 100 / total is integer division, so with total 3 and fileIndex 1
					// it gives 33 before the fractional detail share is added.
					totalPercentage = (int) ((fileIndex * 100 / total) + (float) detail
							/ total);
				}
				percentageText.setText(totalPercentage + "%");
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						progressBarBlack.getWidth() * totalPercentage / 100,
						progressBarImage.getHeight());
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				progressBarImage.setLayoutParams(layoutParams);
			}
		}

		/**
		 * Sets the per-file text and sizes the detail image to detail percent of the black detail
		 * bar's width; for example, 40 of a 200-pixel bar gives 80 pixels. It then updates the
		 * overall bar.
		 */
		public void setPercentage(int detail, int fileIndex) {
			percentageTextDetail.setText(detail + "%");
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					progressBarBlackDetail.getWidth() * detail / 100,
					progressBarBlackDetail.getHeight());
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			progressBarImageDetail.setLayoutParams(layoutParams);
			setTotalPercentage(detail, fileIndex);
		}
	}
}
