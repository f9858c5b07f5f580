/*
 * Lets the user pick group participants from four tabs: users they follow, their followers, nearby
 * users and phone contacts read from a local database. The caller passes already-selected users
 * and contacts as parcelable extras. onCreate binds those extras, wires the views, then
 * queryInitData requests the first following page, first fetching the edited activity's partners
 * when in edit mode. Server replies arrive in the @Receiver methods, keyed by broadcast action.
 * Each reply either replaces a tab's list or appends to it and stores the server's offset for the
 * next request. Both adapters toggle entries in selectedUserList or selectedContactList, and the
 * done button returns those two lists with RESULT_OK.
 */
package com.taobao.fario.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.PopWinActivity;
import com.taobao.fario.activity.user.UserProfileEditActivity;
import com.taobao.fario.adapter.FarioAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.Contact;
import com.taobao.fario.beans.PageBean;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.group.ParticipantInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.db.UserContactDao;
import com.taobao.fario.db.UserContactDaoImpl;
import com.taobao.fario.utils.DistanceUtils;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.view.RoundImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the checked-change listener so that all four tab radio buttons report to
 * onCheckedChanged, which switches currentType and the visible list.
 */
public class AddParticipantActivity extends PopWinActivity implements CompoundButton.OnCheckedChangeListener {

	private final static String TAG = "AddParticipantActivity";
	private RadioButton groupMyFollowingBtn;
	private RadioButton groupMyFollowersBtn;
	private RadioButton groupComeAcrossBtn;
	private RadioButton groupContactBtn;
	private ImageButton groupParticipantsBackBtn;
	private ImageButton groupParticipantsViewModelBtn;
	private Button groupAddParSelectallBtn;
	private EditText groupAddParSearchEdit;
	private ImageView groupAddParDeleteInputBtn;
	private ImageView groupAddParSearchImage;
	/**
	 * Set true by doSearch on Enter and reset to false in the paging branch of each result
	 * handler; it picks which empty-result toast is shown.
	 */
	private boolean isSearch = false;// 是否是搜索的标志
	private List<UserInfo> followingList = new ArrayList<UserInfo>();
	private List<UserInfo> followerList = new ArrayList<UserInfo>();
	private List<UserInfo> comeacrossList = new ArrayList<UserInfo>();
	/**
	 * Replaced by the "selected_id" intent extra in bindExternalData, and in edit mode refilled
	 * from the server's partner list; entries built here always carry type 1.
	 */
	private ArrayList<ParticipantInfo> selectedUserList = new ArrayList<ParticipantInfo>();
	/**
	 * Replaced by the "selected_contact" extra; entries built here carry type 0 and store the
	 * contact record id in the userId field plus the contact's telephone.
	 */
	private ArrayList<ParticipantInfo> selectedContactList = new ArrayList<ParticipantInfo>();
	/**
	 * Zero means this tab's next result is treated as a first page; after each accepted page it
	 * takes the index the server returns, and the next request sends it back.
	 */
	private int followingIndex = 0;// 获取关注列表新数据的偏移量
	private int followerIndex = 0;// 获取粉丝列表数据的偏移量
	private int comeacrossIndex = 0;// 获取临近列表数据的偏移量
	/**
	 * Only ever 0 or 1: set to 1 the first time the contact tab is shown, so the local contact
	 * query is posted once.
	 */
	private int contactIndex = 0;// 获取通讯录的偏移量
	private boolean isEdit = false;// 是否是编辑聚会
	private int actId;// 活动的id
	private String searchKeyword = "";
	/**
	 * Total reported by the server with the first page; the scroll listener compares it with the
	 * list size to decide whether another page exists.
	 */
	private int followingCount = 0;// 关注列表的总条数
	private int followerCount = 0;// 粉丝列表的总条数
	private int comeacrossCount = 0;// 附近列表的总条数
	/**
	 * Set in onScroll when the last row is on screen and read in onScrollStateChanged once
	 * scrolling stops, so a page is requested only after the list settles at the bottom.
	 */
	protected boolean followingIsRefreshFoot;// 关注列表 是否需要刷新footview的标志
	protected boolean followerIsRefreshFoot;// 粉丝列表 是否需要刷新footview的标志
	protected boolean comeacrossIsRefreshFoot;// 附近列表 是否需要刷新footview的标志
	private ListView groupAddParFollowingListview;
	private ListView groupAddParFollowerListview;
	private ListView groupAddParComeacrossListview;
	private ListView groupAddParContactListview;
	private MyAdapter followingAdapter;
	private MyAdapter followerAdapter;
	private MyAdapter comeacrossAdapter;
	private MyContactAdapter contactAdapter;
	private int userId;
	/**
	 * Members of the activity being edited, filled by onPartenerResults.
	 */
	private List<UserInfo> parteners;
	private InputMethodManager imm;
	/**
	 * One footer view, inflated once in onCreate, that is added to or removed from the three
	 * server-backed lists to show that more pages exist.
	 */
	private View footerView;
	/**
	 * Decides which tab the search box, the retry popup and getCurrentList act on.
	 */
	private ViewType currentType;
	// 定义一个TableView中的可见的四种列表
	private enum ViewType {
		FOLLOWING, FOLLOWER, COMEACROSS, CONTACT
	}

