/*
 * Runs a registration screen where the user enters a nickname, password and phone number, picks a
 * gender, asks the server for an auth code, then submits everything to create an account. Each
 * request goes out through ClientRequest tagged with an action string, and the reply arrives at
 * the method annotated with that same action, which parses it with ParseJson. The Weibo and
 * Tencent buttons start SDK sign-in instead; their listeners post the result to this activity's
 * Handler, and handleMessage forwards the third-party profile to the server. Either successful
 * path stores the user, syncs contacts and opens GroupListActivity.
 */
package com.taobao.fario.activity.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.taobao.fario.utils.ThreadPoolUtils;
import com.taobao.fario.view.PhoneNumberFilter;
import com.taobao.fario.view.PhoneNumberTextWatcher;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

/**
 * Implements Handler.Callback so that messages posted by the Weibo and Tencent auth listeners
 * reach handleMessage below.
 */
public class RegisterActivity extends BaseActivity implements Handler.Callback {

    private Button tencentBtn;
    private Button weiboBtn;
    private Button renrenBtn;
    private Button maleBtn;
    private Button femaleBtn;
    private Button registerBtn;
    private Button authCodeBtn;
    /**
     * Created in onCreate with this activity as its callback. The listeners read it only when the
     * Weibo or Tencent button is clicked, which happens after onCreate has assigned it.
     */
    private Handler handler;
    private WeiboUserInfo weiboUserInfo;
    protected Tencent tencent;
    private Oauth2AccessToken accessToken;
    private EditText nicknameEditText;
    private EditText passwordEditText;
    private EditText telephoneEditText;
    private EditText authCodeEditText;
    // Counts down once per second and re-enables the auth code button at zero
    private Runnable resetAuthCode = new Runnable() {
        // This Handler is built while the activity is constructed, so it is tied to the main
        // looper. handleMessage therefore changes the button on the main thread, even though run()
        // sleeps on a pool thread.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Zero is the last value the loop sends, so this branch restores the button's
                // enabled look and its reset text.
                if (msg.what == 0) {
                    authCodeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.auth_code_bg));
                    authCodeBtn.setEnabled(true);
                    authCodeBtn.setText(getString(R.string.get_auth_code_reset));
                    authCodeBtn.setTextColor(Color.WHITE);
                } else {
                    // For any nonzero tick the button shows the number followed by the seconds
                    // suffix, e.g. message 15 shows 15 and then that suffix.
                    authCodeBtn.setText(msg.what + getString(R.string.auth_code_reset_after_second));
                }
            }
        };

        @Override
        public void run() {
            // Sends 21 messages, counting 20 down to 0, each after a one-second sleep, so the
            // button comes back about 21 seconds after the auth code request succeeds. An
            // interrupt only logs and lets the loop carry on.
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

    /**
     * Holds the localized boy or girl string from resources and is sent to the server as that
     * text. It stays null until a gender button is tapped, and verificationUserInfo rejects that
     * case.
     */
    private String seletedGender;
    /**
     * Set only when the auth code button is clicked. verificationUserInfo and register() read this
     * field, not the edit text, so the number captured when the code was requested is the one
     * submitted.
     */
    private String telephone;
    /**
     * Stays null until the Weibo button is clicked; onActivityResult checks for null before
     * forwarding results to it.
     */
    private SsoHandler ssoHandler;
    private ImageButton registerBackBtn;
    private ImageView deletePasswordInputBtn;
    private ImageView deleteTelephoneInputBtn;
    private ImageView deleteAuthCodeInputBtn;
    /**
     * Built in register() and completed with the server-assigned id in onRegisterResult, which
     * depends on register() having run first.
     */
    private UserInfo userInfo;
    private ImageView deleteNicknameInputBtn;
    private Weibo weibo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the views are looked up and wired to listeners.
        setContentView(R.layout.user_register_layout);
        initView();
        bindExternalData();
        setViewActions();

        weibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://auth.example/sample.jsp");
        tencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", this);
        // Assigned after setViewActions, which works only because the click listeners read the
        // field when clicked, not when they are installed.
        handler = new Handler(this);
    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void bindExternalData() {
    }

    @Override
    protected void setViewActions() {

        telephoneEditText.addTextChangedListener(new PhoneNumberTextWatcher());
        // The 13-character cap counts the raw text, including any hyphens; register() strips those
        // hyphens before sending.
        telephoneEditText.setFilters(new InputFilter[] { new PhoneNumberFilter(), new InputFilter.LengthFilter(13) });
        registerBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        registerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a form that passes every check in verificationUserInfo starts the network
                // request.
                if (verificationUserInfo()) {
                    register();
                }
            }
        });
        maleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each gender button sets both backgrounds, so exactly one button appears selected
                // after any tap.
                maleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gender_left_selected));
                femaleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gender_right));
                seletedGender = getString(R.string.boy);
            }
        });
        femaleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                maleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gender_left));
                femaleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gender_right_selected));
                seletedGender = getString(R.string.girl);
            }
        });
        authCodeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saved to the field so that verification and register() later use this same
                // number.
                telephone = telephoneEditText.getText().toString();
                if (TextUtils.isEmpty(telephone)) {
                    displayToast(R.string.telephone_empty_error);
                } else {
                    getRegAuthCode(telephone);
                }
            }
        });
        weiboBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new SsoHandler is made on each click and kept in the field, because
                // onActivityResult must hand the SDK result to this instance.
                ssoHandler = new SsoHandler(RegisterActivity.this, weibo);
                ssoHandler.authorize(new FarioWeiboAuthListener(RegisterActivity.this, accessToken, handler));
            }
        });
        tencentBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs out an existing session first, so login always runs a new authorization
                // instead of keeping the old session.
                if (tencent.isSessionValid()) {
                    tencent.logout(RegisterActivity.this);
                }
                IUiListener listener = new TencentIUiListener(RegisterActivity.this, tencent, handler);
                tencent.login(RegisterActivity.this, "all", listener);
            }
        });

        renrenBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This button only shows a fixed toast; it starts no binding.
                displayToast("人人绑定建设中，敬请期待~");
            }
        });

        deleteNicknameInputBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nicknameEditText.getEditableText().clear();
            }
        });

        nicknameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String nickname = s.toString();
                if (TextUtils.isEmpty(nickname)) {
                    // The nickname clear button uses INVISIBLE, which keeps its space in the
                    // layout. The other three clear buttons use GONE.
                    deleteNicknameInputBtn.setVisibility(View.INVISIBLE);
                } else {
                    deleteNicknameInputBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        deletePasswordInputBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                passwordEditText.getEditableText().clear();
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String password = s.toString();
                if (TextUtils.isEmpty(password)) {
                    // Each clear button is shown only while its field has text, so clearing the
                    // field also hides the button.
                    deletePasswordInputBtn.setVisibility(View.GONE);
                } else {
                    deletePasswordInputBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        deleteTelephoneInputBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                telephoneEditText.getEditableText().clear();
            }
        });
        telephoneEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String telephone = s.toString();
                if (TextUtils.isEmpty(telephone)) {
                    deleteTelephoneInputBtn.setVisibility(View.GONE);
                } else {
                    deleteTelephoneInputBtn.setVisibility(View.VISIBLE);
                }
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
                String authCode = s.toString();
                if (TextUtils.isEmpty(authCode)) {
                    deleteAuthCodeInputBtn.setVisibility(View.GONE);
                } else {
                    deleteAuthCodeInputBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void getRegAuthCode(String telephone) {

        showLoadingDialog();
        // The action string passed here is the one onGetRegAuthCodeResult listens for, which is
        // how the reply gets back to this activity.
        ClientRequest.httpPost(this, null, R.string.user_register_get_auth, "com.taobao.fario.ACTION_REGISTER",
                "com.taobao.fario.ACTION_REGISTER", "telephone", telephone);
    }

    @Receiver(actions = "com.taobao.fario.ACTION_REGISTER", phase = "on_resume")
    public void onGetRegAuthCodeResult(Context context, Intent intent) {

        // The loading dialog shown by getRegAuthCode is dismissed whatever the outcome.
        dismissLoadingDialog();
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            String response = bundle.getString("results");
            ParseJson parseJson = new ParseJson(response);
            // On success the button is disabled and greyed, and the countdown runnable is handed
            // to the thread pool to re-enable it later.
            if (parseJson.isRequestSucceed()) {
                authCodeBtn.setText(R.string.auth_code_reset_after_minute);
                authCodeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.auth_code_btn_wait));
                authCodeBtn.setEnabled(false);
                authCodeBtn.setTextColor(Color.BLACK);
                ThreadPoolUtils.execute(resetAuthCode);
            }
            // The server message is shown on both success and failure; a missing bundle is
            // reported as a server timeout instead.
            displayToast(parseJson.getMsg());
        }  else {
            displayToast(R.string.connect_to_server_timeout);
        }
    }

    private void register() {

        showLoadingDialog();
        userInfo = new UserInfo();
        userInfo.setGender(seletedGender);
        // Removes the hyphens in the stored number, e.g. 138-1234-5678 becomes 13812345678.
        String telephone = this.telephone.replaceAll("-", "");
        userInfo.setTelephone(telephone);
        userInfo.setNickname(nicknameEditText.getText().toString());
        userInfo.setPassword(passwordEditText.getText().toString());
        // The auth code is passed as the edit text's Editable, not as a String; the other fields
        // come from the userInfo built just above.
        ClientRequest.httpPostRetry(this, null, R.string.user_register, "com.taobao.fario.ACTION_REGISTER_DO",
                "com.taobao.fario.ACTION_REGISTER_DO", 0, "nickname", userInfo.getNickname(),
                "password", userInfo.getPassword(), "telephone", userInfo.getTelephone(), "gender",
                userInfo.getGender(), "authCode", authCodeEditText.getText());
    }

    @Receiver(actions = "com.taobao.fario.ACTION_REGISTER_DO", phase = "on_resume")
    public void onRegisterResult(Context context, Intent intent) {

        dismissLoadingDialog();
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            String response = bundle.getString("results");
            ParseJson parseJson = new ParseJson(response);
            if (parseJson.isRequestSucceed()) {
                // The success payload is read as the new user's integer id and attached to the
                // userInfo saved by register().
                int userId = parseJson.readValue(Integer.class);
                userInfo.setId(userId);
                UserPersistent registerPersistent = new UserPersistent(this, userInfo);
                // The user is persisted and RESULT_OK is set before contacts are synced and the
                // group list is opened.
                registerPersistent.persistent();
                setResult(RESULT_OK);
                ContactPersistent contactPersistent = new ContactPersistent(this, userInfo);
                contactPersistent.synContact();
                displayToast(R.string.welcome);
                Intent gotoGroupListIntent = new Intent();
                // CLEAR_TOP brings the group list forward and closes any activities stacked above
                // an existing copy of it.
                gotoGroupListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                gotoGroupListIntent.setClass(RegisterActivity.this, GroupListActivity.class);
                startActivity(gotoGroupListIntent);

            } else {
                displayToast(parseJson.getMsg());
            }
        } else {
            displayToast(R.string.connect_to_server_timeout);
        }
    }

    private boolean verificationUserInfo() {
        // Checks run in form order and stop at the first empty value, so only one error toast
        // appears per tap.
        boolean isGo = false;
        if (TextUtils.isEmpty(nicknameEditText.getText().toString())) {
            displayToast(R.string.nickname_empty_error);
        } else if (TextUtils.isEmpty(seletedGender)) {
            displayToast(R.string.gender_empty_error);
        } else if (TextUtils.isEmpty(passwordEditText.getText().toString())) {
            displayToast(R.string.password_empty_error);
        } else if (TextUtils.isEmpty(telephone)) {
            displayToast(R.string.telephone_empty_error);
        } else if (TextUtils.isEmpty(authCodeEditText.getText().toString())) {
            displayToast(R.string.auth_code_error);
        } else {
            isGo = true;
        }
        return isGo;
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
        case FarioWeiboAuthListener.WEIBO_SHOW_AUTH:
            // Kept in a field because relation() for WEIBO_FOLLOWIDS needs the Weibo open id. A relation
            // message arriving before this one is ignored.
            weiboUserInfo = (WeiboUserInfo) msg.obj;
            // loginWeiBo reads the field assigned on the line above, so that assignment must come
            // first.
            loginWeiBo();
            break;
        case TencentIUiListener.TENCENT_SHOW_AUTH:
            TencentUserInfo tencentUserInfo = (TencentUserInfo) msg.obj;
            loginTencent(tencentUserInfo);
            break;
        case FarioWeiboAuthListener.WEIBO_FOLLOWIDS:
            relation((String) msg.obj);
            break;
        default:
            break;
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;

    }

    public void loginWeiBo() {

        // Without a stored Weibo profile nothing is sent and no loading dialog appears.
        if (null != weiboUserInfo) {
            showLoadingDialog();
            ClientRequest.httpPost(this, null, R.string.third_user_login, "com.taobao.fario.ACTION_THIRD_USER_LOGIN",
                    "com.taobao.fario.ACTION_THIRD_USER_LOGIN", "headImgUrl", weiboUserInfo.getProfileImageUrl(),
                    "gender", weiboUserInfo.getGender(), "nickname", weiboUserInfo.getNickname(), "platform",
                    10, "openId", weiboUserInfo.getOpenId(), "location",
                    weiboUserInfo.getLocation(), "userId", UserInfo.getCurrentUserId());
        }
    }

    /**
     * Sends the Tencent profile with the same action as the Weibo path, so both replies go to
     * onThirdLoginResult. Tencent sends no location field.
     */
    public void loginTencent(TencentUserInfo tencentUserInfo) {
        showLoadingDialog();
        ClientRequest.httpPost(this, null, R.string.third_user_login, "com.taobao.fario.ACTION_THIRD_USER_LOGIN",
                "com.taobao.fario.ACTION_THIRD_USER_LOGIN", "headImgUrl", tencentUserInfo.getProfileImageUrl(),
                "gender", tencentUserInfo.getGender(), "nickname", tencentUserInfo.getNickname(), "platform",
                11, "openId", tencentUserInfo.getOpenId(), "userId", UserInfo.getCurrentUserId());
    }

    public void relation(String followOpenIds) {
        // The relation request needs the Weibo open id, so it is skipped until a Weibo profile has
        // arrived.
        if (null != weiboUserInfo) {
            ClientRequest.httpPost(this, null, R.string.third_user_relation, "com.taobao.fario.ACTION_THIRD_USER_RELATION",
                    "com.taobao.fario.ACTION_THIRD_USER_RELATION", "followOpenIds", followOpenIds, "platform",
                    10, "openId", weiboUserInfo.getOpenId());
        }
    }

    /**
     * The relation reply is received but nothing is done with it.
     */
    @Receiver(actions = "com.taobao.fario.ACTION_THIRD_USER_RELATION", phase = "on_resume")
    public void onThirdRelationResult(Context context, Intent intent) {

    }

    @Receiver(actions = "com.taobao.fario.ACTION_THIRD_USER_LOGIN", phase = "on_resume")
    public void onThirdLoginResult(Context context, Intent intent) {
        dismissLoadingDialog();
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            String response = bundle.getString("results");
            ParseJson parseJson = new ParseJson(response);
            if (parseJson.isRequestSucceed()) {
                UserInfo currentUserInfo = parseJson.readValue(UserInfo.class);
                // A success reply whose payload cannot be read as a UserInfo is dropped without a
                // toast; only the dialog is dismissed.
                if (null != currentUserInfo) {
                    displayToast(R.string.welcome);
                    UserPersistent registerPersistent = new UserPersistent(this, currentUserInfo);
                    registerPersistent.persistent();
                    setResult(RESULT_OK);
                    ContactPersistent contactPersistent = new ContactPersistent(this, currentUserInfo);
                    contactPersistent.synContact();

                    Intent gotoGroupListIntent = new Intent();
                    // Unlike the registration path, this uses REORDER_TO_FRONT, which moves an
                    // existing group list to the front without closing the activities above it.
                    gotoGroupListIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    gotoGroupListIntent.setClass(RegisterActivity.this, GroupListActivity.class);
                    startActivity(gotoGroupListIntent);
                }
            } else {
                displayToast(parseJson.getMsg());
            }
        } else {
            displayToast(R.string.connect_to_server_timeout);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to both SDKs, so whichever one started an auth activity can
        // finish its flow. The null checks cover the case where that SDK was never used.
        if (null != tencent) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
        if (null != ssoHandler) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
