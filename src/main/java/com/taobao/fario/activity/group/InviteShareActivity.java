/*
 * Lets the user pick partners of a group activity to invite. The activity id and any already
 * chosen users come in through the launching intent, and partner pages are fetched with a POST
 * whose reply arrives as a broadcast handled by a @Receiver method. The first page builds the
 * adapter, and later pages are appended when the list is scrolled to its end and comes to rest.
 * The search box feeds both the adapter filter and the keyword of the next request. Checkbox and
 * row clicks add or remove InviteInfo entries in the shared invitedList, which the confirm button
 * hands back as the result before sending the invite message.
 */
package com.taobao.fario.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.PopWinActivity;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.adapter.FarioAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.PageBean;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.map.InviteInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.CodecUtils;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 拉人界面
 * 
 */
public class InviteShareActivity extends PopWinActivity {
    private ListView parListView;
    private View footerView;
    private boolean isRefreshFoot;
    /**
     * Every loaded partner across pages; the adapter is built on this same list, so appending to
     * it and calling notifyDataSetChanged shows the new rows.
     */
    private List<UserInfo> partenerList = new ArrayList<UserInfo>();
    /**
     * Activity id read from the "groupActId" extra and sent as "activityId" with each page
     * request.
     */
    private int actId;

    private MyAdapter adapter;
    /**
     * Chosen invitees, taken from the "invitedUsers" extra, toggled by list clicks and returned to
     * the caller on confirm; entries are matched by user id.
     */
    private ArrayList<InviteInfo> invitedList;

    private EditText groupInviteSearchEdit;
    private ImageView groupInviteDeleteInputBtn;
    private ImageView groupInviteSearchImage;
    private Button groupInviteSelectallBtn;

    /**
     * Field names handed to ParseJson when reading UserInfo objects from the partner reply; filled
     * once in the static block.
     */
    private static List<String> userPropertyes = new ArrayList<String>();

    /**
     * Paging position sent as "index"; 0 means no page has been parsed yet, and after each
     * successful parse it takes the index reported by the reply.
     */
    private int index;

    /**
     * Current search text; sent as "keyword" on the next page request and reset to null when the
     * box is emptied.
     */
    private String searchKeyword;

    private ImageButton backButton;
    private ImageView confirmButton;

    /**
     * Total partner count from the first page; scrolling to the end requests more only while the
     * list holds a different number.
     */
    private int totalCount;

    /** 是否正在请求，同时只允许请求一次 */
    private boolean isRequesting;

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each edit reruns the adapter's filter on the loaded rows; before the first page
            // arrives the adapter is null and only the keyword is stored.
            searchKeyword = groupInviteSearchEdit.getEditableText().toString();

