/*
 * Collects a phone number and asks the server to send a verification code for binding it to the
 * current user, then opens BindTelephoneAuthCodeActivity with that number. onCreate sets the
 * layout and then runs initView, bindExternalData and setViewActions in that order. The request
 * button copies the typed text into the telephone field and posts it. The reply handler reads that
 * same field when it forwards the number to the next screen, so the field carries the number from
 * the click to the reply.
 */
package com.taobao.fario.activity.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.view.PhoneNumberFilter;
import com.taobao.fario.view.PhoneNumberTextWatcher;

public class BindTelephoneActivity extends BaseActivity {

    private EditText userTelephoneEditText;

    private Button authCodeBtn;
    private ImageView deleteInputBtn;
    private ImageButton getAuthCodeBackBtn;

    /**
     * Holds the number exactly as typed, with whatever characters the filters and watchers leave
     * in it. It is set on each click of the request button and read again by onAuthCodeResult.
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

    /**
     * Shows the loading dialog and posts the number with the current user id. The request names
     * the action string that onAuthCodeResult is registered for, and only that handler dismisses
     * the dialog.
     */
    private void authCode() {
        showLoadingDialog();
        ClientRequest.httpPost(this, null, R.string.user_bind_tel_get_auth,
                "com.taobao.fario.ACTION_BIND_TEL_AUTH_CODE", "com.taobao.fario.ACTION_BIND_TEL_AUTH_CODE",
                "telephone", telephone,
                "userId", UserInfo.getCurrentUserId());
    }

    /**
     * A reply with no extras bundle is reported as a server timeout. Otherwise the server's
     * message is shown whether the call succeeded or failed, and only a successful reply moves on
     * to the code entry screen.
     */
    @Receiver(actions = "com.taobao.fario.ACTION_BIND_TEL_AUTH_CODE", phase = "on_resume")
    public void onAuthCodeResult(Context context, Intent intent) {
        dismissLoadingDialog();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String results = bundle.getString("results");
            ParseJson parseJson = new ParseJson(results);
            displayToast(parseJson.getMsg());
            if (parseJson.isRequestSucceed()) {
                Intent jumpIntent = new Intent();
                jumpIntent.setClass(this, BindTelephoneAuthCodeActivity.class);
                // The next screen reads this "telephone" extra in its bindExternalData, so the key
                // must match there.
                jumpIntent.putExtra("telephone", telephone);
                startActivity(jumpIntent);
            }
        } else {
            displayToast(R.string.connect_to_server_timeout);
        }
    }

    /**
     * This screen reads nothing from its starting intent.
     */
    @Override
    protected void bindExternalData() {
    }

    @Override
    protected void setViewActions() {

        userTelephoneEditText.addTextChangedListener(new PhoneNumberTextWatcher());
        // Typed characters pass PhoneNumberFilter, and the whole text is capped at 13 characters.
        userTelephoneEditText.setFilters(new InputFilter[] {
                new PhoneNumberFilter(), new InputFilter.LengthFilter(13)
        });

        authCodeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is read at click time. Empty input shows an error and sends no request.
                telephone = userTelephoneEditText.getText().toString();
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
                // Hides the keyboard before finishing so it does not stay open over the previous
                // screen.
                hideSoftKeyboard();
                finish();
            }
        });

        deleteInputBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userTelephoneEditText.getEditableText().clear();
            }
        });

        // This is a second watcher, added alongside PhoneNumberTextWatcher, and it only toggles
        // the clear button.
        userTelephoneEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only while there is text. Clearing the field through it
                // triggers this watcher and hides the button again.
                if (TextUtils.isEmpty(editable.toString())) {
                    deleteInputBtn.setVisibility(View.GONE);
                } else {
                    deleteInputBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Any view in the window supplies a usable window token, so the back button's token is used.
     * The keyboard is hidden only when the input method manager exists and is active.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm && imm.isActive()) {
            imm.hideSoftInputFromWindow(getAuthCodeBackBtn.getApplicationWindowToken(), 0);
        }
    }

}