	/**
	 * Filled from the local contact table by loadContact and sorted by Contact's natural ordering.
	 */
	private List<Contact> contactList = new ArrayList<Contact>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_add_participant_layout);
		bindExternalData();
		initView();
		footerView = inflater.inflate(R.layout.group_list_footer, null);
		init();
		setViewActions();
		queryInitData();
	}

	private void init() {
		// Used by doSearch to hide the soft keyboard after Enter.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setCurrentType(ViewType.FOLLOWING);
	}

	/**
	 * The loading dialog stays up until a result handler dismisses it. In edit mode, partners are
	 * fetched first (limit 1000, empty keyword) and onPartenerResults then loads the following
	 * list, so both branches end with the first following page.
	 */
	private void queryInitData() {
		showLoadingDialog();
		if (isEdit) {
			ClientRequest.httpPost(this, null, R.string.group_pateners, "com.taobao.fario.ACTION_GET_ACIVITY_PARTENER",
					"com.taobao.fario.ACTION_GET_ACIVITY_PARTENER", "activityId", actId, "limit", 1000, "keyword", "");
		} else {
			loadFollowing(followingIndex);
		}
	}

	/**
	 * bind data outside the page
	 */
	@Override
	protected void bindExternalData() {
		// Reads the "selected_id" and "selected_contact" lists, "isEdit" (default false) and
		// "groupActId" (default -1) from the launching intent.
		userId = getCurrentUser().getId();
		selectedUserList = getIntent().getParcelableArrayListExtra("selected_id");
		selectedContactList = getIntent().getParcelableArrayListExtra("selected_contact");
		isEdit = getIntent().getExtras().getBoolean("isEdit", false);
		actId = getIntent().getExtras().getInt("groupActId", -1);
	}

	@Override
	protected void setViewActions() {
		// Titles, search box, search button and radio buttons get listeners first; setList then
		// attaches the paging scroll listeners.
		setTitleBar();
		setSearchEdit();
		setSelectAll();
		initAndSetRadiobutton();
		setList();
	}

	/**
	 * 设置标题栏
	 */
	private void setTitleBar() {
		// 返回时,结束此Activity
		groupParticipantsBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() without setResult, so the caller receives RESULT_CANCELED and the
				// selection made here is dropped.
				AddParticipantActivity.this.finish();
				AddParticipantActivity.this.overridePendingTransition(R.anim.activity_enter_left_to_right,
						R.anim.activity_exit_left_to_right);
			}
		});
		// 点击完成按钮时，回传数据并结束此Activity
		groupParticipantsViewModelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Returns the same list objects that the adapters mutated while the user toggled
				// rows.
				intent.putParcelableArrayListExtra("selected_id", selectedUserList);
				intent.putParcelableArrayListExtra("selected_contact", selectedContactList);
				setResult(RESULT_OK, intent);
				AddParticipantActivity.this.finish();
				AddParticipantActivity.this.overridePendingTransition(R.anim.activity_enter_left_to_right,
						R.anim.activity_exit_left_to_right);
			}
		});
	}

	/**
	 * 设置顶部输入框 ,清除按钮和搜索按钮
	 */
	private void setSearchEdit() {
		groupAddParDeleteInputBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher below, whose afterTextChanged hides this
				// button and resets the paging offsets.
				groupAddParSearchEdit.getEditableText().clear();
			}
		});
		groupAddParSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The keyword is updated on every keystroke, but only the contact tab filters
				// live, through its adapter's filter; the server-backed tabs wait for Enter in
				// doSearch.
				searchKeyword = groupAddParSearchEdit.getEditableText().toString();
				switch (currentType) {
				case CONTACT:
					if (contactAdapter != null) {
						contactAdapter.getFilter().filter(searchKeyword);
					}
					break;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// When the box is emptied, the three server offsets drop to 0 so the next load on
				// those tabs, by switching tab or retrying, is handled as a fresh first page;
				// searchKeyword is null from then on.
				if (TextUtils.isEmpty(s.toString())) {
					groupAddParDeleteInputBtn.setVisibility(View.GONE);
					groupAddParSearchImage.setVisibility(View.VISIBLE);
					searchKeyword = null;
					followingIndex = 0;
					followerIndex = 0;
					comeacrossIndex = 0;
				} else {
					groupAddParDeleteInputBtn.setVisibility(View.VISIBLE);
					groupAddParSearchImage.setVisibility(View.GONE);
				}
			}
		});
		groupAddParSearchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return doSearch(v, keyCode);
			}
		});
	}

	/**
	 * Returns true only for Enter, consuming the key; any other key returns false so the EditText
	 * handles it normally. Resetting the three offsets to 0 makes the result handler take its
	 * first-page branch, replacing the list and the adapter. There is no CONTACT case because that
	 * tab already filters in onTextChanged.
	 */
	private boolean doSearch(View v, int keyCode) {
		boolean ret = false;
		if (KeyEvent.KEYCODE_ENTER == keyCode) {
			Log.d(TAG, "enter on soft keyboard pressed");
			searchKeyword = groupAddParSearchEdit.getEditableText().toString();
			isSearch = true;
			// isActive() is true when any view is currently active for input, so the keyboard is
			// hidden only when it may be showing.
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			followingIndex = 0;
			followerIndex = 0;
			comeacrossIndex = 0;
			switch (currentType) {
			case FOLLOWING:
				showFollowingList();
				loadFollowing(followingIndex);
				break;
			case FOLLOWER:
				showFollowerList();
				loadFollower(followerIndex);
				break;
			case COMEACROSS:
				showComeacrossList();
				loadComeacross(comeacrossIndex);
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * 全选按钮，执行与回车相同的搜索
	 */
	private void setSelectAll() {
		groupAddParSelectallBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the search box as the view so its window token is used to hide the
				// keyboard, exactly as when Enter is pressed there.
				doSearch(groupAddParSearchEdit, KeyEvent.KEYCODE_ENTER);
			}
		});
	}

	/**
	 * 设置Radiobutton
	 */
	private void initAndSetRadiobutton() {
		// The button is checked before the listeners are registered, so no onCheckedChanged runs
		// at startup; queryInitData handles the first load instead.
		groupMyFollowingBtn.setChecked(true);// 默认是我的关注
		groupMyFollowingBtn.setOnCheckedChangeListener(this);
		groupMyFollowersBtn.setOnCheckedChangeListener(this);
		groupComeAcrossBtn.setOnCheckedChangeListener(this);
		groupContactBtn.setOnCheckedChangeListener(this);
	}

	/**
	 * 设置关注列表,和粉丝,附近,通讯录
	 */
	private void setList() {
		groupAddParFollowingListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops at the bottom: if every item the server counted is loaded,
				// the footer is removed and a toast shown; otherwise the next page is requested
				// from followingIndex. Example: followingCount 25 with 20 loaded sends index 20
				// (or whatever the server returned last).
				if (followingIsRefreshFoot && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (followingCount == followingList.size()) {
						groupAddParFollowingListview.removeFooterView(footerView);
						displayToast(R.string.no_more);
					} else {
						loadFollowing(followingIndex);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row, which may be the footer, is on screen when first visible plus
				// visible count reaches the total; for example 15 + 5 == 20. An empty list never
				// sets the flag.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
					followingIsRefreshFoot = true;
				} else {
					followingIsRefreshFoot = false;
				}
			}
		});
		groupAddParFollowingListview.setTextFilterEnabled(true);
		groupAddParFollowerListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (followerIsRefreshFoot && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// This variant also requires a non-zero total and checks that a footer exists
					// before removing it; with followerCount 0 it falls through and requests
					// again.
					if (followerCount == followerList.size() && followerCount != 0) {
						if (groupAddParFollowerListview.getFooterViewsCount() > 0) {
							groupAddParFollowerListview.removeFooterView(footerView);
						}
						displayToast(R.string.no_more);
					} else {
						loadFollower(followerIndex);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
					followerIsRefreshFoot = true;
				}
			}
		});
		groupAddParFollowerListview.setTextFilterEnabled(true);
		groupAddParComeacrossListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (comeacrossIsRefreshFoot && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (comeacrossCount == comeacrossList.size()) {
						if (groupAddParComeacrossListview.getFooterViewsCount() > 0) {
							groupAddParComeacrossListview.removeFooterView(footerView);
						}
						displayToast(R.string.no_more);
					} else {
						loadComeacross(comeacrossIndex);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
					comeacrossIsRefreshFoot = true;
				} else {
					comeacrossIsRefreshFoot = false;
				}
			}
		});
		groupAddParComeacrossListview.setTextFilterEnabled(true);
		groupAddParContactListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Contacts come from one local query in loadContact, so this list has no paging and
			// the listener does nothing.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		groupAddParContactListview.setTextFilterEnabled(true);
	}

	/**
	 * 关注列表是否是初次加载数据
	 * 
	 * @return
	 */
	private boolean isInitFollowing() {
		// Offset 0 means the tab has no accepted page yet, so a result replaces the list and
		// adapter rather than appending.
		return followingIndex == 0;
	}

	private boolean isInitFollower() {
		return followerIndex == 0;
	}

	private boolean isInitComeacross() {
		return comeacrossIndex == 0;
	}

	private boolean isInitContact() {
		return contactIndex == 0;
	}

	private void showFollowingList() {
		// Each show method makes exactly one of the four list views visible and hides the other
		// three.
		groupAddParFollowingListview.setVisibility(View.VISIBLE);
		groupAddParFollowerListview.setVisibility(View.GONE);
		groupAddParComeacrossListview.setVisibility(View.GONE);
		groupAddParContactListview.setVisibility(View.GONE);
	}

	private void showFollowerList() {
		groupAddParFollowingListview.setVisibility(View.GONE);
		groupAddParFollowerListview.setVisibility(View.VISIBLE);
		groupAddParComeacrossListview.setVisibility(View.GONE);
		groupAddParContactListview.setVisibility(View.GONE);
	}

	private void showComeacrossList() {
		groupAddParFollowingListview.setVisibility(View.GONE);
		groupAddParFollowerListview.setVisibility(View.GONE);
		groupAddParComeacrossListview.setVisibility(View.VISIBLE);
		groupAddParContactListview.setVisibility(View.GONE);
	}

	private void showContactList() {
		groupAddParFollowingListview.setVisibility(View.GONE);
		groupAddParFollowerListview.setVisibility(View.GONE);
		groupAddParComeacrossListview.setVisibility(View.GONE);
		groupAddParContactListview.setVisibility(View.VISIBLE);
	}

	/**
	 * 物理键监听，监听到退出时，等同于点击返回按钮
	 */
	@Override
	public void onBackPressed() {
		// Routes the hardware back key through the title back button so it finishes without a
		// result and with the same exit animation.
		groupParticipantsBackBtn.performClick();
	}

	/**
	 * radio 切换列表
	 */

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each tab switch reports twice, for the button losing and the one gaining the check; only
		// the checked call acts. A tab whose offset is still 0 loads its first page; otherwise its
		// adapter is only refreshed, keeping earlier pages. The following branch shows no loading
		// dialog of its own.
		switch (buttonView.getId()) {
		case R.id.group_my_following_btn:
			if (isChecked) {
				setCurrentType(ViewType.FOLLOWING);
				showFollowingList();
				groupMyFollowingBtn.setHeight(33);
				if (isInitFollowing()) {
					loadFollowing(followingIndex);
				} else {
					followingAdapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.group_my_followers_btn:
			if (isChecked) {
				setCurrentType(ViewType.FOLLOWER);
				showFollowerList();
				if (isInitFollower()) {
					showLoadingDialog();
					loadFollower(followerIndex);
				} else {
					followerAdapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.group_come_across_btn:
			if (isChecked) {
				setCurrentType(ViewType.COMEACROSS);
				showComeacrossList();
				if (isInitComeacross()) {
					showLoadingDialog();
					loadComeacross(comeacrossIndex);
				} else {
					comeacrossAdapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.group_contact_btn:
			if (isChecked) {
				setCurrentType(ViewType.CONTACT);
				showContactList();
				if (isInitContact()) {
					// Marked before posting, so selecting the tab again before the query finishes
					// does not post a second load.
					contactIndex = 1;
					showLoadingDialog();
					// post() runs loadContact on the UI thread after the current message, letting
					// the loading dialog appear before the database query.
					groupAddParContactListview.post(loadContact);
				} else if (contactAdapter != null) {
					contactAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}

	private void setCurrentType(ViewType viewType) {
		currentType = viewType;
	}

	/**
	 * 加载关注列表的请求
	 * 
	 * @param index
	 */
	private void loadFollowing(int index) {
		// The reply is broadcast under the SUCCEED or FAILED action and handled by
		// onFollowingResult; userId, the offset and the current keyword are sent.
		ClientRequest.httpPost(this, null, R.string.user_followings, "com.taobao.fario.ACTION_GET_FOLLOWING_IMAGE_SUCCEED",
				"com.taobao.fario.ACTION_GET_FOLLOWING_IMAGE_FAILED", "userId", userId, "index", index, "keyword", searchKeyword);
	}

	/**
	 * 加载粉丝列表的请求
	 * 
	 * @param index
	 */
	private void loadFollower(int index) {
		// Same request shape as loadFollowing, answered through onFollowerResult.
		ClientRequest.httpPost(this, null, R.string.user_followers, "com.taobao.fario.ACTION_GET_FOLLOWER_IMAGE_SUCCEED",
				"com.taobao.fario.ACTION_GET_FOLLOWER_IMAGE_FAILED", "userId", userId, "index", index, "keyword", searchKeyword);
	}

	/**
	 * 加载附近列表的请求
	 * 
	 * @param index
	 */
	private void loadComeacross(int index) {
		// Passes locationRequester and sends no keyword, so a search on this tab returns the same
		// nearby users; onComeacrossResult toasts about that.
		ClientRequest.httpPost(this, locationRequester, R.string.user_nearby, "com.taobao.fario.ACTION_GET_NEARBY_USER_SUCCEED",
				"com.taobao.fario.ACTION_GET_NEARBY_USER_FAILED", "userId", userId, "index", index);
	}

	/**
	 * 获取历史参与人数据的Receiver
	 * 
	 * @param context
	 * @param intent
	 */
	@SuppressWarnings("unchecked")
	@Receiver(actions = { "com.taobao.fario.ACTION_GET_ACIVITY_PARTENER", "com.taobao.fario.ACTION_GET_ACIVITY_PARTENER" })
	public void onPartenerResults(Context context, Intent intent) {
		// Passes userPropertyes to the parser. On success, selectedUserList is cleared and rebuilt
		// with one type-1 entry per partner, replacing what arrived through the intent, and the
		// first following page is requested while the dialog stays up. On failure only the dialog
		// is dismissed and nothing else loads.
		ParseJson parseJson = new ParseJson(intent, UserInfo.class, userPropertyes);
		if (parseJson.isRequestSucceed()) {
			parteners = null;
			PageBean<UserInfo> pageBean = (PageBean<UserInfo>) parseJson.readValue(PageBean.class);
			parteners = pageBean.getResults();
			if (parteners != null) {
				selectedUserList.clear();
				for (UserInfo partener : parteners) {
					ParticipantInfo participantInfo = new ParticipantInfo();
					participantInfo.setUserId(partener.getId());
					participantInfo.setType(1);
					selectedUserList.add(participantInfo);
				}
			}
			loadFollowing(followingIndex);
		} else {
			dismissLoadingDialog();
		}
	}

	/**
	 * 处理加载关注列表请求的结果
	 * 
	 * @param context
	 * @param intent
	 */
	@SuppressWarnings("unchecked")
	@Receiver(actions = { "com.taobao.fario.ACTION_GET_FOLLOWING_IMAGE_SUCCEED",
			"com.taobao.fario.ACTION_GET_FOLLOWING_IMAGE_FAILED" })
	public void onFollowingResult(Context context, Intent intent) {
		// The SUCCEED action with a successful parse either replaces the list (offset 0) or
		// appends a page; the FAILED action shows a timeout popup instead.
		if (intent.getAction().equals("com.taobao.fario.ACTION_GET_FOLLOWING_IMAGE_SUCCEED")) {
			ParseJson parseJson = new ParseJson(intent, UserInfo.class);
			if (parseJson.isRequestSucceed()) {
				PageBean<UserInfo> pageBean = (PageBean<UserInfo>) parseJson.readValue(PageBean.class);
				if (isInitFollowing()) {// 如果是初次查询数据
					followingList.clear();
					followingList.addAll(pageBean.getResults());
					followingCount = pageBean.getCount();
					if (followingList.size() == 0) {
						// Both checks decide the wording: only with no pending search flag and an
						// empty keyword is the "no followings" text shown; a search that found
						// nothing gets the "not found" text.
						if (!isSearch && TextUtils.isEmpty(searchKeyword)) {
							displayToast("你还没关注好友呢");
						} else {
							displayToast("没找到关注好友呢");
						}
					}
					int footerViewsCount = groupAddParFollowingListview.getFooterViewsCount();
					// The footer is shown while fewer items than the server total are loaded.
					// Example: count 25 with a first page of 10 adds it; count 8 with 8 loaded
					// removes any existing footer.
					if (footerViewsCount == 0 && followingList.size() < pageBean.getCount()) {
						groupAddParFollowingListview.addFooterView(footerView);
					} else if (footerViewsCount > 0 && followingList.size() == pageBean.getCount()) {
						groupAddParFollowingListview.removeFooterView(footerView);
					}
					// A new adapter is built on each first page and also serves as the item click
					// listener, so selection toggles use the refreshed list.
					followingAdapter = new MyAdapter(this, followingList);
					groupAddParFollowingListview.setAdapter(followingAdapter);
					groupAddParFollowingListview.setOnItemClickListener(followingAdapter);
				} else {// 否则是继续加载新数据
					// A later page shorter than 10 items is taken as the last one and the footer
					// is removed.
					if (pageBean.getResults().size() < 10) {
						if (groupAddParFollowingListview.getFooterViewsCount() > 0) {
							groupAddParFollowingListview.removeFooterView(footerView);
						}
					}
					isSearch = false;
					// When the list already holds as many items as the returned index, the page is
					// treated as already appended and the method returns before adding it or
					// updating followingIndex. Example: 20 loaded and index 20 returns early.
					if (followingList.size() == pageBean.getIndex()) {
						return;
					}
					followingList.addAll(pageBean.getResults());
					followingAdapter.notifyDataSetChanged();
				}
				// The offset for the next request is whatever index the server reports, not a
				// count kept here.
				followingIndex = pageBean.getIndex();
			} else {
				// A failed parse only shows a toast; the list and offset are left as they were.
				if (isSearch) {
					displayToast("没找到关注好友呢");
				} else {
					displayToast("你还没关注好友呢");
				}
			}
			dismissLoadingDialog();
		} else {
			dismissLoadingDialog();
			// Anchored on this tab's list; the retry logic in onPopupWindowClick keys off
			// currentType.
			SimplePopupWindow dialog = createNetworkTimeoutDialog();
			dialog.show(groupAddParFollowingListview);
		}
	}

	/**
	 * 处理加载粉丝列表请求的结果
	 * 
	 * @param context
	 * @param intent
	 */
	@SuppressWarnings("unchecked")
	@Receiver(actions = { "com.taobao.fario.ACTION_GET_FOLLOWER_IMAGE_SUCCEED",
			"com.taobao.fario.ACTION_GET_FOLLOWER_IMAGE_FAILED" })
	public void onFollowerResult(Context context, Intent intent) {
		// Mirrors onFollowingResult for followers, except that the empty-list wording depends on
		// isSearch alone.
		if (intent.getAction().equals("com.taobao.fario.ACTION_GET_FOLLOWER_IMAGE_SUCCEED")) {
			ParseJson parseJson = new ParseJson(intent, UserInfo.class);
			if (parseJson.isRequestSucceed()) {
				PageBean<UserInfo> pageBean = (PageBean<UserInfo>) parseJson.readValue(PageBean.class);
				if (isInitFollower()) {
					followerList.clear();
					followerList.addAll(pageBean.getResults());
					followerCount = pageBean.getCount();
					if (followerList.size() == 0) {
						if (isSearch) {
							displayToast("没找到粉丝呢");
						} else {
							displayToast("你还没粉丝呢");
						}
					}
					int footerViewsCount = groupAddParFollowerListview.getFooterViewsCount();
					if (footerViewsCount == 0 && followerList.size() < pageBean.getCount()) {
						groupAddParFollowerListview.addFooterView(footerView);
					} else if (footerViewsCount > 0 && followerList.size() == pageBean.getCount()) {
						groupAddParFollowerListview.removeFooterView(footerView);
					}
					followerAdapter = new MyAdapter(this, followerList);
					groupAddParFollowerListview.setAdapter(followerAdapter);
					groupAddParFollowerListview.setOnItemClickListener(followerAdapter);
				} else {
					if (pageBean.getResults().size() < 10) {
						if (groupAddParFollowerListview.getFooterViewsCount() > 0) {
							groupAddParFollowerListview.removeFooterView(footerView);
						}
					}
					isSearch = false;
					if (followerList.size() == pageBean.getIndex()) {
						return;
					}
					followerList.addAll(pageBean.getResults());
					followerAdapter.notifyDataSetChanged();
				}
				followerIndex = pageBean.getIndex();
			} else {
				if (isSearch) {
					displayToast("没找到粉丝呢");
				} else {
					displayToast("你还没粉丝呢");
				}
			}
			dismissLoadingDialog();
		} else {
			dismissLoadingDialog();
			SimplePopupWindow dialog = createNetworkTimeoutDialog();
			dialog.show(groupAddParFollowerListview);
		}
	}

	/**
	 * 处理加载附近列表请求的结果
	 * 
	 * @param context
	 * @param intent
	 */
	@SuppressWarnings("unchecked")
	@Receiver(actions = { "com.taobao.fario.ACTION_GET_NEARBY_USER_SUCCEED",
			"com.taobao.fario.ACTION_GET_NEARBY_USER_FAILED" })
	public void onComeacrossResult(Context context, Intent intent) {
		// Mirrors the other handlers for nearby users; a failed parse shows no toast and only
		// dismisses the dialog.
		if (intent.getAction().equals("com.taobao.fario.ACTION_GET_NEARBY_USER_SUCCEED")) {
			ParseJson parseJson = new ParseJson(intent, UserInfo.class);
			if (parseJson.isRequestSucceed()) {
				PageBean<UserInfo> pageBean = (PageBean<UserInfo>) parseJson.readValue(PageBean.class);
				if (isInitComeacross()) {
					comeacrossList.clear();
					comeacrossList.addAll(pageBean.getResults());
					comeacrossCount = pageBean.getCount();
					if (comeacrossList.size() == 0) {
						if (isSearch) {
							displayToast("偶遇不支持搜索哦~");
						} else {
							displayToast("附近暂时没找到用户呢~");
						}
					}
					int footerViewsCount = groupAddParComeacrossListview.getFooterViewsCount();
					if (footerViewsCount == 0 && comeacrossList.size() < pageBean.getCount()) {
						groupAddParComeacrossListview.addFooterView(footerView);
					} else if (footerViewsCount > 0 && comeacrossList.size() == pageBean.getCount()) {
						groupAddParComeacrossListview.removeFooterView(footerView);
					}
					comeacrossAdapter = new MyAdapter(this, comeacrossList);
					groupAddParComeacrossListview.setAdapter(comeacrossAdapter);
					groupAddParComeacrossListview.setOnItemClickListener(comeacrossAdapter);
				} else {
					// A later page reached after Enter is reported as unsupported search, because
					// loadComeacross never sends the keyword.
					if (isSearch) {
						displayToast("偶遇不支持关键字搜索哦~");
					}
					if (pageBean.getResults().isEmpty()) {
						displayToast(R.string.no_more);
					}
					if (pageBean.getResults().size() < 10) {
						if (groupAddParComeacrossListview.getFooterViewsCount() > 0) {
							groupAddParComeacrossListview.removeFooterView(footerView);
						}
					}
					isSearch = false;
					if (comeacrossList.size() == pageBean.getIndex()) {
						return;
					}
					comeacrossList.addAll(pageBean.getResults());
					comeacrossAdapter.notifyDataSetChanged();
				}
				comeacrossIndex = pageBean.getIndex();
			}
			dismissLoadingDialog();
		} else {
			dismissLoadingDialog();
			SimplePopupWindow dialog = createNetworkTimeoutDialog();
			dialog.show(groupAddParComeacrossListview);
		}
	}

	/**
	 * 判断是否是是选中的参与人
	 * 
	 * @param id
	 * @return
	 */
	private ParticipantInfo containsId(List<ParticipantInfo> participantInfos, int id) {
		// Linear scan by userId returning the first match or null; it runs for every bound row and
		// every toggle. User ids and contact record ids share the userId field, so they are kept
		// in separate lists.
		ParticipantInfo participantInfo = null;
		for (ParticipantInfo info : participantInfos) {
			if (info.getUserId() == id) {
				participantInfo = info;
				break;
			}
		}
		return participantInfo;
	}

	/**
	 * Returns null on the CONTACT tab, which holds Contact objects rather than UserInfo.
	 */
	private List<UserInfo> getCurrentList() {
		List<UserInfo> currentList = null;
		switch (currentType) {
		case FOLLOWING:
			currentList = followingList;
			break;
		case FOLLOWER:
			currentList = followerList;
			break;
		case COMEACROSS:
			currentList = comeacrossList;
			break;
		}
		return currentList;
	}

	/**
	 * Maps currentType to its list view; every enum value is covered.
	 */
	private ListView getCurrentListView() {
		ListView listView = null;
		switch (currentType) {
		case CONTACT:
			listView = groupAddParContactListview;
			break;
		case FOLLOWING:
			listView = groupAddParFollowingListview;
			break;
		case FOLLOWER:
			listView = groupAddParFollowerListview;
			break;
		case COMEACROSS:
			listView = groupAddParComeacrossListview;
			break;
		}
		return listView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taobao.fario.activity.PopWinActivity#onPopupWindowClick(android.view
	 * .View, android.view.MotionEvent)
	 */
	@Override
	protected boolean onPopupWindowClick(View v, MotionEvent event) {
		// Retries only a tab that has no accepted page yet; a tab that already shows data just
		// refreshes its adapter, and a failed later page is requested again when the user next
		// scrolls to the bottom. The CONTACT tab does nothing. Always returns false.
		switch (currentType) {
		case FOLLOWING:
			if (isInitFollowing()) {
				loadFollowing(followingIndex);
			} else {
				followingAdapter.notifyDataSetChanged();
			}
			break;
		case FOLLOWER:
			if (isInitFollower()) {
				loadFollower(followerIndex);
			} else {
				followerAdapter.notifyDataSetChanged();
			}
			break;
		case COMEACROSS:
			if (isInitComeacross()) {
				showLoadingDialog();
				loadComeacross(comeacrossIndex);
			} else {
				comeacrossAdapter.notifyDataSetChanged();
			}
			break;
		}
		return false;
	}

	/**
	 * Runs on the UI thread via post: reads this user's contacts from the local DAO, sorts them,
	 * and either sets the adapter or toasts when none exist. The loading dialog is dismissed in
	 * both cases.
	 */
	private Runnable loadContact = new Runnable() {
		@Override
		public void run() {
			UserContactDao userContactDao = UserContactDaoImpl.getUserContactDao(getThis());
			contactList = userContactDao.contacts(userId);
			Collections.sort(contactList);
			if (contactList.isEmpty()) {
				displayToast(R.string.no_contact_info);
			} else {
				contactAdapter = new MyContactAdapter(AddParticipantActivity.this, contactList);
				groupAddParContactListview.setAdapter(contactAdapter);
				groupAddParContactListview.setOnItemClickListener(contactAdapter);
			}
			dismissLoadingDialog();
		}
	};

	/**
	 * Rows show the contact name and, in the distance view, the telephone number; the avatar view
	 * is hidden because contacts have no image.
	 */
	private class MyContactAdapter extends FarioAdapter<Contact> implements AdapterView.OnItemClickListener {


		public MyContactAdapter(Context context, List<Contact> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewCache holder = null;
			// View-holder pattern: a row is inflated once and its child lookups are cached in the
			// tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.group_add_par_list_item_layout, null);
				convertView.setDrawingCacheEnabled(true);
				holder = new ViewCache();
				holder.headImageView = (RoundImageView) convertView.findViewById(R.id.group_add_par_list_item_head_image);
				holder.headImageView.setVisibility(View.GONE);
				holder.nicknameTextView = (TextView) convertView.findViewById(R.id.group_add_par_list_item_nickname);
				holder.distance = (TextView) convertView.findViewById(R.id.group_add_par_list_item_distance);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.group_add_par_list_item_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewCache) convertView.getTag();
			}
			final Contact contact = getItem(position);
			final int recordId = contact.getId();
			// Selection state is read at bind time only to set the checkbox below.
			final ParticipantInfo participantInfo = containsId(selectedContactList, recordId);
			holder.nicknameTextView.setText(contact.getContactName());
			holder.distance.setText(contact.getContactTele());
			// A new listener is set on every bind so a recycled row acts on the contact it
			// currently shows, not the one it was first inflated for.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// look up the current state, the row may have been toggled since it was bound
					ParticipantInfo currentInfo = containsId(selectedContactList, recordId);
					if (currentInfo != null) {
						selectedContactList.remove(currentInfo);
					} else {
						ParticipantInfo info = new ParticipantInfo();
						info.setUserId(recordId);
						info.setTelephone(contact.getContactTele());
						info.setType(0);
						selectedContactList.add(info);
					}
				}
			});
			// setChecked does not fire the click listener, so binding a row only displays the
			// state and never changes the selection list.
			if (participantInfo != null) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			// A tap anywhere on the row toggles the same selection as the checkbox and sets the
			// row's checkbox to the opposite of the previous membership.
			final Contact contact = getItem(position);
			int currentId = contact.getId();
			ParticipantInfo participantInfo = containsId(selectedContactList, currentId);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.group_add_par_list_item_checkbox);
			if (participantInfo != null) {
				selectedContactList.remove(participantInfo);
			} else {
				ParticipantInfo info = new ParticipantInfo();
				info.setUserId(currentId);
				info.setType(0);
				info.setTelephone(contact.getContactTele());
				selectedContactList.add(info);
			}
			if (participantInfo != null) {
				checkBox.setChecked(false);
			} else {
				checkBox.setChecked(true);
			}
		}

		class ViewCache {
			RoundImageView headImageView;
			TextView nicknameTextView;
			TextView distance;
			CheckBox checkBox;
		}
	}

	/**
	 * 参与人信息的adapter
	 * 
	 */
	private class MyAdapter extends FarioAdapter<UserInfo> implements AdapterView.OnItemClickListener {
		private Context context;

		public MyAdapter(Context context, List<UserInfo> objects) {
			super(context, 0, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.group_add_par_list_item_layout, null);
				convertView.setDrawingCacheEnabled(true);
				holder = new ViewCache();
				holder.headImageView = (RoundImageView) convertView.findViewById(R.id.group_add_par_list_item_head_image);
				holder.nicknameTextView = (TextView) convertView.findViewById(R.id.group_add_par_list_item_nickname);
				holder.signatureTextView = (TextView) convertView.findViewById(R.id.group_add_par_list_item_signature);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.group_add_par_list_item_checkbox);
				holder.distance = (TextView) convertView.findViewById(R.id.group_add_par_list_item_distance);
				convertView.setTag(holder);
			} else {
				holder = (ViewCache) convertView.getTag();
			}
			// The avatar is loaded through imageLoader with the user's default photo as fallback;
			// tapping it opens UserProfileEditActivity for that user instead of toggling
			// selection.
			final UserInfo userInfo = getItem(position);
			final String imageUrl = userInfo.getHeadImgUrl();
			final int currentId = userInfo.getId();
			final ParticipantInfo participantInfo = containsId(selectedUserList, currentId);
			holder.headImageView.setDrawingCacheEnabled(true);
			imageLoader.loadDrawableFromFario(imageUrl, holder.headImageView, userInfo.getDefaultPhoto(), userInfo.getId());
			holder.headImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, UserProfileEditActivity.class);
					intent.putExtra("userId", userInfo.getId());
					context.startActivity(intent);
				}
			});
			holder.nicknameTextView.setText(userInfo.getNickname());
			// Builds the subtitle as the getAge text, then "•" and the trimmed profession or the
			// unknown-profession text, then "•" and the trimmed signature when there is one.
			// Example: profession " designer " with no signature gives the age text followed by
			// "•designer".
			StringBuffer info = new StringBuffer(userInfo.getAge(AddParticipantActivity.this));
			if (!TextUtils.isEmpty(userInfo.getProfession())) {
				info.append("•");
				info.append(userInfo.getProfession().trim());
			} else {
				info.append("•");
				info.append("职业未知");
			}
			if (!TextUtils.isEmpty(userInfo.getSignature())) {
				info.append("•");
				info.append(userInfo.getSignature().trim());
			}
			holder.signatureTextView.setText(info.toString());
			// A distance of 0 leaves the distance view empty.
			if (userInfo.getDistance() != 0) {
				holder.distance.setText(DistanceUtils.formatDouble(userInfo.getDistance()));
			} else {
				holder.distance.setText("");
			}
			// Toggles a type-1 entry carrying the head image URL, the same shape onItemClick
			// builds.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// look up the current state, the row may have been toggled since it was bound
					ParticipantInfo currentInfo = containsId(selectedUserList, currentId);
					if (currentInfo != null) {
						selectedUserList.remove(currentInfo);
					} else {
						ParticipantInfo info = new ParticipantInfo();
						info.setUserId(currentId);
						info.setType(1);
						info.setHeadImageUrl(imageUrl);
						selectedUserList.add(info);
					}
				}
			});

			// Applied after the listener is set; as in the contact adapter, setChecked does not
			// trigger the click listener.
			if (participantInfo != null) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The footer view counts as a row after the last item, so a tap on it arrives with
			// position equal to getCount(); returning here keeps getItem inside the data.
			if (position >= getCount()) return;
			UserInfo userInfo = getItem(position);
			int currentId = userInfo.getId();
			ParticipantInfo participantInfo = containsId(selectedUserList, currentId);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.group_add_par_list_item_checkbox);
			if (participantInfo != null) {
				selectedUserList.remove(participantInfo);
			} else {
				ParticipantInfo info = new ParticipantInfo();
				info.setUserId(currentId);
				info.setHeadImageUrl(userInfo.getHeadImgUrl());
				info.setType(1);
				selectedUserList.add(info);
			}
			if (participantInfo != null) {
				checkBox.setChecked(false);
			} else {
				checkBox.setChecked(true);
			}
		}

		class ViewCache {
			RoundImageView headImageView;
			TextView nicknameTextView;
			TextView signatureTextView;
			TextView distance;
			CheckBox checkBox;
		}

	}

	/**
	 * The eight field names given to ParseJson, used only when parsing the partner list in
	 * onPartenerResults.
	 */
	private static List<String> userPropertyes = new ArrayList<String>();
	static {
		userPropertyes.add("id");
		userPropertyes.add("gender");
		userPropertyes.add("signature");
		userPropertyes.add("birthday");
		userPropertyes.add("nickname");
		userPropertyes.add("profession");
		userPropertyes.add("headImgUrl");
		userPropertyes.add("state");
	}
}
