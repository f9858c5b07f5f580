/*
 * Starts a password reset by asking the server to send an auth code to a phone number. A click on
 * the auth-code button copies the field into telephone and calls authCode, which posts the number
 * under the ACTION_AUTH_CODE action. onAuthCodeResult carries that same action in its annotation,
 * handles the reply, and on success opens AuthCodeActivity with the same number. The other
 * handlers close the screen, clear the field, and show the clear button only while the field holds
 * text.
 */
package com.taobao.fario.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.view.PhoneNumberFilter;
import com.taobao.fario.view.PhoneNumberTextWatcher;

public class ForgetPasswordActivity extends BaseActivity {

	private EditText userTelephoneEditText;

	private Button authCodeBtn;

	private ImageButton getAuthCodeBackBtn;

	private ImageView deleteInputBtn;

	/**
	 * Set on each button click and read again by onAuthCodeResult, so the number forwarded to
	 * AuthCodeActivity is the one that was submitted.
	 */
	private String telephone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_forget_password_layout);

		initView();
		bindExternalData();
		setViewActions();
	}

	private void authCode() {
		// The dialog opened here is closed first thing in onAuthCodeResult, whatever the reply
		// holds.
		showLoadingDialog();
		ClientRequest.httpPost(this, null, R.string.user_auth_code,
				"com.taobao.fario.ACTION_AUTH_CODE", "com.taobao.fario.ACTION_AUTH_CODE",
				"telephone", telephone);
	}

	@Receiver(actions = "com.taobao.fario.ACTION_AUTH_CODE", phase = "on_resume")
	public void onAuthCodeResult(Context context, Intent intent) {
		dismissLoadingDialog();
		Bundle extras = intent.getExtras();
		// Missing extras are treated as a timeout. Otherwise the server message is toasted on
		// success and failure alike, and only success moves on to AuthCodeActivity.
		if (extras != null) {
			String results = extras.getString("results");
			ParseJson pj = new ParseJson(results);
			displayToast(pj.getMsg());
			if (pj.isRequestSucceed()) {
				Intent authCodeIntent = new Intent();
				authCodeIntent.setClass(this, AuthCodeActivity.class);
				authCodeIntent.putExtra("telephone", telephone);
				startActivity(authCodeIntent);
			}
		} else {
			displayToast(R.string.connect_to_server_timeout);
		}
	}

	@Override
	protected void bindExternalData() {
	}

	@Override
	protected void setViewActions() {
		userTelephoneEditText
				.addTextChangedListener(new PhoneNumberTextWatcher());
		// Filters run in array order, so PhoneNumberFilter sees each edit before the 13-character
		// cap is applied.
		userTelephoneEditText.setFilters(new InputFilter[] {
				new PhoneNumberFilter(), new InputFilter.LengthFilter(13) });
		authCodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				telephone = userTelephoneEditText.getText().toString();
				// An empty field sends nothing; any non-empty text is posted as it stands.
				if (TextUtils.isEmpty(telephone)) {
					displayToast(R.string.telephone_empty_error);
				} else {
					authCode();
				}
			}
		});
		getAuthCodeBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		deleteInputBtn.setOnClickListener(new View.OnClickListener() {

			// 清除手机号码的输入框内容
			@Override
			public void onClick(View v) {
				userTelephoneEditText.getEditableText().clear();
			}
		});
		userTelephoneEditText.addTextChangedListener(new TextWatcher() {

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
				// 判断手机号码输入框是否为空，如果不为空，显示删除按钮，否则不显示
				if (TextUtils.isEmpty(s.toString())) {
					deleteInputBtn.setVisibility(View.GONE);
				} else {
					deleteInputBtn.setVisibility(View.VISIBLE);
				}
			}
		});
	}

}
