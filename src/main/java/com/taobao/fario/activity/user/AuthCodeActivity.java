/*
 * Verifies a phone number with a code sent to it, then moves on to setting a new password. The
 * number comes from the intent extras. onCreate starts a countdown at once on the thread pool,
 * which feeds each remaining second to a main-thread Handler and keeps the resend button disabled.
 * Resend requests a new code and restarts the countdown. Confirm posts the phone and the entered
 * code, and a successful reply opens ResetPasswordActivity. Each request shows the loading dialog,
 * and the matching @Receiver method dismisses it.
 */
package com.taobao.fario.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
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
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.utils.ThreadPoolUtils;

public class AuthCodeActivity extends BaseActivity {
	private String telephone;

	// 显示手机号
	private TextView telephoneTextView;

	// 验证码编辑框,重新获取按钮,确认按钮,返回按钮,清除编辑框内容按钮
	private EditText authCodeEditText;
	private Button authCodeResetBtn, authCodeConfirmBtn;
	private ImageButton authCodeBackBtn;
	private ImageView deleteAuthCodeInputBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_auth_code_layout);
		initView();
		// 绑定从其他activity传递过来的外部数据
		bindExternalData();
		// Must follow bindExternalData, since it displays the telephone read there.
		initData();
		setViewActions();
		// 执行计时器
		ThreadPoolUtils.execute(resetAuthCode);
	}

	@Override
	protected void initView() {
		super.initView();
		// ---------------------------设置验证码计时器效果----------------------------------
		authCodeResetBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.auth_code_btn_wait));
		// Disabled from the start, because onCreate launches the countdown that re-enables it at
		// zero.
		authCodeResetBtn.setEnabled(false);
		authCodeResetBtn.setTextColor(Color.BLACK);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		telephoneTextView.setText(telephone);
	}

	// 获取验证码
	private void authCode(String telephone) {
		showLoadingDialog();
		// The reply is delivered to the @Receiver method registered for the same action string,
		// onAuthCodeResult.
		ClientRequest.httpPost(this, null, R.string.user_auth_code,
				"com.taobao.fario.ACTION_AUTH_CODE", "com.taobao.fario.ACTION_AUTH_CODE",
				"telephone", telephone);
	}

	@Receiver(actions = { "com.taobao.fario.ACTION_AUTH_CODE" }, phase = "on_resume")
	public void onAuthCodeResult(Context context, Intent intent) {
		dismissLoadingDialog();
		Bundle bundle = intent.getExtras();
		// Missing extras are treated as a server timeout; otherwise the server's message is shown
		// whether or not the request succeeded.
		if (bundle != null) {
			String result = bundle.getString("results");
			ParseJson parseJson = new ParseJson(result);
			displayToast(parseJson.getMsg());
		} else {
			displayToast(R.string.connect_to_server_timeout);
		}
	}

	// 验证
	private void auth(String telephone, String authCode) {
		showLoadingDialog();
		ClientRequest.httpPost(this, null, R.string.user_auth,
				"com.taobao.fario.ACTION_AUTH", "com.taobao.fario.ACTION_AUTH", "telephone",
				telephone, "authCode", authCode);
	}

	@Receiver(actions = { "com.taobao.fario.ACTION_AUTH" }, phase = "on_resume")
	public void onAuthResult(Context context, Intent intent) {
		dismissLoadingDialog();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String result = bundle.getString("results");
			ParseJson parseJson = new ParseJson(result);
			displayToast(parseJson.getMsg());
			// Only a successful verification moves on; the same number is passed on in the
			// telephone extra.
			if (parseJson.isRequestSucceed()) {
				Intent resetIntent = new Intent();
				resetIntent.setClass(this, ResetPasswordActivity.class);
				resetIntent.putExtra("telephone", telephone);
				startActivity(resetIntent);
			}
		} else {
			displayToast(R.string.connect_to_server_timeout);
		}
	}

	/**
	 * 绑定上一个Activity传递过来的外部数据
	 */
	@Override
	protected void bindExternalData() {
		// Expects the starting intent to carry extras with a telephone entry.
		telephone = getIntent().getExtras().getString("telephone");
	}

	@Override
	protected void setViewActions() {
		authCodeConfirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String authCode = authCodeEditText.getText().toString();
				// An empty code is rejected locally, without a request.
				if (TextUtils.isEmpty(authCode)) {
					displayToast(R.string.auth_code_error);
				} else {
					auth(telephone, authCode);
				}
			}
		});
		authCodeResetBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requests a new code, then puts the button back in its disabled waiting state and
				// starts another countdown.
				authCode(telephone);
				authCodeResetBtn.setText(R.string.auth_code_reset_after_minute);
				authCodeResetBtn.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.auth_code_btn_wait));
				// 设置计时器效果
				authCodeResetBtn.setEnabled(false);
				authCodeResetBtn.setTextColor(Color.BLACK);
				ThreadPoolUtils.execute(resetAuthCode);
			}
		});
		authCodeBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AuthCodeActivity.this.finish();
			}
		});
		deleteAuthCodeInputBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				authCodeEditText.getEditableText().clear();
			}
		});

		authCodeEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// The clear button is shown only while the field has text.
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s.toString())) {
					deleteAuthCodeInputBtn.setVisibility(View.GONE);
				} else {
					deleteAuthCodeInputBtn.setVisibility(View.VISIBLE);
				}

			}
		});

	}

	// 验证码重新计时
	private Runnable resetAuthCode = new Runnable() {
		// Created while the activity is constructed, so it is bound to the main thread's looper.
		// Its handleMessage therefore updates the button on the UI thread, not on the pool thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// what carries the seconds left: 0 restores the enabled resend button, and any
				// other value shows the count, e.g. 15 renders as "15" followed by the seconds
				// suffix.
				if (msg.what == 0) {
					authCodeResetBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.auth_code_bg));
					authCodeResetBtn.setEnabled(true);
					authCodeResetBtn
							.setText(getString(R.string.get_auth_code_reset));
					authCodeResetBtn.setTextColor(Color.WHITE);
				} else {
					authCodeResetBtn.setText("" + msg.what
							+ getString(R.string.auth_code_reset_after_second));
				}
			};
		};

		@Override
		public void run() {
			// Counts from 20 down to 0 with a one-second sleep before each message, so the button
			// is re-enabled about 21 seconds after the start. An interrupted sleep is only logged,
			// and that step's message is skipped.
			for (int i = 20; i >= 0; i--) {
				try {
					Thread.sleep(1000);
					Message msg = handler.obtainMessage(i);
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

}
