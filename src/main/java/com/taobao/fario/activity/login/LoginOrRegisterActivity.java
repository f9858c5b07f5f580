/*
 * Entry screen offering register, login, or Weibo/Tencent sign-in. Register and login open
 * RegisterActivity or LoginActivity with FLAG_ACTIVITY_FORWARD_RESULT, so a result those screens
 * set goes to whoever started this activity for a result. The third-party path works as in
 * LoginActivity: SDK listeners post to the Handler created in onCreate, and handleMessage sends
 * the server request. onThirdLoginResult then stores the user, syncs contacts and opens
 * GroupListActivity. onActivityResult forwards results to both SDKs so their flows can complete.
 */
package com.taobao.fario.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.group.GroupListActivity;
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
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

public class LoginOrRegisterActivity extends BaseActivity implements Handler.Callback {

	private Button registerBtn, loginBtn, backBtn, weiboBtn, tencentBtn, renrenBtn;
	private WeiboUserInfo weiboUserInfo;
	private Weibo weibo;
	/** access token */
	private Oauth2AccessToken accessToken;
	/**
	 * Created only when the Weibo button is pressed and null until then, hence the check in
	 * onActivityResult.
	 */
	private SsoHandler ssoHandler;

	protected Tencent tencent;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_or_register_layout);
		initView();
		bindExternalData();
		setViewActions();
		
		// Assigned after setViewActions. The listeners read weibo, tencent and handler only when
		// clicked, so this order works.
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
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginOrRegisterActivity.this, RegisterActivity.class);
				// Starting with FORWARD_RESULT hands this activity's result target to
				// RegisterActivity. A RESULT_OK it sets therefore reaches this screen's caller
				// rather than this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				LoginOrRegisterActivity.this.startActivity(intent);
			}
		});
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginOrRegisterActivity.this, LoginActivity.class);
				// Forwards the result the same way for LoginActivity. Its setResult(RESULT_OK)
				// after a successful login is then seen by this screen's caller.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				LoginOrRegisterActivity.this.startActivity(intent);
			}
		});
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginOrRegisterActivity.this.finish();
			}
		});
		
		weiboBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ssoHandler = new SsoHandler(LoginOrRegisterActivity.this, weibo);
	    		ssoHandler.authorize(new FarioWeiboAuthListener(LoginOrRegisterActivity.this, accessToken, handler));
			}
		});
		
		tencentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends any valid Tencent session first so login starts a fresh authorization.
				// TencentIUiListener posts TENCENT_SHOW_AUTH back through the handler.
				if (tencent.isSessionValid()) {
					tencent.logout(LoginOrRegisterActivity.this);
				}
				
				IUiListener listener = new TencentIUiListener(
						LoginOrRegisterActivity.this, tencent, handler);
				tencent.login(LoginOrRegisterActivity.this, "all", listener);
			}
		});
		
		renrenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayToast("人人绑定建设中，敬请期待~");
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		// WEIBO_SHOW_AUTH carries a WeiboUserInfo, WEIBO_FOLLOWIDS a following-list String, and
		// TENCENT_SHOW_AUTH a TencentUserInfo. Returning false lets the Handler also handle the
		// message.
		switch (msg.what) {
		case FarioWeiboAuthListener.WEIBO_SHOW_AUTH:
			this.weiboUserInfo = (WeiboUserInfo) msg.obj;
			loginWeiBo();
			break;
		case FarioWeiboAuthListener.WEIBO_FOLLOWIDS:
			String followingList = (String) msg.obj;
			// relation drops this unless WEIBO_SHOW_AUTH has already stored weiboUserInfo.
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
	 * Reads the weiboUserInfo that handleMessage set. Sends platform 10, the location field, and
	 * the id UserInfo.getCurrentUserId returns at call time.
	 */
	public void loginWeiBo() {
		if (this.weiboUserInfo != null) {
			showLoadingDialog();
			
			ClientRequest.httpPost(LoginOrRegisterActivity.this, null, 
					R.string.third_user_login, 
					"com.taobao.fario.ACTION_THIRD_USER_LOGIN",
					"com.taobao.fario.ACTION_THIRD_USER_LOGIN", "headImgUrl",
					this.weiboUserInfo.getProfileImageUrl(), "gender",
					this.weiboUserInfo.getGender(), "nickname",
					this.weiboUserInfo.getNickname(), "platform",
					10, "openId", 
					this.weiboUserInfo.getOpenId(), "location",
					this.weiboUserInfo.getLocation(), "userId", 
					UserInfo.getCurrentUserId());
		}
	}

	/**
	 * There is no null check here, so callers must pass a non-null TencentUserInfo. Sends platform
	 * 11 and omits location.
	 */
	public void loginTencent(TencentUserInfo tencentUserInfo) {
		showLoadingDialog();
		
		ClientRequest.httpPost(LoginOrRegisterActivity.this, null, 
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
	
	public void relation(String followOpenIds) {
		if (this.weiboUserInfo != null) {
			ClientRequest.httpPost(LoginOrRegisterActivity.this,
					null, R.string.third_user_relation,
					"com.taobao.fario.ACTION_THIRD_USER_RELATION",
					"com.taobao.fario.ACTION_THIRD_USER_RELATION",
					"followOpenIds", followOpenIds, "platform",
					10, "openId",
					weiboUserInfo.getOpenId());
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
		// The dialog is dismissed before any branch. No extras is reported as a timeout, and a
		// failed status shows the server message. Success with no readable UserInfo does nothing
		// more.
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
					// Set before GroupListActivity starts, so the caller that started this screen
					// for a result sees success. CLEAR_TOP clears the activities above an existing
					// GroupListActivity.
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
			// Both SDKs receive every result, with no requestCode filtering here. ssoHandler is
			// skipped until a Weibo sign-in has begun.
			tencent.onActivityResult(requestCode, resultCode, data);
		}
		if (this.ssoHandler!= null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
}
