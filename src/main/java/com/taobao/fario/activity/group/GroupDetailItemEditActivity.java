/*
 * Edits one text value for the calling screen. The launching Intent supplies a title, the starting
 * content, a maximum length, an input type and a comment-mode flag, and the screen sends back the
 * trimmed text plus a public/private flag as RESULT_OK. Back, on screen or on the device, sends
 * back RESULT_CANCELED. In comment mode, public and private buttons replace the save button, and
 * each one sets isCommentPublic before running the shared save listener. A speech listener either
 * appends the recognised text or opens the contacts list.
 */
package com.taobao.fario.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialogListener;
import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.view.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GroupDetailItemEditActivity extends BaseActivity {

    private ImageButton groupBack;

    private TextView groupTitle;

    private ImageButton groupSave;

    private EditText groupItemContent;

    private TextView groupItemTextLengthTips;

    private TextView publicCommentButton;

    private TextView privateCommentButton;

    /**
     * Only the public and private buttons change this, so outside comment mode the result always
     * carries true.
     */
    private boolean isCommentPublic = true;

    /**
     * Empty input is rejected only when this is set; otherwise an empty string is returned as a
     * normal result.
     */
    private boolean editComment = false;

    /**
     * Defaults to 0 when the caller gives no "maxLength" extra. LengthFilter(0) then accepts no
     * typed characters, and the tip shows 0.
     */
    int maxLength;

    private InputMethodManager inputManager;

    private static final int MESSAGE_INPUT_FINISHED = 0;

    private Handler handler;

    private View.OnClickListener saveButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The text is trimmed first, so whitespace-only input such as "   " becomes "" and is
            // refused in comment mode.
            String content = groupItemContent.getText().toString().trim();
            if (editComment && content.equals("")) {
                displayToast("评论内容不能为空!");
            } else {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("content", content);
                bundle.putBoolean("isCommentPublic", isCommentPublic);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);

                // inputManager stays null until the timer task in bindExternalData has run; before
                // that, hiding the keyboard is skipped.
                if (inputManager != null && inputManager.isActive()) {
                    inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }

                finish();
                overridePendingTransition(R.anim.activity_enter_left_to_right,
                        R.anim.activity_exit_left_to_right);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_detail_item_edit_layout);
        // Views must exist before bindExternalData, which reads and configures them.
        initView();

        handler = new Handler();

        bindExternalData();
    }

    protected void bindExternalData() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");

        String content = intent.getStringExtra("content");

        maxLength = intent.getIntExtra("maxLength", 0);

        // The content is set before the length filter is installed, so the filter does not trim
        // it. For example, 12 characters with maxLength 10 make the tip show -2.
        groupItemContent.setText(content);

        groupItemContent.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(maxLength)
        });
        groupItemContent.setHint(title);

        int inputType = intent.getIntExtra("inputType", EditorInfo.TYPE_CLASS_TEXT);

        // Only the phone type is applied; any other value leaves the layout's own input type.
        if (inputType == EditorInfo.TYPE_CLASS_PHONE) {
            groupItemContent.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        }

        groupTitle.setText(title);

        // The text watcher is attached after the initial setText, so it does not fire for the
        // starting content; that is why the tip is also set by hand below.
        setViewActions();

        groupItemContent.setSelection(groupItemContent.length());
        // The task runs on the Timer's own thread about 10 ms later. It looks up the input method
        // service and asks it to show the keyboard for the edit field.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                inputManager = (InputMethodManager) groupItemContent.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(groupItemContent, 0);

            }
        }, 10);
        // The remaining count is maxLength minus the current length; for example, 140 minus 20
        // characters gives 120. It is formatted into the string resource and rendered as HTML.
        groupItemTextLengthTips.setText(Html.fromHtml(String.format(
                getString(R.string.group_comment_max_char_count),
                maxLength - groupItemContent.getText().length())));

        editComment = intent.getBooleanExtra("editComment", false);

        if (editComment) {
            publicCommentButton.setVisibility(View.VISIBLE);
            privateCommentButton.setVisibility(View.VISIBLE);
            groupSave.setVisibility(View.GONE);
        }
    }

    protected void setViewActions() {
        groupBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                if (inputManager != null && inputManager.isActive()) {
                    inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }

                finish();
                overridePendingTransition(R.anim.activity_enter_left_to_right,
                        R.anim.activity_exit_left_to_right);
            }
        });

        groupSave.setOnClickListener(saveButtonListener);

        // Recomputes the same remaining-character tip after every edit.
        groupItemContent.addTextChangedListener(new TextWatcherAdapter() {
            public void afterTextChanged(Editable s) {
                groupItemTextLengthTips.setText(Html.fromHtml(String.format(
                        getString(R.string.group_comment_max_char_count),
                        maxLength - groupItemContent.getText().length())));
            }
        });

        publicCommentButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                isCommentPublic = true;
                saveButtonListener.onClick(v);
            }
        });

        privateCommentButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                isCommentPublic = false;
                saveButtonListener.onClick(v);
            }
        });
    }

    /**
     * Acts only on the final batch, where all partial texts are joined. If the dial keyword
     * appears, the contacts list opens with request code 100. Otherwise the text is appended on
     * the handler's thread and the cursor is moved to the end. Errors passed to onEnd are ignored.
     */
    RecognizerDialogListener recoListener = new RecognizerDialogListener() {

        @Override
        public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {

            if (isLast) {
                StringBuilder builder = new StringBuilder();
                for (RecognizerResult result : results) {
                    builder.append(result.text);
                }

                final String speakResults = builder.toString();

                if (speakResults.contains(getString(R.string.dial_keyword))) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 100);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            groupItemContent.setText(groupItemContent.getText() + speakResults);
                            groupItemContent.setSelection(groupItemContent.length());
                        }
                    });

                    handler.sendEmptyMessage(MESSAGE_INPUT_FINISHED);
                }
            }
        }

        @Override
        public void onEnd(SpeechError error) {
        }
    };

    @Override
    public void onBackPressed() {
        // Routing through the back button gives the same cancel result, keyboard hiding and exit
        // animation.
        groupBack.performClick();
    }
}
