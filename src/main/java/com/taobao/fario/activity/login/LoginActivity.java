/*
 * Login screen that takes a phone number and password, or starts a Weibo or Tencent third-party
 * sign-in, and sends the result to the server through ClientRequest.httpPost. Each request names
 * an action string that a @Receiver method in this class listens for. That method parses the
 * "results" JSON, stores the user, syncs contacts and opens GroupListActivity. The SDK listeners
 * report back through the Handler created in onCreate, whose messages reach handleMessage, which
 * then sends the matching server request. onActivityResult forwards every result to both SDKs so
 * their sign-in flows can finish.
 */
package com.taobao.fario.activity.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.activity.user.ForgetPasswordActivity;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.TencentUserInfo;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.WeiboUserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.persistent.ContactPersistent;
import com.taobao.fario.persistent.UserPersistent;
import com.taobao.fario.touchListener.FarioWeiboAuthListener;
import com.taobao.fario.touchListener.TencentIUiListener;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.view.PhoneNumberFilter;
import com.taobao.fario.view.PhoneNumberTextWatcher;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

public class LoginActivity extends BaseActivity implements Handler.Callback {

	private TextView forgetPassword, registerLink;
	private EditText telephoneEditText, passwordEditText;
	private ImageView deleteTelephoneInputBtn, deletePasswordInputBtn;
	private ImageButton loginBackBtn;
	private Button loginBtn, weiboBtn, tencentBtn, renrenBtn;
	/**
	 * Set from the WEIBO_SHOW_AUTH message; loginWeiBo and relation do nothing while it is null.
	 */
	private WeiboUserInfo weiboUserInfo;
	private Weibo weibo;
	/** access token */
	private Oauth2AccessToken accessToken;
	/**
	 * Created on each Weibo button press and null until then, which is why onActivityResult checks
	 * it.
	 */
	private SsoHandler ssoHandler;

	protected Tencent tencent;
	/**
	 * Wraps this activity as its Handler.Callback, so SDK listeners that post to it land in
	 * handleMessage.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_layout);
		initView();
		bindExternalData();
		setViewActions();
		
		// weibo, tencent and handler are assigned after setViewActions. This works because the
		// click listeners read these fields only when a button is pressed, not when the listeners
		// are registered.
		this.weibo = Weibo.getInstance("WEIBO_APP_KEY",
				"http://auth.example/server/sample.jsp");
		tencent = Tencent.createInstance("TENCENT_APP_ID", this);
		handler = new Handler(this);
	}

	@Override
	protected void bindExternalData() {

	}

	@Override
	protected void setViewActions() {
		telephoneEditText.addTextChangedListener(new PhoneNumberTextWatcher());
		// Besides the phone filter, the length filter caps input at 13 characters.
		telephoneEditText.setFilters(new InputFilter[] {new PhoneNumberFilter(), new InputFilter.LengthFilter(13)});
		forgetPassword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		registerLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		loginBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String telephone = telephoneEditText.getText().toString();
				String password = passwordEditText.getText().toString();
				
				// The phone is checked before the password, so with both empty only the phone
				// error shows. Neither value is trimmed, so input of only spaces passes this
				// check.
				if(TextUtils.isEmpty(telephone)) {
					displayToast(R.string.telephone_empty_error);
				} else if(TextUtils.isEmpty(password)) {
					displayToast(R.string.password_empty_error);
				} else {
					login(telephone, password);
				}
			}
		});
		
		registerLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		
		forgetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		
		deleteTelephoneInputBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				telephoneEditText.getEditableText().clear();
			}
		});
		
		deletePasswordInputBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordEditText.getEditableText().clear();
			}
		});
		
		// A second watcher on the same field, separate from PhoneNumberTextWatcher. The clear
		// button is visible only while the field has text.
		telephoneEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(TextUtils.isEmpty(s.toString())) {
					deleteTelephoneInputBtn.setVisibility(View.GONE);
				} else {
					deleteTelephoneInputBtn.setVisibility(View.VISIBLE);
				}
			}
		});
		
		passwordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				if(TextUtils.isEmpty(s.toString())) {
					deletePasswordInputBtn.setVisibility(View.GONE);
				} else {
					deletePasswordInputBtn.setVisibility(View.VISIBLE);
				}
			}
		});
		
		weiboBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press creates a new SsoHandler that replaces any earlier one, so
				// onActivityResult forwards results only to the latest flow. The listener gets the
				// handler so it can post WEIBO_SHOW_AUTH and WEIBO_FOLLOWIDS back to
				// handleMessage.
				ssoHandler = new SsoHandler(LoginActivity.this, weibo);
	    		ssoHandler.authorize(new FarioWeiboAuthListener(LoginActivity.this, accessToken, handler));
			}
		});
		
		tencentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any still-valid Tencent session is logged out first, so login always starts a
				// new authorization. The listener then posts TENCENT_SHOW_AUTH to the handler.
				if (tencent.isSessionValid()) {
					tencent.logout(LoginActivity.this);
				}
				
				IUiListener listener = new TencentIUiListener(
						LoginActivity.this, tencent, handler);
				tencent.login(LoginActivity.this, "all", listener);
			}
		});
		
		renrenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayToast("人人绑定建设中，敬请期待~");
			}
		});
	}

	/**
	 * Shows the loading dialog that onLoginResult dismisses. The action string passed here matches
	 * the one onLoginResult is registered for, and that match is how the reply gets back to this
	 * class.
	 */
	private void login(String telephone, String password) {
		showLoadingDialog();
		
		ClientRequest.httpPost(LoginActivity.this, null, R.string.user_login,
				"com.taobao.fario.ACTION_LOGIN", "com.taobao.fario.ACTION_LOGIN",
				"username", telephone, "password", password);
	}
	
