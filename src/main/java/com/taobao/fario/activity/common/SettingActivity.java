/*
 * Runs the settings screen for the signed-in user: per-user reminder toggles, phone and
 * third-party account binding, feedback, logout, a QR-code popup and the app version. onCreate
 * builds the views, loads the stored settings through bindExternalData, creates the Weibo and
 * Tencent clients and a Handler whose callback is handleMessage. The auth listeners and the
 * stored-token check post messages to that handler. handleMessage then updates the binding labels
 * or sends the third-party login and relation requests. Server replies come back as broadcasts on
 * the @Receiver methods, whose actions match the ones passed to ClientRequest. Feedback text comes
 * from an editor activity through onActivityResult and is sent by a retried POST.
 */
package com.taobao.fario.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.group.GroupDetailItemEditActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.Oauth2AccessTokenQQ;
import com.taobao.fario.beans.TencentUserInfo;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.WeiboUserInfo;
import com.taobao.fario.beans.group.ActivityComment;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.persistent.UserPersistent;
import com.taobao.fario.service.push.PushService;
import com.taobao.fario.touchListener.FarioWeiboAuthListener;
import com.taobao.fario.touchListener.TencentIUiListener;
import com.taobao.fario.utils.AccessTokenKeeper;
import com.taobao.fario.utils.ErrorHandlerUtils;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.utils.StringUtils;
import com.taobao.fario.view.CustomDialog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.Date;

public class SettingActivity extends BaseActivity implements Handler.Callback {
	private View feedBack;
	private View bandingTelephone;
	private TextView telephoneText;
	private TextView telephoneBindingTextView;
	/**
	 * Built by newComment(String) and then read by onActivityResult for the fields of the feedback
	 * request.
	 */
	private ActivityComment newComment;

	private View login;
	private View remind;
	/**
	 * These four flags mirror the preferences file loaded by bindExternalData. Only
	 * initChechBoxState reads them; saving writes the checkbox states directly.
	 */
	private boolean remind_before_one_day;// 活动开始通知：提前1天
	private boolean remind_follower;// 好友关系通知
	private boolean remind_coment;// 评论通知
	private boolean sys_recommend;// 通知、推荐、公告

	private CheckBox before_one_day_CheckBox;
	private CheckBox remind_follower_CheckBox;
	private CheckBox remind_coment_CheckBox;
	private CheckBox sys_recommend_CheckBox;

	private View twoDimensionCode;
	private PopupWindow twoDimensionPopWin;
	private ImageButton backBtn;
	/**
	 * The file is named "setting_" plus the user id, so each account keeps its own reminder
	 * settings. The editor is replaced on every bindExternalData call and reused by the reminder
	 * dialog's save.
	 */
	private SharedPreferences sharedPrefrences;
	private SharedPreferences.Editor editor;

	private TextView versionInfo;
	/**
	 * Activity id that feedback comments are filed under; it goes both into the comment object and
	 * into the request.
	 */
	private final int feedback_actId = 0xd07a;