            if (adapter != null) {
                adapter.getFilter().filter(searchKeyword);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty box swaps the clear button back to the search icon and drops the keyword,
            // so later requests go out without it.
            if (TextUtils.isEmpty(s.toString())) {
                groupInviteDeleteInputBtn.setVisibility(View.GONE);
                groupInviteSearchImage.setVisibility(View.VISIBLE);
                searchKeyword = null;
            } else {
                groupInviteDeleteInputBtn.setVisibility(View.VISIBLE);
                groupInviteSearchImage.setVisibility(View.GONE);
            }
        }

    };

    static {
        userPropertyes.add("id");
        userPropertyes.add("gender");
        userPropertyes.add("signature");
        userPropertyes.add("nickname");
        userPropertyes.add("headImgUrl");
        userPropertyes.add("state");
    }

    @Override
    protected void bindExternalData() {
        // getExtras() is used directly, so the launcher has to supply extras, as
        // LocationShareActivity does with "groupActId" and "invitedUsers".
        actId = getIntent().getExtras().getInt("groupActId");
        invitedList = getIntent().getParcelableArrayListExtra("invitedUsers");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_share_layout);

        bindExternalData();

        initView();

        // The footer is inflated before setViewActions and queryData so that initListView can add
        // or remove it once the first reply arrives.
        footerView = inflater.inflate(R.layout.group_list_footer, null);
        setViewActions();
        queryData();
    }

    @Override
    protected void setViewActions() {
        setTitleBarAction();
        setFilterAction();
        setListAction();

    }

    private void setListAction() {
        parListView.setTextFilterEnabled(true);
        parListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging runs only when the last row was visible during scrolling and the list has
                // come to rest. For example, with totalCount 25 and 20 rows loaded, another page
                // is requested; with 25 loaded, the footer is dropped and a no-more toast is
                // shown.
                if (isRefreshFoot && scrollState == SCROLL_STATE_IDLE) {
                    if (totalCount != partenerList.size()) {
                        queryData();
                    } else {
                        parListView.removeFooterView(footerView);
                        displayToast(R.string.no_more);
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount counts the footer too, so reaching the footer marks the end; an
                // empty list never triggers paging.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0) {
                    isRefreshFoot = true;
                } else {
                    isRefreshFoot = false;
                }
            }
        });
    }

    private void setFilterAction() {
        groupInviteDeleteInputBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which refilters the list and restores the
                // search icon.
                groupInviteSearchEdit.getEditableText().clear();

            }
        });

        groupInviteSearchEdit.addTextChangedListener(watcher);

        groupInviteSearchEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        groupInviteSelectallBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

    }

    private void setTitleBarAction() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result is set and finish() is called before the invite is posted; finish
                // only schedules the close, so the request is still sent with the same list.
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("invitedUsers", invitedList);
                setResult(RESULT_OK, intent);
                finish();
                // The message is the literal prefix "msgShareLocation" followed by the current
                // user's nickname and the invite text resource.
                inviteUsers("msgShareLocation" + UserInfo.getCurrentUser().getNickname()
                        + getString(R.string.invite_share_location), getInvitedIds(invitedList));
            }
        });
    }

    
    /**
     * Collects the user id of each invitee in list order; an empty list yields an empty id list.
     */
    private List<Integer> getInvitedIds(ArrayList<InviteInfo> inviteInfos){
        List<Integer> ids = new ArrayList<Integer>();
        
        for (InviteInfo inviteInfo:inviteInfos) {
            ids.add(inviteInfo.getUserId());
        }
        
        return ids;
    }
    
    private void inviteUsers(String msg,List<Integer> ids){
        // Posts the message and the comma-joined ids, e.g. ids 3 and 7 become "3,7"; the outcome
        // comes back as one of the two broadcast actions handled below.
        ClientRequest.httpPostRetry(getThis(), null, R.string.pushmsg,
                "com.taobao.fario.ACTION_INVITE_SEND_SUCCEED",
                "com.taobao.fario.ACTION_INVITE_SEND_FAILED", 1,
                "content" , msg , "userIds" , TextUtils.join(",", ids.toArray()));
    }
    
    @Receiver(actions = "com.taobao.fario.ACTION_INVITE_SEND_SUCCEED", phase = "on_resume")
    public void onSendIdSucceed(Context context, Intent intent) {
        String results = intent.getStringExtra("results");
        // A toast appears only when the reply's results string passes CodecUtils.isRequestSucceed;
        // other replies are silent.
        if (CodecUtils.isRequestSucceed(results)) {
            displayToast("邀请发送成功");
        }
        
    }

    @Receiver(actions = "com.taobao.fario.ACTION_INVITE_SEND_FAILED", phase = "on_resume")
    public void onSendIdFailed(Context context, Intent intent) {
    
        intent.getStringExtra("results");
    }

    private void queryData() {
        // isRequesting blocks overlapping fetches, such as repeated scroll stops while a page is
        // in flight; onGetParResult clears it on success or failure.
        if (!isRequesting) {
            isRequesting = true;
            showLoadingDialog();
            ClientRequest.httpPost(this, null,R.string.group_pateners,
                    "com.taobao.fario.ACTION_GET_PAR_FOR_MAP_SUCCEED",
                    "com.taobao.fario.ACTION_GET_PAR_FOR_MAP_FAILED", "activityId" , actId,
                    "keyword" , searchKeyword, "index" , index);
        }
    }

    @Receiver(actions = { "com.taobao.fario.ACTION_GET_PAR_FOR_MAP_SUCCEED",
            "com.taobao.fario.ACTION_GET_PAR_FOR_MAP_FAILED" })
    public void onGetParResult(Context context, Intent intent) {
        String action = intent.getAction();
        // Cleared before dispatch so that a failed fetch does not block later paging or retries.
        isRequesting = false;
        if (action.equalsIgnoreCase("com.taobao.fario.ACTION_GET_PAR_FOR_MAP_SUCCEED")) {
            onGetResultSucceed(intent);
        } else if (action.equalsIgnoreCase("com.taobao.fario.ACTION_GET_PAR_FOR_MAP_FAILED")) {
            onGetResultFailed(intent);
        }
    }

    private void onGetResultFailed(Intent intent) {
        dismissLoadingDialog();
        // A network failure shows a timeout popup anchored to the list and leaves index unchanged,
        // so the next fetch asks for the same page.
        SimplePopupWindow dialog = createNetworkTimeoutDialog();
        dialog.show(parListView);
    }

    private void onGetResultSucceed(Intent intent) {
        // Parses the reply into UserInfo objects limited to the userPropertyes fields; a reply not
        // marked as succeeded goes to onParseDataFailed.
        ParseJson parseJson = new ParseJson(intent, UserInfo.class, userPropertyes);
        if (parseJson.isRequestSucceed()) {
            onParseDataSucceed(parseJson);

        } else {
            onParseDataFailed();

        }
    }

    private void onParseDataSucceed(ParseJson parseJson) {
        PageBean<UserInfo> pageBean = parseJson.readValue(PageBean.class);
        dismissLoadingDialog();
        // isInitList is read before index is updated, so only the reply to the first request
        // rebuilds the list.
        if (isInitList()) {
            initListView(pageBean);
        } else {

            updateListView(pageBean);
        }

        index = pageBean.getIndex();
    }

    private void updateListView(PageBean<UserInfo> pageBean) {
        // A page with fewer than 10 results drops the loading footer if it is still attached.
        if (pageBean.getResults().size() < 10 && parListView.getFooterViewsCount() > 0) {
            parListView.removeFooterView(footerView);
        }
        // Rows are appended only when the reported index differs from the current list size, so a
        // reply whose index already equals the loaded count adds nothing.
        if (partenerList.size() != pageBean.getIndex()) {
            partenerList.addAll(pageBean.getResults());
            adapter.notifyDataSetChanged();
        }
    }

    private void initListView(PageBean<UserInfo> pageBean) {
        partenerList.clear();
        partenerList.addAll(pageBean.getResults());
        // totalCount is taken only from the first page and drives the end-of-list check in the
        // scroll listener.
        totalCount = pageBean.getCount();
        if (partenerList.size() == 0) {
            displayToast(R.string.no_par_yet);
        }
        int footerViewCount = parListView.getFooterViewsCount();
        // The footer is attached only while more partners remain than were loaded, e.g. 10 of 25,
        // and removed when all are loaded, e.g. 8 of 8; checking getFooterViewsCount keeps it from
        // being added twice.
        if (footerViewCount == 0 && partenerList.size() < pageBean.getCount()) {
            parListView.addFooterView(footerView);
        } else if (footerViewCount > 0 && partenerList.size() == pageBean.getCount()) {
            parListView.removeFooterView(footerView);
        }
        // A new adapter is created on each first-page load, and it also serves as the item click
        // listener.
        adapter = new MyAdapter(this, partenerList);
        parListView.setAdapter(adapter);
        parListView.setOnItemClickListener(adapter);
    }

    private void onParseDataFailed() {
        dismissLoadingDialog();
        displayToast(R.string.querying_timeout);

    }

    private boolean isInitList() {
        return index == 0;
    }

    /**
     * Binds partners to rows and toggles invite membership; both paths go through containsId
     * against the activity's invitedList.
     */
    private class MyAdapter extends FarioAdapter<UserInfo> implements AdapterView.OnItemClickListener {
        private Context context;

        public MyAdapter(Context context, List<UserInfo> data) {
            super(context, 0, data);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled, and the ViewHolder stored as the tag saves repeated
            // findViewById lookups.
            if (convertView == null) {
                convertView = InviteShareActivity.this.inflater.inflate(R.layout.invite_list_item_layout, null);
                convertView.setDrawingCacheEnabled(true);
                holder = new ViewHolder();
                holder.headImageView = (RoundImageView) convertView.findViewById(R.id.invite_list_item_head_image);
                holder.nicknameTextView = (TextView) convertView.findViewById(R.id.invite_list_item_nickname);
                holder.signatureTextView = (TextView) convertView.findViewById(R.id.invite_list_item_signature);
                holder.inviteState = (TextView) convertView.findViewById(R.id.invite_list_item_state);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.invite_list_item_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final UserInfo userInfo = getItem(position);
            final String imageUrl = userInfo.getHeadImgUrl();
            final int currentId = userInfo.getId();
            // Membership is read at bind time only to set the checkbox; the click handler looks it
            // up again.
            final InviteInfo oldInviteInfo = containsId(invitedList, currentId);
            holder.headImageView.setDrawingCacheEnabled(true);
            InviteShareActivity.this.imageLoader.loadDrawableFromFario(imageUrl, holder.headImageView,
                    userInfo.getDefaultPhoto(), userInfo.getId());
            holder.headImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, UserGroupActivity.class);
                    intent.putExtra("userId", userInfo.getId());
                    intent.putExtra("nickname", userInfo.getNickname());
                    context.startActivity(intent);

                }
            });
            holder.nicknameTextView.setText(userInfo.getNickname());
            // The signature is rendered as HTML markup rather than plain text.
            holder.signatureTextView.setText(Html.fromHtml(userInfo.getSignature()));

            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // look up the current state, the row may have been toggled since it was bound
                    InviteInfo currentInviteInfo = containsId(invitedList, currentId);
                    if (currentInviteInfo != null) {
                        invitedList.remove(currentInviteInfo);
                    } else {
                        InviteInfo inviteInfo = new InviteInfo();
                        inviteInfo.setUserId(currentId);
                        inviteInfo.setHeadImageUrl(imageUrl);
                        inviteInfo.setTelephone(userInfo.getTelephone());
                        invitedList.add(inviteInfo);
                    }

                }
            });

            // The checked state is set after the listener is attached; setChecked does not invoke
            // an OnClickListener, so binding never changes invitedList.
            if (oldInviteInfo != null) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks at positions past the data are ignored, such as the footer at position 10
            // under ten rows.
            if (position >= getCount()) return;
            final UserInfo userInfo = getItem(position);
            final String imageUrl = userInfo.getHeadImgUrl();
            final int currentId = userInfo.getId();
            // Same toggle as the checkbox listener, but the checkbox is updated by hand because
            // the click landed on the row.
            InviteInfo oldInviteInfo = containsId(invitedList, currentId);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.invite_list_item_checkbox);
            if (oldInviteInfo != null) {
                invitedList.remove(oldInviteInfo);
                checkBox.setChecked(false);
            } else {
                InviteInfo inviteInfo = new InviteInfo();
                inviteInfo.setUserId(currentId);
                inviteInfo.setHeadImageUrl(imageUrl);
                inviteInfo.setTelephone(userInfo.getTelephone());
                invitedList.add(inviteInfo);
                checkBox.setChecked(true);
            }

        }

        /**
         * Linear search by user id that returns the first matching entry, or null when none
         * matches.
         */
        private InviteInfo containsId(List<InviteInfo> inviteInfos, int id) {
            for (InviteInfo inviteInfo : inviteInfos) {
                if (inviteInfo.getUserId() == id) {
                    return inviteInfo;
                }
            }
            return null;
        }

        private class ViewHolder {
            RoundImageView headImageView;
            TextView nicknameTextView;
            TextView signatureTextView;
            TextView inviteState;
            CheckBox checkBox;
        }
    }
}
