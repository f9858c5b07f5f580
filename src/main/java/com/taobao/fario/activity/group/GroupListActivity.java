/*
 * Shows a pull-to-refresh list of nearby group activities, with keyword search, a choice of sort
 * order, a pager footer and a file cache of the first page. queryInitData and requestMoreData post
 * requests that carry the shared keyword and order fields. The replies arrive through the
 * @Receiver methods: a first-page reply replaces actList, and a later page is appended to it.
 * actList is the one list the adapter holds, and actPageBean (the last page parsed) decides
 * whether the footer shows and whether scrolling fetches more. The first-page JSON is written to a
 * file in onDestroy and replayed in the next onCreate before the network answers, while a
 * background task checks the server version.
 */
package com.taobao.fario.activity.group;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.taobao.fario.R;
import com.taobao.fario.activity.PopWinActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.activity.message.MessageIndexActivity;
import com.taobao.fario.adapter.GroupAdapterForPullDownRefreshListView;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.PageBean;
import com.taobao.fario.beans.UpdateInfo;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.group.ActivityBase;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.location.Locator;
import com.taobao.fario.usertrace.ClientInfo;
import com.taobao.fario.usertrace.ServerInfo;
import com.taobao.fario.utils.CodecUtils;
import com.taobao.fario.utils.FileUtils;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.utils.ThreadPoolUtils;
import com.taobao.fario.utils.UpdateManager;
import com.taobao.fario.view.CustomDialog;
import com.taobao.fario.view.PullDownRefreshListView;
import com.taobao.fario.view.PullDownRefreshListView.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupListActivity extends PopWinActivity implements OnScrollListener {

    private static final String TAG = "GroupListActivity";

    /**
     * Public constant; this class never reads it itself.
     */
    public static final int DEFAULT_GROUP_IMAGE = R.drawable.group_default_image;

    private PullDownRefreshListView groupActList;

    private GroupAdapterForPullDownRefreshListView adapter;

    private LinearLayout groupSearchLayout;

    private EditText searchEditText;

    private ImageView deleteInputImageView;

    private Button orderButton;

    private PopupWindow window;

    private View popupView;

    private RadioButton groupListModeButton;

    private RadioButton groupMapModeButton;

    private Button confirmButton;

    private ImageView createGroupImageView;

    private ImageButton dynamicButton;

    private Handler handler;

    /**
     * Keyword sent with every list request; null until the user searches, and reset to null by a
     * forced refresh.
     */
    private String groupTitleForSearch;

    /**
     * Sort clause sent to the server; set by the order popup, null for the default order.
     */
    private String orderBy;

    /**
     * True while the last row of the list is visible; onScroll sets it and onScrollStateChanged
     * reads it to decide whether to load the next page.
     */
    private boolean isRefreshFoot;

    /**
     * First visible position at the previous scroll-state change, compared against the current one
     * to tell scrolling down from scrolling up.
     */
    private int lastFirstVisibleItem;

    private int lastIndex;

    private View footerView;

    private RelativeLayout contentLayout;

    private Button piaoyiBtn;

    private View headerView;

    private ImageView piaoyiCloseBtn;

    /**
     * Raw JSON of the latest first page that held more than five entries; written to the cache
     * file in onDestroy.
     */
    private String listCacheData;

    private final String listCacheFileName = "group_list_cache.txt";

    private final String listCacheFileEncoding = "utf-8";

    /**
     * Set when a pull-to-refresh starts, so the next first-page reply can end the refresh
     * animation.
     */
    private boolean isReload;

    private ImageButton userNavButton;

    /**
     * Guards requestMoreData against overlapping page requests; every receiver clears it.
     */
    private boolean isRequesting;

    /**
     * Set by the back key so onPause skips the slide transition while the app shuts down.
     */
    private boolean isExitApp = false;

    private final int pageSize = 10;

    private PageBean<ActivityBase> actPageBean;

    /**
     * Created once in the constructor and only cleared or appended to in place, because the
     * adapter keeps this same instance.
     */
    private List<ActivityBase> actList;

    private UpdateManager updateManager;

    /**
     * Field names handed to ParseJson to say which attributes of each ActivityBase to read from
     * the reply.
     */
    public static final ArrayList<String> listAttributes = new ArrayList<String>();
    static {
        listAttributes.add("id");
        listAttributes.add("subject");
        listAttributes.add("place");
        listAttributes.add("startDate");
        listAttributes.add("startDateStr");
        listAttributes.add("createUserId");
        listAttributes.add("createUser");
        listAttributes.add("headImgUrl");
        listAttributes.add("partner");
        listAttributes.add("headImg");
        listAttributes.add("imageUrl");
        listAttributes.add("femaleCount");
        listAttributes.add("maleCount");
    }

    public GroupListActivity() {
        super();
        actList = new ArrayList<ActivityBase>();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows the inherited image loader to write to its cache.
        imageLoader.setCacheCanWrite(true);

        setContentView(R.layout.group_list_layout);

        initView();

        // Replays a cached first page through the normal success handler, so the list fills at
        // once; the context passed is null on this path.
        String cachedData = readListCacheData();
        if (cachedData != null) {
            Intent intent = new Intent();
            intent.putExtra("results", cachedData);
            onInitDataSucceed(null, intent);
        }
        else {
            // No cache file (or unreadable): show a spinner until the network reply arrives.
            showLoadingDialog();
        }

        // check the server version in the background
        ThreadPoolUtils.execute(getVersionRunnable);

        // Fetches page zero even when cached data was shown; the reply replaces the cached list.
        queryInitData();

        // Listeners are attached last, after the views are bound and the optional cached list is
        // built.
        setViewActions();
    }

    @Override
    protected void initView() {

        super.initView();

        menuFragment();

        // Promotional header shown above the list; initList adds it and its close button removes
        // it.
        headerView = inflater.inflate(R.layout.piaoyi_layout, null);
        piaoyiBtn = (Button) headerView.findViewById(R.id.piaoyi_btn);
        piaoyiCloseBtn = (ImageView) headerView.findViewById(R.id.piaoyi_close_btn);

        // Footer that shows more pages exist; removeOrAddFooter adds and removes it.
        footerView = inflater.inflate(R.layout.group_list_footer, null);

        super.initMessageView(null);

        // Created here on the main thread, so getVersionRunnable can post UI work back to the main
        // thread.
        handler = new Handler();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so bindExternalData, and later onInitDataSucceed, read its extras
        // rather than the old ones.
        setIntent(intent);
        bindExternalData();
    }

    @Override
    protected void bindExternalData() {

        final boolean needRefresh = getIntent().getBooleanExtra("needRefresh", false);
        refreshListOnResume(needRefresh);
    }

    private void refreshListOnResume(final boolean needRefresh) {

        // The request is built before the two fields are cleared, so this one still carries the
        // previous keyword and order; only later requests go without them.
        if (needRefresh) {
            queryInitData();
            orderBy = null;
            groupTitleForSearch = null;
        }
    }

    @Override
    protected void setViewActions() {

        userNavButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                toggle();
            }
        });

        piaoyiBtn.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {
                final Intent intent = new Intent();
                intent.setClass(getThis(), RandomActMapActivity.class);
                startActivity(intent);
            }
        });

        piaoyiCloseBtn.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {

                // After the header is dropped, the list is taken out and added again so that it
                // sits directly below the search bar.
                groupActList.removeHeaderView(headerView);

                final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.BELOW, R.id.group_search_layout);
                contentLayout.removeView(groupActList);
                contentLayout.addView(groupActList, param);
            }
        });

        groupListModeButton.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {
                // Requery only when nothing is loaded; otherwise switching back to list mode keeps
                // the current data.
                if (actList.isEmpty()) {
                    queryInitData();
                }
            }
        });

        groupMapModeButton.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {
                final Intent intent = new Intent();
                intent.setClass(GroupListActivity.this, NearbyActActivity.class);
                startActivity(intent);
            }
        });

        deleteInputImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                searchEditText.getEditableText().clear();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The clear-input icon appears only while there is text to clear.
                if (TextUtils.isEmpty(s.toString())) {
                    deleteInputImageView.setVisibility(View.GONE);
                }
                else {
                    deleteInputImageView.setVisibility(View.VISIBLE);
                }
            }
        });

        searchEditText.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean result = false;
                // Only the key release of Enter runs a search, so one press sends one request;
                // other keys return false and go on to the field.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    groupTitleForSearch = String.valueOf(searchEditText.getText());
                    showLoadingDialog();
                    queryInitData();
                    result = true;
                }
                return result;
            }
        });

        confirmButton.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {
                groupTitleForSearch = String.valueOf(searchEditText.getText());
                showLoadingDialog();
                queryInitData();
            }
        });

        groupSearchLayout.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {
                groupSearchLayout.setVisibility(View.GONE);
            }
        });

        orderButton.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {

                // The popup is built on the first tap only; the InitPopupWindow constructor fills
                // popupView and window as a side effect, and later taps reuse them.
                if (popupView == null) {
                    new InitPopupWindow();
                }
                window.showAsDropDown(orderButton);
            }
        });

        createGroupImageView.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {
                if (!UserInfo.isLogin()) {
                    displayToast(R.string.no_login);
                    final Intent intent = new Intent();
                    intent.setClass(GroupListActivity.this, LoginOrRegisterActivity.class);
                    // Guests go to login with request code 8888 instead of to group creation.
                    startActivityForResult(intent, 8888);
                }
                else {
                    final Intent intent = new Intent();
                    intent.setClass(GroupListActivity.this, GroupCreateEditActivity.class);
                    // The value -1 is passed as the "state" extra when a new group is started from
                    // this screen.
                    intent.putExtra("state", -1);
                    startActivity(intent);
                }
            }
        });

        dynamicButton.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {
                final Intent intent = new Intent();
                intent.setClass(GroupListActivity.this, MessageIndexActivity.class);
                startActivity(intent);
            }
        });
    }

    private void queryInitData() {
        // Always asks for index 0, one page of pageSize rows, so a new search or sort starts from
        // the top; the two action strings are the broadcasts that reach onInitDataSucceed and
        // onInitDataFailed.
        ClientRequest.httpPost(this, locationRequester, R.string.group_nearby_activities,
                "com.taobao.fario.ACTION_GET_INIT_NEARBY_ACT_SUCCEED",
                "com.taobao.fario.ACTION_GET_INIT_NEARBY_ACT_FAILED", "index", 0, "userId",
                getLoginUserId(), "limit", pageSize, "keyword", groupTitleForSearch, "orderBy",
                orderBy);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (groupListModeButton != null) {
            // Puts the mode toggle back on list mode when returning, for example from the map
            // screen.
            groupListModeButton.setChecked(true);
        }

    }

    @Override
    protected void onPause() {
        if (!isExitApp) {
            overridePendingTransition(R.anim.activity_enter_right_to_left,
                    R.anim.activity_exit);
        }
        super.onPause();

        // Measured only while the stored height is still 0; the top of the visible display frame
        // is taken as the status bar height.
        if (ClientInfo.getInstance().getStatusbarHeight() == 0) {
            final Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            final int statusBarHeight = frame.top;
            ClientInfo.getInstance().setStatusbarHeight(statusBarHeight);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared locator before the list cache is written.
        Locator.getInstance(this).stop();
        saveListCacheData();
    }

    private void saveListCacheData() {
        // Nothing is written when no page with more than five entries has been received; a failed
        // write is ignored.
        if (!TextUtils.isEmpty(listCacheData)) {
            try {
                FileUtils.saveFileToSdCard(FileUtils.getRealFile(listCacheFileName),
                        listCacheData.getBytes(listCacheFileEncoding));
            }
            catch (IOException e) {
            }
        }
    }

    private String readListCacheData() {
        String cachedData = null;
        // Any read failure, including a missing file, yields null, which onCreate treats as "no
        // cache".
        try {
            cachedData = FileUtils.readFileToString(FileUtils.getRealFile(listCacheFileName),
                    listCacheFileEncoding);
        }
        catch (Exception e) {

        }
        return cachedData;
    }

    @Receiver(actions = "com.taobao.fario.ACTION_GET_INIT_NEARBY_ACT_FAILED")
    public void onInitDataFailed(final Context context, final Intent intent) {

        isRequesting = false;

        dismissLoadingDialog();

        // The adapter is still created on failure, so the list, header and pull-to-refresh exist
        // even when the first request never succeeds.
        if (adapter == null) {
            adapter = new GroupAdapterForPullDownRefreshListView(this, actList);
            initList(adapter);
        }
        if (isReload) {
            groupActList.onRefreshComplete();
            isReload = false;
        }

        // Shows a small popup if rows are already shown, otherwise the full retry dialog.
        showNetworkTimeoutDialog();
    }

    @Override
    protected boolean onPopupWindowClick(final View v, final MotionEvent event) {

        // Any click in the inherited popup window requests page zero again; returning false leaves
        // the event unconsumed.
        queryInitData();
        return false;
    }

    @Receiver(actions = "com.taobao.fario.ACTION_GET_INIT_NEARBY_ACT_SUCCEED")
    public void onInitDataSucceed(final Context context, final Intent intent) {
        isRequesting = false;
        String actString = intent.getStringExtra("results");
        ParseJson pj = new ParseJson(actString, ActivityBase.class,
                listAttributes);
        if (pj.isRequestSucceed()) {
            actPageBean = pj.readValue(PageBean.class);
            if (actPageBean != null) {
                // Each first-page reply replaces the list rather than adding to it; actList is
                // refilled in place because the adapter holds it.
                actList.clear();
                actList.addAll(actPageBean.getResults());

                // Only fuller pages are cached: a reply with 6 entries replaces the cache, one
                // with 5 or fewer leaves the previous cache alone.
                if (actList.size() > 5) {
                    listCacheData = actString;
                }

                // Runs before setAdapter on the first reply, so the footer is added before
                // initList attaches the adapter.
                removeOrAddFooter();

                if (adapter == null) {
                    adapter = new GroupAdapterForPullDownRefreshListView(this, actList);
                    initList(adapter);
                }
                else {
                    // The refresh animation is ended only here, once an adapter already exists.
                    if (isReload) {
                        groupActList.onRefreshComplete();
                        isReload = false;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else {
            // A reply the parser rejects, including a cached file that fails to parse, goes
            // through the failure path and shows the timeout UI.
            onInitDataFailed(context, intent);
        }

        // display message layout
        if (getIntent().getBooleanExtra("openMessageLayout", false)) {
            displayMessage();
            getIntent().putExtra("openMessageLayout", false);
        }
        dismissLoadingDialog();

    }

    @Receiver(actions = "com.taobao.fario.ACTION_GET_NEARBY_ACT_FAILED", phase = "on_resume")
    public void onQueryMoreFailed(final Context context, final Intent intent) {

        isRequesting = false;
        dismissLoadingDialog();
        showNetworkTimeoutDialog();

        if (groupActList != null) {
            // remove footer view
            int footerCount = groupActList.getFooterViewsCount();
            // Drops the footer so the list no longer shows a loading row after a failed page.
            if (footerCount > 0) {
                groupActList.removeFooterView(footerView);
            }
        }
    }

    @Receiver(actions = "com.taobao.fario.ACTION_GET_NEARBY_ACT_SUCCEED", phase = "on_resume")
    public void onQueryMoreSucceed(final Context context, final Intent intent) {

        isRequesting = false;

        String actString = intent.getStringExtra("results");
        ParseJson pj = new ParseJson(actString, ActivityBase.class,
                listAttributes);
        if (pj.isRequestSucceed()) {
            actPageBean = pj.readValue(PageBean.class);
            if (actPageBean != null && actPageBean.getResults().size() > 0) {

                // Appends only when the new page still fits the server total: with count 25, 20
                // rows held and 5 received, 25 >= 25 so they are added; if a reload had already
                // filled the list to 25, the page is dropped.
                if (actPageBean.getCount() >= actList.size() + actPageBean.getResults().size()) {
                    actList.addAll(actPageBean.getResults());
                    adapter.notifyDataSetChanged();
                }

            }
            else {
                displayToast(R.string.no_more);
            }
        }
        else {
            displayToast(R.string.no_more);
        }

        // Called after every reply, so the footer matches the new list length whichever branch
        // ran.
        removeOrAddFooter();

    }

    private void removeOrAddFooter() {
        int footerCount = groupActList.getFooterViewsCount();
        if (actPageBean != null) {
            // The footer is shown exactly while fewer rows are held than the server total: count
            // 23 with 10 rows adds it, and 23 of 23 removes it; if the list holds more rows than
            // the total, neither branch runs.
            if (footerCount == 0 && actList.size() < actPageBean.getCount()) {
                groupActList.addFooterView(footerView);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if (footerCount > 0 && actList.size() == actPageBean.getCount()) {
                groupActList.removeFooterView(footerView);
            }
        }
        else if (footerCount > 0) {
            groupActList.removeFooterView(footerView);
        }
    }

    public void onScroll(final AbsListView view, final int firstVisibleItem,
            final int visibleItemCount, final int totalItemCount) {
        // The activity replaces the list's own scroll listener, so it passes each scroll event
        // back to the list for its pull-down handling.
        groupActList.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // The bottom is reached when the visible window ends at the last item, e.g. first 15 + 5
        // visible == 20 total; an empty list never counts. The total includes the header and
        // footer rows.
        if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount != 0)) {
            isRefreshFoot = true;
        }
        else {
            isRefreshFoot = false;
        }
    }

    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // Scrolling down past earlier rows hides the search bar, scrolling back up shows it, and
        // an unchanged position leaves it as it is.
        if (view.getFirstVisiblePosition() > lastFirstVisibleItem) {
            // hidden
            groupSearchLayout.setVisibility(View.GONE);
        }
        else if (view.getFirstVisiblePosition() < lastFirstVisibleItem) {
            groupSearchLayout.setVisibility(View.VISIBLE);
        }
        lastFirstVisibleItem = view.getFirstVisiblePosition();

        // More rows are fetched only once scrolling has stopped at the bottom, not on each scroll
        // event.
        if (isRefreshFoot && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {

            if (actPageBean != null && actList.size() < actPageBean.getCount()) {
                // The next request uses the index reported in the last page reply, passed on as it
                // is.
                lastIndex = actPageBean.getIndex();
                requestMoreData(lastIndex);

            }
            else {
                displayToast(R.string.no_more);
            }
            removeOrAddFooter();
        }
    }

    private int getLoginUserId() {
        // Guests are sent as user id -1.
        return UserInfo.isLogin() ? getUserId() : -1;
    }

    /**
     * Builds the sort popup once; each of its three options sets the button label and checkmark,
     * takes the current search text as the keyword, sets the sort clause, reloads page zero and
     * closes the popup.
     */
    private class InitPopupWindow {

        private LinearLayout timeLayout;

        private LinearLayout distanceLayout;

        private LinearLayout genderLayout;

        private ImageView timeImageView;

        private ImageView distanceImageView;

        private ImageView genderImageView;

        public InitPopupWindow() {
            popupView = inflater.inflate(R.layout.group_search_popup_layout, null);
            timeLayout = (LinearLayout) popupView.findViewById(R.id.time_layout);
            distanceLayout = (LinearLayout) popupView.findViewById(R.id.distance_layout);
            genderLayout = (LinearLayout) popupView.findViewById(R.id.gender_layout);

            timeImageView = (ImageView) popupView.findViewById(R.id.time_image_view);
            distanceImageView = (ImageView) popupView.findViewById(R.id.distance_image_view);
            genderImageView = (ImageView) popupView.findViewById(R.id.gender_image_view);

            // The last argument makes the popup focusable, so it takes key events such as back
            // while it is shown.
            window = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, true);
            window.setFocusable(true);
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setAnimationStyle(R.style.pulldown);
            window.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                    window.dismiss();

                }
            });

            timeLayout.setOnClickListener(new OnClickListener() {

                public void onClick(final View v) {
                    orderButton.setText(R.string.time_text);

                    timeImageView.setVisibility(View.VISIBLE);
                    distanceImageView.setVisibility(View.GONE);
                    genderImageView.setVisibility(View.GONE);

                    groupTitleForSearch = String.valueOf(searchEditText.getText());

                    orderBy = "a.start_date";

                    showLoadingDialog();
                    queryInitData();
                    window.dismiss();
                }
            });

            distanceLayout.setOnClickListener(new OnClickListener() {

                public void onClick(final View v) {
                    orderButton.setText(R.string.distance);

                    timeImageView.setVisibility(View.GONE);
                    distanceImageView.setVisibility(View.VISIBLE);
                    genderImageView.setVisibility(View.GONE);

                    groupTitleForSearch = String.valueOf(searchEditText.getText());

                    orderBy = "distance asc";

                    showLoadingDialog();
                    queryInitData();
                    window.dismiss();
                }
            });

            genderLayout.setOnClickListener(new OnClickListener() {

                public void onClick(final View v) {
                    orderButton.setText(R.string.different_gender);

                    timeImageView.setVisibility(View.GONE);
                    distanceImageView.setVisibility(View.GONE);
                    genderImageView.setVisibility(View.VISIBLE);

                    groupTitleForSearch = String.valueOf(searchEditText.getText());

                    orderBy = "gender";

                    // Only a logged-in user for whom isGirl is true gets " desc " added to the
                    // gender ordering; guests get the plain clause.
                    if (UserInfo.isLogin() && getCurrentUser().isGirl()) {
                        orderBy += " desc ";
                    }

                    showLoadingDialog();
                    queryInitData();
                    window.dismiss();
                }
            });
        }
    }

    private void initList(final GroupAdapterForPullDownRefreshListView adapter) {

        adapter.setImageLoader(imageLoader);
        adapter.setInflater(inflater);
        // The header is added before setAdapter, as older ListView versions require headers to be
        // added before the adapter.
        groupActList.addHeaderView(headerView);
        groupActList.setAdapter(adapter);
        // The adapter also serves as the row click handler.
        groupActList.setOnItemClickListener(adapter);
        groupActList.setOnScrollListener(this);
        groupActList.setVisibility(View.VISIBLE);
        groupActList.setOnRefreshListener(new OnRefreshListener() {
            public void onRefresh() {
                // A pull-down reloads page zero and marks the reply as a refresh, so the reply
                // handler ends the animation.
                isReload = true;
                queryInitData();
            }
        });
    }

    private void requestMoreData(final int index) {

        // A second bottom-of-list event while a page is still pending sends nothing; each receiver
        // clears the flag.
        if (!isRequesting) {
            isRequesting = true;
            ClientRequest.httpPost(this, locationRequester, R.string.group_nearby_activities,
                    "com.taobao.fario.ACTION_GET_NEARBY_ACT_SUCCEED",
                    "com.taobao.fario.ACTION_GET_NEARBY_ACT_FAILED", "index", index, "userId",
                    getLoginUserId(), "limit", pageSize, "keyword", groupTitleForSearch, "orderBy",
                    orderBy);
        }
    }

    private void showNetworkTimeoutDialog() {

        // With rows already shown, a small popup over the list is enough; with an empty list, a
        // dialog offers Wi-Fi settings or a retry.
        if (actList != null && actList.size() > 0) {
            SimplePopupWindow dialog = createNetworkTimeoutDialog();
            dialog.show(groupActList);

        }
        else {
            View contentView = inflater.inflate(R.layout.retry_or_setting_dialog, null);
            final Dialog confirmExitDialog = new CustomDialog.Builder(GroupListActivity.this)
                    .setTitle(R.string.querying_timeout).setContentView(contentView).create();

            final Button setNetworkBtn = (Button) contentView.findViewById(R.id.to_network_settings_btn);
            setNetworkBtn.setOnClickListener(new OnClickListener() {
                public void onClick(final View v) {
                    final Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    // Opens the system Wi-Fi settings and leaves the dialog showing, so the user
                    // can retry on return.
                    startActivity(wifiSettingsIntent);
                }
            });

            final Button retryBtn = (Button) contentView.findViewById(R.id.retry_btn);
            retryBtn.setOnClickListener(new OnClickListener() {
                public void onClick(final View v) {
                    // Retry closes the dialog and requests page zero again, sending no spinner.
                    confirmExitDialog.dismiss();
                    queryInitData();
                }
            });
            confirmExitDialog.show();
        }
    }

    /**
     * Runs on the thread pool, so the blocking version request happens off the main thread.
     */
    private Runnable getVersionRunnable = new Runnable() {

        @Override
        public void run() {
            final String requestResult = ClientRequest.httpPost(ServerInfo
                    .getInstance().getUrlConfig().getCommon().getGetVersionUrl(), null);
            final UpdateInfo updateInfo = CodecUtils.parseUpdateInfo(requestResult);

            final int version = updateInfo.getServerVersion();

            // Both the success flag and a version other than -1 must hold before the version is
            // stored and an update is offered.
            if (updateInfo.isRequestSucceed() && -1 != version) {
                ServerInfo.getInstance().setVersion(version);

                updateManager = new UpdateManager(GroupListActivity.this);

                // needUpdate and the notice dialog run on the main thread through the handler made
                // in initView.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (updateManager.needUpdate()) {
                            updateManager.showNoticeDialog(updateInfo.isForce());
                        }
                    }
                });

                Log.d(TAG, "server version is " + version);
            }
            else {
                Log.w(TAG, "get server version failed");
            }
        }

    };

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Back on key down marks the exit, so onPause skips the transition, then shuts the app
        // down; the event is still passed on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            isExitApp = true;
            shutdownApp(this);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void toggle() {
        super.toggle();
        // When the side menu toggles while the search field has focus, focus is dropped and the
        // soft keyboard is hidden so it does not stay over the menu.
        if (searchEditText.isFocused()) {
            searchEditText.clearFocus();
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_NOT_ALWAYS);

            }
        }
    }

}