	private WeiboUserInfo weiboUserInfo;
	private View renrenBinding;
	private View qqBinding;
	private View sinaWeiboBinding;
	/**
	 * Codes for handleMessage whose obj is a Boolean that says whether the account counts as
	 * bound.
	 */
	private final static int BIND_SINA_ACCOUNT = 100;
	private final static int BIND_QQ_ACCOUNT = 101;
	private Weibo weibo;
	private Handler handler;
	private Oauth2AccessToken accessToken;
	private TextView sinaWeiboBindingTextView;
	protected Tencent tencent;
	private SsoHandler ssoHandler;
	private TextView qqBindingTextView;
	private Runnable settingRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
			// The view fields must be set before setViewActions and bindExternalData dereference
			// them. The click listeners read weibo, tencent and handler only when clicked, so
			// assigning those afterwards works.
			initView();
			menuFragment();
			setViewActions();
			bindExternalData();
			weibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://oauth.example/callback.jsp");
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
			// A Handler built in onCreate uses the main thread's looper, so handleMessage may
			// touch the views directly.
			handler = new Handler(this);
			// 根据用户显示 绑定按钮
			UserInfo userInfo = getCurrentUser();
			if (userInfo != null) {
				// 根据用户绑定手机情况改变ui
				if (TextUtils.isEmpty(userInfo.getTelephone())) {
					telephoneBindingTextView.setText("添加");
					telephoneBindingTextView.setBackgroundColor(Color.WHITE);
					telephoneBindingTextView.setTextColor(Color.BLACK);
					telephoneText
							.setText(getString(R.string.setting_banding_telephone));
				} else {
					telephoneBindingTextView.setText("已绑定");
					telephoneBindingTextView.setBackgroundColor(Color
							.parseColor("#96a6ce"));
					telephoneBindingTextView.setTextColor(Color.WHITE);
					telephoneText.setText(StringUtils.TeleFormat(userInfo
							.getTelephone()));
				}
			}
			// Any nonzero expiry in a stored token is taken to mean the account is bound. Only the
			// bound case sends a message, so this check never resets a label back to unbound.
			settingRunnable = new Runnable() {
				@Override
				public void run() {
					Oauth2AccessToken accessToken = AccessTokenKeeper
							.readWeiboAccessToken(SettingActivity.this);
					long expires = accessToken.getExpiresTime();
					if (expires != 0) {
						Message msg = Message.obtain();
						msg.what = BIND_SINA_ACCOUNT;
						msg.obj = true;
						handler.sendMessage(msg);
					}
					Oauth2AccessTokenQQ qqAccessToken = AccessTokenKeeper
							.readQQAccessToken(SettingActivity.this);
					if (qqAccessToken.getExpiresIn() != 0) {
						Message msg = Message.obtain();
						msg.what = BIND_QQ_ACCOUNT;
						msg.obj = true;
						handler.sendMessage(msg);
					}
				}
			};
			// Posted rather than run inline, so the check runs on the main thread after onCreate
			// has finished.
			handler.post(settingRunnable);
	}

	@Override
	protected void bindExternalData() {
		UserInfo userInfo = getCurrentUser();
		// When nobody is signed in, the settings file becomes "setting_-1".
		int userId = -1;
		if (userInfo != null) {
			userId = userInfo.getId();
		}
		sharedPrefrences = getSharedPreferences("setting_" + userId,
				Context.MODE_PRIVATE);
		editor = sharedPrefrences.edit();

		// Every reminder defaults to on, so a user with no saved file sees all four boxes enabled.
		remind_before_one_day = sharedPrefrences.getBoolean(
				"remind_before_one_day", true);

		remind_follower = sharedPrefrences.getBoolean("remind_follower", true);
		remind_coment = sharedPrefrences.getBoolean("remind_coment", true);
		sys_recommend = sharedPrefrences.getBoolean("sys_recommend", true);
		// 展示当前客户端的版本号
		versionInfo.setText(Html.fromHtml(String.format(
				getString(R.string.setting_version_info), getAppVersionName())));

	}

	@Override
	protected void setViewActions() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		remind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new dialog is built on each click, so it reflects the current preferences
				// file.
				initRemindPopWin().show();
			}
		});

		twoDimensionCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initTwoDimensionPopWin();
				// The popup is inflated again on every click and replaces the previous instance.
				twoDimensionPopWin.showAtLocation(view, Gravity.CENTER_VERTICAL, 0, 0);

			}
		});

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 注销用户 需要用户确认后再注销
				new CustomDialog.Builder(SettingActivity.this)
				.setTitle(R.string.prompt_info)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Logout order: stop the push service, clear the in-memory user,
								// then remove the stored credentials with a synchronous commit
								// before opening the login screen. This activity itself is not
								// finished here.
								dialog.dismiss();
								stopService(new Intent(SettingActivity.this, PushService.class));
								UserInfo.setCurrentUser(null);
								getSharedPreferences("user_info", MODE_PRIVATE).edit().remove("userInfo")
										.remove("telephone").remove("password").commit();
								Intent intent = new Intent();
								intent.setClass(SettingActivity.this,
										LoginOrRegisterActivity.class);
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setMessage(R.string.setting_logout)
				.create().show();
			}
		});

		// 用户反馈
		feedBack.setOnClickListener(new View.OnClickListener() { // 意见反馈
					@Override
					public void onClick(View v) {
						// Feedback is sent as the current user, so a signed-out user logs in first.
						if (!checkLogin()) {
							return;
						}
						Intent intent = new Intent();
						intent.putExtra("title", "用户反馈");
						intent.putExtra("content", "");
						// The editor limits input to 500 characters; its result returns to
						// onActivityResult under request code 8896.
						intent.putExtra("maxLength", 500);
						intent.setClass(getBaseContext(),
								GroupDetailItemEditActivity.class);
						startActivityForResult(intent, 8896);
						overridePendingTransition(R.anim.activity_enter_right_to_left, R.anim.activity_exit_right_to_left);
					}
				});
		// 绑定手机
		bandingTelephone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), BindTelephoneActivity.class);
				startActivity(intent);
			}
		});
		// 绑定新浪微博账号
		sinaWeiboBinding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A fresh SsoHandler is created per click and kept in a field, because
				// onActivityResult must forward the SSO result to it through authorizeCallBack.
				ssoHandler = new SsoHandler(SettingActivity.this, weibo);
				ssoHandler.authorize(new FarioWeiboAuthListener(
						SettingActivity.this, accessToken, handler));
				
			}
		});
		// 绑定腾讯账号
		qqBinding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Any valid session is logged out first, so every tap goes through authorization
				// again. The listener gets the handler, which is how the user info reaches
				// handleMessage.
				if (tencent.isSessionValid()) {
					tencent.logout(SettingActivity.this);
				}
				IUiListener listener = new TencentIUiListener(
						SettingActivity.this, tencent, handler);
				tencent.login(SettingActivity.this, "all", listener);
			}
		});
		// 绑定人人账号
		renrenBinding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				displayToast("人人绑定正在建设中，敬请期待~");
			}
		});
	}

	/**
	 * 二维码弹出框
	 */
	private void initTwoDimensionPopWin() {
		View popupWindow_view = inflater.inflate(
				R.layout.setting_two_dimension_code_layout, null);
		// The popup fills the screen, and the final true makes it focusable.
		twoDimensionPopWin = new PopupWindow(popupWindow_view,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		// A background drawable has to be set for the popup to react to outside touches and the
		// back key.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// 设置二维码弹出窗体的背景
		twoDimensionPopWin.setBackgroundDrawable(dw);
		twoDimensionPopWin.update();
		// Any touch on the popup's content dismisses it. Returning false leaves the event
		// unconsumed.
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (twoDimensionPopWin != null && twoDimensionPopWin.isShowing())
					twoDimensionPopWin.dismiss();
				return false;
			}
		});

		TextView twoDimension = (TextView) popupWindow_view
				.findViewById(R.id.two_dimension);
		twoDimension.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	/**
	 * 提醒设置弹出框
	 */
	private CustomDialog initRemindPopWin() {
		// Preferences are read again so the checkboxes start from the saved state, not from stale
		// fields.
		bindExternalData();// 重新读入配置文档 防止数据混乱
		View contenxtView = inflater.inflate(
				R.layout.setting_remind_content_layout, null);
		before_one_day_CheckBox = (CheckBox) contenxtView
				.findViewById(R.id.before_one_day);
		remind_follower_CheckBox = (CheckBox) contenxtView
				.findViewById(R.id.remind_follower);
		remind_coment_CheckBox = (CheckBox) contenxtView
				.findViewById(R.id.remind_coment);
		sys_recommend_CheckBox = (CheckBox) contenxtView
				.findViewById(R.id.sys_recommend);
		// This must run after the four checkboxes are found in the freshly inflated content.
		initChechBoxState();

		// Both buttons share this listener, so it branches on the button id. Only the positive
		// branch saves anything.
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
					dialog.dismiss();
				} else {
					if (before_one_day_CheckBox.isChecked()) {
						editor.putBoolean("remind_before_one_day", true);
					} else {
						editor.putBoolean("remind_before_one_day", false);
					}

					if (remind_follower_CheckBox.isChecked()) {
						editor.putBoolean("remind_follower", true);
					} else {
						editor.putBoolean("remind_follower", false);
					}

					if (remind_coment_CheckBox.isChecked()) {
						editor.putBoolean("remind_coment", true);
					} else {
						editor.putBoolean("remind_coment", false);
					}

					if (sys_recommend_CheckBox.isChecked()) {
						editor.putBoolean("sys_recommend", true);
					} else {
						editor.putBoolean("sys_recommend", false);
					}

					// The values are committed before the broadcast, so any receiver that reads
					// the file sees the new settings.
					editor.commit();
					// 发送广播，提醒状态栏更改
					Intent intent = new Intent();
					intent.setAction("com.taobao.fario.REMIND_SETTING_CHANGED");
					sendBroadcast(intent);
					dialog.dismiss();
				}
			}
		};

		return new CustomDialog.Builder(this)
				.setTitle(getString(R.string.setting_remind_title))
				.setContentView(contenxtView)
				.setPositiveButton(getString(R.string.confirm),
						positiveListener)
				.setNegativeButton(R.string.cancel, positiveListener).create();
	}

	/**
	 * This only clears boxes whose setting is off. A box whose setting is on keeps whatever state
	 * the layout gives it.
	 */
	private void initChechBoxState() {
		if (!remind_before_one_day) {
			before_one_day_CheckBox.setChecked(false);
		}
		if (!remind_coment) {
			remind_coment_CheckBox.setChecked(false);
		}
		if (!remind_follower) {
			remind_follower_CheckBox.setChecked(false);
		}
		if (!sys_recommend) {
			sys_recommend_CheckBox.setChecked(false);
		}
	}

	/**
	 * 根据包名获取App版本名字
	 * 
	 */
	public String getAppVersionName() {
		// Example: versionName "1.2" and versionCode 12 give " V1.2 Build 12". If the package
		// lookup throws, the error is handled and the result stays " V".
		String versionName = " V";
		try {
			// ---get the package info---
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionName += pi.versionName + " Build " + pi.versionCode;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			ErrorHandlerUtils.handle(e);
		}
		return versionName;
	}

	// 创建意见反馈请求
	private void newComment(String content) {
		// A new comment for each submission, so no earlier feedback text is carried into it.
		newComment = new ActivityComment();
		if (newComment.getContent() != null) {
			// 若评论中的内容不为空，则在原有评论的基础上增加新的评论（@回复）
			newComment.setContent(newComment.getContent() + content);
		} else {
			newComment.setContent(content);
		}
		// The author fields come from the current user, so a signed-in user is required; the
		// feedback button enforces this through checkLogin.
		newComment.setActivityId(feedback_actId);
		newComment.setGmtCreated(new Date());
		UserInfo user = getCurrentUser();
		// Requires a signed-in user, which the feedback button asks for.
		newComment.setHeadImg(user.getHeadImgUrl());
		newComment.setNickName(user.getNickname());
		newComment.setUserId(user.getId());
		newComment.setGender(user.getGender());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 8896 is the feedback editor. An empty result sends no request and shows no loading
		// dialog.
		if (requestCode == 8896) {
			if (resultCode == Activity.RESULT_OK) {
				String commentContent = data.getStringExtra("content");
				// visibleLevel 0 is public and 1 is private; a result without the extra counts as
				// public.
				boolean isPublic = data.getBooleanExtra("isCommentPublic", true);
				if (!TextUtils.isEmpty(commentContent)) {
					newComment(commentContent);
					newComment.setVisibleLevel(isPublic ? 0 : 1);
					showLoadingDialog();
					// 发请求 提交用户反馈
					ClientRequest.httpPostRetry(this, null,
							R.string.group_add_comment,
							"com.taobao.fario.ACTION_ADD_COMMENT_SUCCEED2",
							"com.taobao.fario.ACTION_ADD_COMMENT_SUCCEED2", 0, "userId",
							getUserId(), "activityId", feedback_actId,
							"content", newComment.getContent(), "replyToUserId",
							newComment.getReplyToUserId(), "replyToNickName",
							newComment.getReplyToNickName(), "isPublic",
							isPublic);
				}
			}
		} else if (requestCode == 8900 && resultCode == Activity.RESULT_OK) {
			// Code 8900 carries the newly bound number in "telephone" and switches the phone row
			// to the bound styling.
			String telephone = data.getStringExtra("telephone");
			telephoneBindingTextView.setText("已绑定");
			telephoneBindingTextView.setBackgroundColor(Color
					.parseColor("#96a6ce"));
			telephoneBindingTextView.setTextColor(Color.WHITE);
			telephoneText.setText(StringUtils.TeleFormat(telephone));
		} else {
			// Every other code goes to the base class and then to both SDKs, so QQ login and Weibo
			// SSO results reach their listeners.
			super.onActivityResult(requestCode, resultCode, data);
			if (tencent != null) {
				tencent.onActivityResult(requestCode, resultCode, data);
			}
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * 处理提交意见反馈返回的结果
	 * **/
	@Receiver(actions = "com.taobao.fario.ACTION_ADD_COMMENT_SUCCEED2")
	public void onAddCommentSucceed(Context context, Intent intent) {
		dismissLoadingDialog();
		// Success and failure share the action; a failure carries no reply or one without code 200.
		ParseJson parser = new ParseJson(intent);
		if (parser.isRequestSucceed()) {
			displayToast("反馈成功,感谢您的宝贵意见。");
		} else {
			displayToast(parser.getMsg());
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The obj type is fixed per code. WEIBO_SHOW_AUTH carries WeiboUserInfo, WEIBO_FOLLOWIDS a
		// String, TENCENT_SHOW_AUTH TencentUserInfo, and BIND_* a Boolean. A different type makes
		// the cast throw, and a null Boolean throws on unboxing.
		switch (msg.what) {
		case FarioWeiboAuthListener.WEIBO_SHOW_AUTH:
			// The user info is kept in a field because relation later needs its openId.
			weiboUserInfo = (WeiboUserInfo) msg.obj;
			loginWeiBo();
			break;

		case FarioWeiboAuthListener.WEIBO_FOLLOWIDS:
			relation((String) msg.obj);
			break;

		case TencentIUiListener.TENCENT_SHOW_AUTH:
			TencentUserInfo tencentUserInfo = (TencentUserInfo) msg.obj;
			loginTencent(tencentUserInfo);
			break;
		case BIND_SINA_ACCOUNT:
			// The cast and unboxing throw if obj is not a non-null Boolean; false leaves the label
			// unchanged.
			if ((Boolean) msg.obj) {
				sinaWeiboBindingTextView.setText("已绑定");
				sinaWeiboBindingTextView.setBackgroundColor(Color
						.parseColor("#96a6ce"));
				sinaWeiboBindingTextView.setTextColor(Color.WHITE);
			}
			break;
		case BIND_QQ_ACCOUNT:
			if ((Boolean) msg.obj) {
				qqBindingTextView.setText("已绑定");
				qqBindingTextView.setTextColor(Color.WHITE);
				qqBindingTextView.setBackgroundColor(Color.parseColor("#96a6ce"));
			}
			break;
		}
		// Returning false lets the Handler also run its own handleMessage after this callback.
		return false;
	}

	public void loginWeiBo() {
		// Does nothing until WEIBO_SHOW_AUTH has stored the Weibo user info.
		if (null != weiboUserInfo) {
			showLoadingDialog();
			// Platform 10 marks Weibo here, and loginTencent sends 11 for QQ. The current user id
			// is sent so the server can link the third-party account to it. Unlike the Weibo
			// request, the QQ one carries no location.
			ClientRequest.httpPost(this, null, R.string.third_user_login,
					"com.taobao.fario.ACTION_THIRD_USER_LOGIN",
					"com.taobao.fario.ACTION_THIRD_USER_LOGIN", "headImgUrl",
					weiboUserInfo.getProfileImageUrl(), "gender",
					weiboUserInfo.getGender(), "nickname",
					weiboUserInfo.getNickname(), "platform",
					10, "openId",
					weiboUserInfo.getOpenId(), "location",
					weiboUserInfo.getLocation(), "userId",
					UserInfo.getCurrentUserId());
		}

	}

	public void loginTencent(TencentUserInfo tencentUserInfo) {
		showLoadingDialog();
		ClientRequest.httpPost(this, null, R.string.third_user_login,
				"com.taobao.fario.ACTION_THIRD_USER_LOGIN",
				"com.taobao.fario.ACTION_THIRD_USER_LOGIN", "headImgUrl",
				tencentUserInfo.getProfileImageUrl(), "gender",
				tencentUserInfo.getGender(), "nickname",
				tencentUserInfo.getNickname(), "platform",
				11, "openId",
				tencentUserInfo.getOpenId(), "userId",
				UserInfo.getCurrentUserId());
	}

	public void relation(String followOpenIds) {
		// Follow ids that arrive before the Weibo user info are dropped, because the request needs
		// its openId.
		if (weiboUserInfo != null) {
			ClientRequest.httpPost(this, null, R.string.third_user_relation,
					"com.taobao.fario.ACTION_THIRD_USER_RELATION",
					"com.taobao.fario.ACTION_THIRD_USER_RELATION", "followOpenIds",
					followOpenIds, "platform", 10,
					"openId", weiboUserInfo.getOpenId());
		}

	}

	@Receiver(actions = "com.taobao.fario.ACTION_THIRD_USER_RELATION", phase = "on_resume")
	public void onThirdRelationResult(Context context, Intent intent) {
	}

	@Receiver(actions = "com.taobao.fario.ACTION_THIRD_USER_LOGIN", phase = "on_resume")
	public void onThirdLoginResult(Context context, Intent intent) {
		// The loading dialog is closed first, whatever the outcome.
		dismissLoadingDialog();
		Bundle bundle = intent.getExtras();
		// Missing extras are reported as a server timeout. A failed reply shows the server's
		// message. A successful reply with a parsable user is stored through UserPersistent.
		if (bundle != null) {
			String json = bundle.getString("results");
			ParseJson parser = new ParseJson(json);
			if (parser.isRequestSucceed()) {
				UserInfo userInfo = parser.readValue(UserInfo.class);
				if (userInfo != null) {
					displayToast("绑定成功!!");
					UserPersistent up = new UserPersistent(this, userInfo);
					up.persistent();
				}
			} else {
				displayToast(parser.getMsg());
			}
		} else {
			displayToast(R.string.connect_to_server_timeout);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored-token check runs again on each resume, so tokens saved while this screen was
		// hidden update the labels. On the first start it runs a second time, right after the post
		// from onCreate.
		handler.post(settingRunnable);
	}

}
