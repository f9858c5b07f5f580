/*
 * Shows a paged list of nearby users. Each page is requested through ClientRequest.httpPost, and
 * the JSON reply comes back to onNearbyResult through the action named in its @Receiver
 * annotation. The fields index, keyword and gender hold the query state. Search, clear, reload and
 * the gender popup reset index to 0 before requesting, so the reply replaces the list. Scrolling
 * onto the footer reuses the cursor the server returned, so the reply is appended. A failed reply
 * with nothing shown swaps the list for a tap-to-reload layout.
 */
package com.taobao.fario.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.taobao.fario.R;
import com.taobao.fario.activity.PopWinActivity;
import com.taobao.fario.adapter.UserNearbyAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.PageBean;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.ParseJson;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近的用户
 * 
 */
public class UserNearbyActivity extends PopWinActivity {
    /**
     * Sent as the request's limit. A first page of exactly this many users is what makes the
     * footer get added.
     */
    private static final int PAGE_SIZE = 10;
    private int userId;
    /**
     * Paging cursor sent with every request. 0 marks a fresh load; after each successful reply it
     * is replaced by the index in the returned page bean.
     */
    private int index;
    /**
     * Field names handed to ParseJson when it builds UserInfo objects from the reply.
     */
    private List<String> attrs;
    /**
     * Stays null until the first search. After that, paging requests resend the last searched
     * keyword.
     */
    private String keyword;
    private String gender;
    /**
     * Latest page from the server. It is null until the first successful reply, which the scroll
     * listener checks before paging.
     */
    private PageBean<UserInfo> userNearbyPageBean;
    private List<UserInfo> userNearbyList;
    private UserNearbyAdapter userNearbyAdapter;
    private InputMethodManager imm;
    /**
     * A null value means the gender popup has not been built yet. Constructing InitPopupWindow
     * assigns it, along with window and both animations.
     */
    private View popupView;
    private View footerView;
    private PopupWindow window;
    private AsyncImageLoader imageLoader = new AsyncImageLoader();

    // header
    private ImageView backBtn;

    // main
    private ListView userNearbyListView;
    private LinearLayout reloadLayout;

    // search
    private EditText editText;
    private Button confirmButton;
    private ImageView deleteInputButton;

    // popupwindow
    private LinearLayout nearbyTitleLayout;
    private ImageView nearbyFilterImageView;