	@Receiver(
			actions = {"com.taobao.fario.ACTION_LOGIN"},
			phase = "on_create")
	public void onLoginResult(Context context, Intent intent) {
		// The dialog is dismissed first so that every branch below, including the timeout one,
		// leaves no dialog behind.
		dismissLoadingDialog();
		Bundle bundle = intent.getExtras();
		
		// No extras means no server reply arrived, which is shown as a timeout. Extras with a
		// failed status show the server's message instead.
		if(bundle != null) {
			String result = bundle.getString("results");
			ParseJson parseJson = new ParseJson(result);
			
			if(parseJson.isRequestSucceed()) {
				UserInfo userInfo = parseJson.readValue(UserInfo.class);
				
				// If the request succeeded but no UserInfo could be read, nothing further happens
				// and the user stays on this screen.
				if(userInfo != null) {
					//保存用户信息
					UserPersistent userPersistent = new UserPersistent(this, userInfo);
					userPersistent.persistent();
					// RESULT_OK is set before GroupListActivity starts, so a caller waiting on
					// this screen sees success. With CLEAR_TOP, if a GroupListActivity already
					// exists in the task, the activities above it are cleared.
					setResult(RESULT_OK);
					//同步通讯录
					ContactPersistent contactPersistent = new ContactPersistent(this, userInfo);
					contactPersistent.synContact();
					
					//跳转到主界面
					Intent mainIntent = new Intent();
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mainIntent.setClass(this, GroupListActivity.class);
					this.startActivity(mainIntent);
				}
			} else {
				displayToast(parseJson.getMsg());
			}
		} else {
			this.displayToast(R.string.connect_to_server_timeout);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// WEIBO_SHOW_AUTH carries a WeiboUserInfo, WEIBO_FOLLOWIDS a following-list String, and
		// TENCENT_SHOW_AUTH a TencentUserInfo. Other codes are ignored. Returning false lets the
		// Handler's own handleMessage run as well.
		switch (msg.what) {
		case FarioWeiboAuthListener.WEIBO_SHOW_AUTH:
			this.weiboUserInfo = (WeiboUserInfo) msg.obj;
			loginWeiBo();
			break;
		case FarioWeiboAuthListener.WEIBO_FOLLOWIDS:
			String followingList = (String) msg.obj;
			// relation sends only when weiboUserInfo is already set, so a follow list that arrives
			// before the user info is dropped.
			relation(followingList);
			break;
		case TencentIUiListener.TENCENT_SHOW_AUTH:
			TencentUserInfo tencentUserInfo = (TencentUserInfo) msg.obj;
			loginTencent(tencentUserInfo);
			break;
		}
		return false;
	}

	/**
	 * Reads the weiboUserInfo field rather than a parameter, so it must run after handleMessage
	 * stores it. This path sends platform 10, and userId is whatever UserInfo.getCurrentUserId
	 * returns at this moment.
	 */
	public void loginWeiBo() {
		if (this.weiboUserInfo != null) {
			showLoadingDialog();
			
			ClientRequest.httpPost(LoginActivity.this, null,
					R.string.third_user_login, 
					"com.taobao.fario.ACTION_THIRD_USER_LOGIN",
					"com.taobao.fario.ACTION_THIRD_USER_LOGIN", "headImgUrl",
					this.weiboUserInfo.getProfileImageUrl(), "gender",
					this.weiboUserInfo.getGender(), "nickname",
					this.weiboUserInfo.getNickname(), "platform",
					10, "openId", 
					this.weiboUserInfo.getOpenId(), "location",
					this.weiboUserInfo.getLocation(),  "userId",
					UserInfo.getCurrentUserId());
		}
	}

	/**
	 * Unlike loginWeiBo, there is no null check, so callers must pass a non-null TencentUserInfo.
	 * This path sends platform 11 and no location.
	 */
	public void loginTencent(TencentUserInfo tencentUserInfo) {
		showLoadingDialog();
		
		ClientRequest.httpPost(LoginActivity.this, null,
				R.string.third_user_login, 
				"com.taobao.fario.ACTION_THIRD_USER_LOGIN",
				"com.taobao.fario.ACTION_THIRD_USER_LOGIN", "headImgUrl",
				tencentUserInfo.getProfileImageUrl(), "gender",
				tencentUserInfo.getGender(), "nickname",
				tencentUserInfo.getNickname(), "platform",
				11, "openId", 
				tencentUserInfo.getOpenId(), "userId",
				UserInfo.getCurrentUserId());
	}
	
	/**
	 * Shows no loading dialog. The matching action string routes its reply to
	 * onThirdRelationResult.
	 */
	public void relation(String followOpenIds) {
		if (this.weiboUserInfo != null) {
			ClientRequest.httpPost(LoginActivity.this, null,
					R.string.third_user_relation,
					"com.taobao.fario.ACTION_THIRD_USER_RELATION",
					"com.taobao.fario.ACTION_THIRD_USER_RELATION",
					"followOpenIds", followOpenIds, 
					"platform", 10,
					"openId", weiboUserInfo.getOpenId());
		}
	}

	@Receiver(
			actions = {"com.taobao.fario.ACTION_THIRD_USER_RELATION"},
			phase = "on_resume")
	public void onThirdRelationResult(Context context, Intent intent) {
	}
	
	@Receiver(
			actions = {"com.taobao.fario.ACTION_THIRD_USER_LOGIN"},
			phase = "on_resume")
	public void onThirdLoginResult(Context context, Intent intent) {
		// Follows the same flow as onLoginResult, plus a welcome toast before the user is stored
		// and GroupListActivity opens.
		dismissLoadingDialog();
		
		Bundle bundle = intent.getExtras();
		
		if(bundle != null) {
			String result = bundle.getString("results");
			ParseJson parseJson = new ParseJson(result);
			
			if(parseJson.isRequestSucceed()) {
				UserInfo userInfo = parseJson.readValue(UserInfo.class);
				
				if(userInfo != null) {
					this.displayToast(R.string.welcome);
					//保存用户信息
					UserPersistent userPersistent = new UserPersistent(this, userInfo);
					userPersistent.persistent();
					setResult(RESULT_OK);
					//同步通讯录
					ContactPersistent contactPersistent = new ContactPersistent(this, userInfo);
					contactPersistent.synContact();
					
					//跳转到主界面
					Intent mainIntent = new Intent();
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mainIntent.setClass(this, GroupListActivity.class);
					this.startActivity(mainIntent);
				}
			} else {
				this.displayToast(parseJson.getMsg());
			}
		} else {
			this.displayToast(R.string.connect_to_server_timeout);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//腾讯微博登录
		if (this.tencent != null) {
			tencent.onActivityResult(requestCode, resultCode, data);
		}
		
		//新浪微博登录
		if (this.ssoHandler!= null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
}
