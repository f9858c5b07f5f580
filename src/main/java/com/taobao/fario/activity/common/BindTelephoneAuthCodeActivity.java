/*
 * Second step of binding a phone number: it shows the number passed in, lets the user enter the
 * verification code, confirm it with the server, or ask for a new code once a countdown ends.
 * initView puts the resend button into a disabled waiting state, and onCreate starts the countdown
 * that later re-enables it. On a successful confirmation the number, with dashes removed, is saved
 * on the current user and persisted, and SettingActivity is brought to the front. Each of the two
 * server calls shows the loading dialog, and the matching receiver method dismisses it.
 */
package com.taobao.fario.activity.common;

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
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.persistent.UserPersistent;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.utils.ThreadPoolUtils;

/**
 * 绑定电话号码-->验证码输入界面
 * 功能包括：输入验证码，验证码重发，重新输入号码，确认号码并跳转至设置界面
 * 
 */
public class BindTelephoneAuthCodeActivity extends BaseActivity {

    private TextView telephoneTextView;
    private EditText authCodeEditText;

    private Button authCodeResetBtn;
    private Button authCodeConfirmBtn;
    private ImageButton authCodeBackBtn;

    private ImageView deleteAuthCodeInputBtn;

    /**
     * Filled from the starting intent in bindExternalData and rewritten without dashes after a
     * successful confirmation.
     */
    private String telephone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_auth_code_layout);
        initView();
        // bindExternalData must run before initData, because initData displays the telephone field
        // it fills.
        bindExternalData();
        initData();
        setViewActions();
        // Starts the countdown at once, because initView has already disabled the resend button.
        ThreadPoolUtils.execute(resetAuthCode);
    }

    /**
     * After the base setup, puts the resend button into its disabled, black-text waiting look. The
     * handler undoes this look when the countdown reaches zero.
     */
    @Override
    protected void initView() {
        super.initView();
        authCodeResetBtn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.auth_code_btn_wait));
        authCodeResetBtn.setEnabled(false);
        authCodeResetBtn.setTextColor(Color.BLACK);
    }

    private void initData() {
        telephoneTextView.setText(telephone);
    }

    /**
     * Counts from 20 down to 0, sleeping one second before each tick, so the countdown lasts about
     * 21 seconds. The handler is created with the no-argument constructor while the activity is
     * being constructed on the main thread, so it handles each tick on the main thread, where the
     * button may be changed.
     */
    private Runnable resetAuthCode = new Runnable() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A tick of 0 ends the countdown and restores the enabled, white-text resend
                // button.
                if (msg.what == 0) {
                    authCodeResetBtn.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.auth_code_bg));
                    authCodeResetBtn.setEnabled(true);
                    authCodeResetBtn.setText(getString(R.string.get_auth_code_reset));
                    authCodeResetBtn.setTextColor(Color.WHITE);
                } else {
                    // Any other tick shows the remaining seconds. For example, what = 15 shows
                    // "15" followed by the suffix string.
                    authCodeResetBtn.setText(msg.what
                            + getString(R.string.auth_code_reset_after_second));
                }
            };
        };

        @Override
        public void run() {
            for (int i = 20; i >= 0; i--) {
                try {
                    // Sleeping before sending means the "20" label appears after one second. An
                    // interrupted sleep drops only that tick's message, and the loop carries on.
                    Thread.sleep(1000);
                    Message msg = handler.obtainMessage(i);
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Sends the same code request as the number entry screen. Its reply only shows the server
     * message here and does not navigate.
     */
    private void authCode(String telephone) {
        showLoadingDialog();
        ClientRequest.httpPost(this, null, R.string.user_bind_tel_get_auth,
                "com.taobao.fario.ACTION_BIND_TEL_AUTH_CODE", "com.taobao.fario.ACTION_BIND_TEL_AUTH_CODE",
                "telephone", telephone,
                "userId", UserInfo.getCurrentUserId());
    }

    @Receiver(actions = "com.taobao.fario.ACTION_BIND_TEL_AUTH_CODE", phase = "on_resume")
    public void onAuthCodeResult(Context context, Intent intent) {
        dismissLoadingDialog();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String results = bundle.getString("results");
            ParseJson parseJson = new ParseJson(results);
            displayToast(parseJson.getMsg());
        } else {
            displayToast(R.string.connect_to_server_timeout);
        }
    }

    /**
     * Posts the number, the user id and the typed code. The reply arrives in onAuthResult.
     */
    private void auth(String telephone, String authCode) {
        showLoadingDialog();
        ClientRequest.httpPost(this, null, R.string.user_bind_tel_auth, "com.taobao.fario.ACTION_BIND_TEL_AUTH",
                "com.taobao.fario.ACTION_BIND_TEL_AUTH", "telephone", telephone, "userId",
                UserInfo.getCurrentUserId(), "authCode", authCode);
    }

    @Receiver(actions = "com.taobao.fario.ACTION_BIND_TEL_AUTH", phase = "on_resume")
    public void onAuthResult(Context context, Intent intent) {
        dismissLoadingDialog();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String results = bundle.getString("results");
            ParseJson parseJson = new ParseJson(results);
            displayToast(parseJson.getMsg());
            if (parseJson.isRequestSucceed()) {
                // Removes every dash before storing the number, so "12-34" becomes "1234".
                telephone = telephone.replaceAll("-", "");
                UserInfo userInfo = UserInfo.getCurrentUser();
                userInfo.setTelephone(telephone);
                // Writes the current user object, now holding the new number, through
                // UserPersistent.
                UserPersistent userPersistent = new UserPersistent(this, userInfo);
                userPersistent.persistent();
                Intent jumpIntent = new Intent();
                // With CLEAR_TOP, if SettingActivity is already in the task, the activities above
                // it are finished, including this screen.
                jumpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                jumpIntent.setClass(this, SettingActivity.class);
                startActivity(jumpIntent);
            }
        } else {
            displayToast(R.string.connect_to_server_timeout);
        }
    }

    @Override
    protected void bindExternalData() {
        // Assumes the starting intent has extras. The number entry screen supplies them under
        // "telephone".
        telephone = getIntent().getExtras().getString("telephone");
    }

    @Override
    protected void setViewActions() {

        authCodeConfirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty code shows an error and sends nothing.
                String authCode = authCodeEditText.getText().toString();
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
                // A resend posts a new request and shows the wait text. It then disables the
                // button and restarts the countdown. The button is re-enabled only at tick 0, so a
                // new countdown can begin only after the previous one has ended.
                authCode(telephone);
                authCodeResetBtn.setText(R.string.auth_code_reset_after_minute);
                authCodeResetBtn.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.auth_code_btn_wait));
                authCodeResetBtn.setEnabled(false);
                authCodeResetBtn.setTextColor(Color.BLACK);
                ThreadPoolUtils.execute(resetAuthCode);
            }
        });

        authCodeBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishes and returns to whichever activity started this one.
                finish();
            }
        });

        deleteAuthCodeInputBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                authCodeEditText.getEditableText().clear();
            }
        });

        authCodeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the code field has text.
                if (TextUtils.isEmpty(s.toString())) {
                    deleteAuthCodeInputBtn.setVisibility(View.GONE);
                } else {
                    deleteAuthCodeInputBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

}