    private Animation animationPopup;
    private Animation animationDismiss;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. The footer and imm must exist before listeners use them, and attrs
        // and the list must exist before any reply arrives. userId must be read from the extras
        // before the first request sends it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_nearby_layout);
        initView();
        defaultValue();
        bindExternalData();
        setViewActions();
        loadNearby();
    }

    // 初始化UI控件
    @Override
    protected void initView() {
        super.initView();
        // Inflated once and reused. The same footer is added and removed as pages load and the
        // list reloads.
        footerView = inflater.inflate(R.layout.listview_footer, null);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    // 默认数据
    public void defaultValue() {
        userNearbyList = new ArrayList<UserInfo>();
        attrs = new ArrayList<String>();
        attrs.add("id");
        attrs.add("headImgUrl");
        attrs.add("nickname");
        attrs.add("profession");
        attrs.add("birthday");
        attrs.add("gender");
        attrs.add("distance");
    }

    // 设置UI控件事件
    @Override
    protected void setViewActions() {
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserNearbyActivity.this.finish();
            }
        });

        reloadLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restores the list before the new request, so a successful reply is visible. If
                // that reply fails again, onNearbyResult hides the list once more.
                reloadLayout.setVisibility(View.GONE);
                userNearbyListView.setVisibility(View.VISIBLE);
                initLoadNearby(v);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initLoadNearby(v);
            }
        });

        userNearbyListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // ListView.getCount includes the footer. With 10 users and the footer attached,
                // the count is 11, so stopping with position 10 visible triggers this check.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1
                        && userNearbyPageBean != null) {
                    // Compares the users held against the server's total. For example, 10 of 25
                    // fetches the next page, while 25 of 25 shows the toast and drops the footer.
                    if (userNearbyList.size() < userNearbyPageBean.getCount()) {
                        loadNearby();
                    } else {
                        displayToast(R.string.no_more);
                        userNearbyListView.removeFooterView(footerView);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the box holds text.
                if (TextUtils.isEmpty(s.toString())) {
                    deleteInputButton.setVisibility(View.GONE);
                } else {
                    deleteInputButton.setVisibility(View.VISIBLE);
                }
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Matching only ACTION_UP fires one search per Enter press, not two.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    initLoadNearby(v);
                    return true;
                }
                return false;
            }
        });

        deleteInputButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text first means initLoadNearby reads an empty keyword, so the list
                // reloads without the nickname filter.
                editText.getEditableText().clear();
                initLoadNearby(v);
            }
        });

        nearbyTitleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is built lazily on the first tap. After that, window is non-null for
                // every later tap.
                if (popupView == null) {
                    new InitPopupWindow();
                }
                window.showAsDropDown(nearbyTitleLayout);
                // Rotates the filter arrow while the popup is open. The popup's dismiss listener
                // rotates it back.
                nearbyFilterImageView.startAnimation(animationPopup);
            }
        });
    }

    // 初始绑定外部数据
    @Override
    protected void bindExternalData() {
        Bundle bundle = getIntent().getExtras();
        // Without a userId extra the field keeps its default of 0, and 0 is what gets sent.
        if (bundle != null && bundle.containsKey("userId")) {
            userId = bundle.getInt("userId");
        }
    }

    private boolean isInitNearby() {
        return index == 0;
    }

    // 加载附近的人
    private void loadNearby() {
        // Only a first-page load shows the blocking dialog; paging loads silently.
        if (isInitNearby()) {
            showLoadingDialog();
        }
        // The same action is passed for success and failure, so onNearbyResult also runs on
        // failed requests and must close the loading dialog either way.
        ClientRequest.httpPost(this, locationRequester, R.string.user_nearby, "com.taobao.fario.ACTION_GET_INIT_USER_NEARBY_ACT_SUCCEED",
                "com.taobao.fario.ACTION_GET_INIT_USER_NEARBY_ACT_SUCCEED", "userId", userId, "index", index, "limit", PAGE_SIZE, "nickname", keyword, "gender",
                gender);
    }

    // 初始加载附近的人
    private void initLoadNearby(View v) {
        // Hides the soft keyboard through the view that triggered the search.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
        // Resetting the cursor makes onNearbyResult treat the reply as a fresh list.
        index = 0;
        keyword = editText.getText().toString();
        loadNearby();
    }

    // 附近的人，返回处理方法
    @Receiver(actions = { "com.taobao.fario.ACTION_GET_INIT_USER_NEARBY_ACT_SUCCEED" })
    public void onNearbyResult(Context context, Intent intent) {
        dismissLoadingDialog();
        boolean isRequestSucceed = false;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String results = bundle.getString("results");
            // Parses the raw results string, filling only the listed attrs of each UserInfo.
            ParseJson parseJson = new ParseJson(results, UserInfo.class, attrs);
            if (parseJson.isRequestSucceed()) {
                userNearbyPageBean = parseJson.readValue(PageBean.class);
                // index is still the value the request was sent with, because it changes only
                // after this branch. So 0 here means the reply answers a fresh load.
                if (isInitNearby()) {
                    userNearbyList.clear();
                    userNearbyList.addAll(userNearbyPageBean.getResults());
                    // A new adapter is built for each fresh load. It also serves as the list's
                    // item click listener.
                    userNearbyAdapter = new UserNearbyAdapter(this, userNearbyList);
                    userNearbyAdapter.setImageLoader(imageLoader);
                    userNearbyAdapter.setInflater(inflater);
                    // The footer is attached before setAdapter, as ListView required on older
                    // platform releases. It is added only when the page came back full and no
                    // footer is attached yet.
                    if (userNearbyList.size() == PAGE_SIZE && userNearbyListView.getFooterViewsCount() == 0) {
                        userNearbyListView.addFooterView(footerView);
                    }
                    userNearbyListView.setAdapter(userNearbyAdapter);
                    userNearbyListView.setOnItemClickListener(userNearbyAdapter);
                } else {
                    for (UserInfo bean : userNearbyPageBean.getResults()) {
                        // contains relies on UserInfo's equals, which skips users already shown
                        // when pages overlap.
                        if (!userNearbyList.contains(bean)) {
                            userNearbyList.add(bean);
                        }
                    }
                    userNearbyAdapter.notifyDataSetChanged();
                }
                // The server's returned index becomes the cursor for the next page request.
                index = userNearbyPageBean.getIndex();
                // Once every user counted by the server is held, the footer goes, so the scroll
                // trigger no longer fires on it.
                if (userNearbyList.size() >= userNearbyPageBean.getCount()) {
                    userNearbyListView.removeFooterView(footerView);
                }
                isRequestSucceed = true;
            }
        }

        // The reload layout appears only when the request failed and nothing is shown. A failed
        // later page leaves the loaded users in place.
        if (!isRequestSucceed && userNearbyList.isEmpty()) {
            reloadLayout.setVisibility(View.VISIBLE);
            userNearbyListView.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean onPopupWindowClick(View v, MotionEvent event) {
        // Reissues the request with the current index, keyword and gender, without resetting the
        // cursor.
        loadNearby();
        return false;
    }

    /**
     * Building an instance creates the gender filter popup and wires it up. The instance itself is
     * not stored; only popupView, window and the animations are kept on the activity.
     */
    private class InitPopupWindow {
        // 弹出窗口相关变量
        private RelativeLayout genderAllLayout;
        private RelativeLayout boyLayout;
        private RelativeLayout girlLayout;
        private ImageView genderAllImageView;
        private ImageView boyImageView;
        private ImageView girlImageView;

        public InitPopupWindow() {
            popupView = inflater.inflate(R.layout.user_nearby_popup_layout, null);
            genderAllLayout = (RelativeLayout) popupView.findViewById(R.id.gender_all_layout);
            boyLayout = (RelativeLayout) popupView.findViewById(R.id.boy_layout);
            girlLayout = (RelativeLayout) popupView.findViewById(R.id.girl_layout);
            genderAllImageView = (ImageView) popupView.findViewById(R.id.gender_all_image_view);
            boyImageView = (ImageView) popupView.findViewById(R.id.boy_image_view);
            girlImageView = (ImageView) popupView.findViewById(R.id.girl_image_view);

            // The fourth argument makes the popup focusable. The empty BitmapDrawable background
            // lets outside touches and the back key dismiss it.
            window = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
            window.setFocusable(true);
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setAnimationStyle(R.style.pulldown);

            // The two animations are shared with the title click handler, which plays
            // animationPopup when showing the window.
            animationPopup = AnimationUtils.loadAnimation(getThis(), R.anim.anim_rotate180);
            animationDismiss = AnimationUtils.loadAnimation(getThis(), R.anim.anim_rotate180_to_360);

            window.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    nearbyFilterImageView.startAnimation(animationDismiss);
                }
            });

            genderAllLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Each option shows only its own check image, then dismisses the popup, which
                    // triggers the arrow's return animation.
                    genderAllImageView.setVisibility(View.VISIBLE);
                    boyImageView.setVisibility(View.GONE);
                    girlImageView.setVisibility(View.GONE);
                    window.dismiss();

                    // Each option resets the cursor and sets gender, then reloads from the first
                    // page. The keyword from the last search still applies. An empty gender string
                    // requests users of all genders.
                    index = 0;
                    gender = "";
                    loadNearby();
                }
            });

            boyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    genderAllImageView.setVisibility(View.GONE);
                    boyImageView.setVisibility(View.VISIBLE);
                    girlImageView.setVisibility(View.GONE);
                    window.dismiss();

                    index = 0;
                    // Uses the first entry of UserInfo.GENDERS as the gender filter.
                    gender = UserInfo.GENDERS[0];
                    loadNearby();
                }
            });
            girlLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    genderAllImageView.setVisibility(View.GONE);
                    boyImageView.setVisibility(View.GONE);
                    girlImageView.setVisibility(View.VISIBLE);
                    window.dismiss();

                    index = 0;
                    // Uses the second entry of UserInfo.GENDERS as the gender filter.
                    gender = UserInfo.GENDERS[1];
                    loadNearby();
                }
            });
        }
    }
}
