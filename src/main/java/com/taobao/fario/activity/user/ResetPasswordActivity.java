/*
 * Sets a new password for a phone number and then signs the user in. bindExternalData reads the
 * telephone extra, and a click on the reset button posts it with the typed password under
 * ACTION_RESET_PASSWORD. onResetPasswordResult handles the reply. On success the returned UserInfo
 * becomes the current user, is saved through UserPersistent, and GroupListActivity is opened. The
 * clear button shows only while the password field holds text.
 */
package com.taobao.fario.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.persistent.UserPersistent;
import com.taobao.fario.utils.ParseJson;

public class ResetPasswordActivity extends BaseActivity {

	private EditText userPasswordEditText;

	private Button resetPasswordBtn;

	private ImageButton resetPasswordBackBtn;

	private ImageView deletePasswordInputBtn;

	/**
	 * Read once from the launching intent and sent with every reset request.
	 */
	private String telephone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_reset_password_layout);

		initView();
		bindExternalData();
		setViewActions();
	}

	private void resetPassword(String telephone, String password) {
		// Closed first in onResetPasswordResult, whatever the reply holds.
		showLoadingDialog();
		ClientRequest.httpPost(this, null, R.string.set_password,
				"com.taobao.fario.ACTION_RESET_PASSWORD",
				"com.taobao.fario.ACTION_RESET_PASSWORD", "telephone", telephone,
				"password", password);
	}

	@Receiver(actions = "com.taobao.fario.ACTION_RESET_PASSWORD", phase = "on_resume")
	public void onResetPasswordResult(Context context, Intent intent) {
		dismissLoadingDialog();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String results = extras.getString("results");
			ParseJson pj = new ParseJson(results);
			if (pj.isRequestSucceed()) {
				// A successful reply that yields no UserInfo ends here, with no toast and no
				// navigation.
				UserInfo userInfo = pj.readValue(UserInfo.class);
				if (userInfo != null) {
					displayToast(pj.getMsg());
					// The current user is set in memory before it is persisted, so both hold the
					// same UserInfo by the time GroupListActivity starts.
					UserInfo.setCurrentUser(userInfo);
					UserPersistent up = new UserPersistent(
							ResetPasswordActivity.this, userInfo);
					up.persistent();

					// 重置密码成功之后需要跳其他页面
					Intent mainIntent = new Intent();
					// If a GroupListActivity is already in the task, CLEAR_TOP finishes the
					// activities above it, this one included, instead of stacking a new copy on
					// top.
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mainIntent.setClass(this, GroupListActivity.class);
					startActivity(mainIntent);
				}
			} else {
				displayToast(pj.getMsg());
			}
		} else {
			displayToast(R.string.connect_to_server_timeout);
		}
	}

	@Override
	protected void bindExternalData() {
		Bundle bundle = getIntent().getExtras();
		telephone = bundle.getString("telephone");
	}

	@Override
	protected void setViewActions() {
		resetPasswordBtn.setOnClickListener(new View.OnClickListener() {

			// 密码输入框不为空时，提交重置密码请求
			@Override
			public void onClick(View v) {
				String password = userPasswordEditText.getText().toString();
				// An empty password is refused locally; any other text, even spaces only, is sent
				// as typed.
				if (TextUtils.isEmpty(password)) {
					displayToast(R.string.password_empty_error);
				} else {
					resetPassword(telephone, password);
				}
			}
		});
		resetPasswordBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		deletePasswordInputBtn.setOnClickListener(new View.OnClickListener() {

			// 清除密码输入框内容
			@Override
			public void onClick(View v) {
				userPasswordEditText.getEditableText().clear();
			}
		});
		userPasswordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// 判断密码输入框是否为空，如果不为空，显示删除按钮，否则不显示
				if (TextUtils.isEmpty(s.toString())) {
					deletePasswordInputBtn.setVisibility(View.GONE);
				} else {
					deletePasswordInputBtn.setVisibility(View.VISIBLE);
				}
			}
		});
	}

}
