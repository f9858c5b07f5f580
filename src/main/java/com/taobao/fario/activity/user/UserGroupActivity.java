/*
 * Shows the activities a user has joined, either for the signed-in user or for another user whose
 * id and nickname arrive as intent extras, and lets the viewer follow or unfollow that user.
 * Startup posts a user-info request, and its receiver, onUserInfoResult, sets the follow button
 * from the local relation table before starting the daily relation sync and the first page of
 * activities. Pages arrive in onInitDataSucceed, which appends to actInfo and keeps the paging
 * cursor (an index and two end dates) from the response. Scrolling to the bottom and stopping
 * requests the next page with that cursor. Follow and unfollow results rewrite the locally stored
 * relation status, which the follow button and the more dialog both read.
 */
package com.taobao.fario.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.adapter.UserGroupNewAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.user.UserActivityAction;
import com.taobao.fario.beans.user.UserActivityInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.db.UserRelationDao;
import com.taobao.fario.db.UserRelationDaoImpl;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.utils.ThreadPoolUtils;
import com.taobao.fario.view.CustomDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as the list's scroll listener only when the adapter is first created, so paging
 * cannot start before the first page response or failure.
 */
public class UserGroupActivity extends BaseActivity implements AbsListView.OnScrollListener {
	
	/**
	 * Field names handed to ParseJson when reading the profile in onUserInfoResult; filled in the
	 * static block at the end.
	 */
	private final static List<String> USERINFO_ATTRS = new ArrayList<String>();
	/**
	 * Field names handed to ParseJson when reading the relation list in onRelation; unlike
	 * USERINFO_ATTRS it includes status, which the follow logic compares.
	 */
	private final static List<String> ATTRS = new ArrayList<String>();
	
	private ImageButton backBtn, refreshBtn, moreBtn;
	private TextView userGroupTitle;
	private Button followBtn;
	private ListView userGroupList;
	/**
	 * Backing list shared with the adapter; pages are appended in place and a refresh clears it,
	 * so the adapter is notified after each change.
	 */
	private List<UserActivityInfo> actInfo = new ArrayList<UserActivityInfo>();
	/**
	 * Last page response; its index is the cursor sent by requestMoreData, and while it is null,
	 * scrolling to the bottom only shows the no-more toast.
	 */
	private UserActivityAction actAction;
	// 当前用户所查看用户的ID及昵称
	private int userId;
	/**
	 * Used in the title, as the follow remark and passed on to the friends screen; it stays null,
	 * and userId stays 0, when the extras carry no userId.
	 */
	private String nickName;
	// 底部视图
	private View footerView;
	// 底部的刷新状态
	private boolean isRefreshFoot = false;
	// 正在查询状态
	private boolean isRequesting = false;
	// 最后一条数据的时间，作查询下一页的条件
	private Date joinEndDate, positiveEndDate;
	// 点击刷新按钮状态
	private boolean isRefresh = false;
	
	private UserInfo userInfo;
	// 更多按钮弹出框
	private CustomDialog getMoreDialog;
	// 上次滑动到的位置
	private int lastIndex;
	
	/**
	 * Created once, on the first success or failure response; later responses only notify it.
	 */
	private UserGroupNewAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_group_layout);
		
		// Inflated once, so the same view instance can be added and later removed by
		// removeOrAddFooter.
		footerView = inflater.inflate(R.layout.user_group_footer, null);
		
		initView();
		menuFragment();
		
		// Runs after initView because it writes to the title and buttons found there, and it
		// starts the request chain that loads everything else.
		bindExternalData();
		setViewActions();
		
	}

	@Override
	protected void bindExternalData() {
		Bundle bundle = getIntent().getExtras();
		if (null != bundle && bundle.containsKey("userId")) {
			userId = bundle.getInt("userId");
			nickName = bundle.getString("nickname");
		} 
		
		// The request goes out before the title is set; its answer comes back later through
		// onUserInfoResult.
		loadUserInfo();
		// Viewing oneself shows refresh and hides the more menu; viewing someone else does the
		// reverse.
		if (userInfoIsCurrentUser()) {
			userGroupTitle.setText("我的结伴");
			refreshBtn.setVisibility(ImageButton.VISIBLE);
			moreBtn.setVisibility(ImageButton.GONE);
		} else {
			userGroupTitle.setText(nickName + "的结伴");
			refreshBtn.setVisibility(ImageButton.GONE);
			moreBtn.setVisibility(ImageButton.VISIBLE);
		}
		
	}

	@Override
	protected void setViewActions() {
		
		// Swaps the button background on press and release; returning false lets the click
		// listener still fire.
		followBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.user_group_follow_button_pressed);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.user_group_follow_button);
				}
				return false;
			}
		});
		
		followBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				follow();
			}
		});
		
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guards against repeated taps: isRefresh stays true until onInitDataSucceed or
				// onInitDataFailed resets it.
				if (! isRefresh) {
					isRefresh = true;
					queryInitData();
				}
			}
		});
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		moreBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getMore().show();
			}
		});
		
	}
	
	/**
	 * 查询用户结伴的活动数据
	 */
	private void queryInitData() {
		// First-page request: unlike requestMoreData it sends no index or end dates, and setting
		// isRequesting blocks scroll paging until a result arrives.
		showLoadingDialog();
		isRequesting = true;
		ClientRequest.httpPost(this, null, R.string.user_profile_activities, "com.taobao.fario.ACTION_GET_USER_PROFILE_ACTIVITIES_SUCCESS",
				"com.taobao.fario.ACTION_GET_USER_PROFILE_ACTIVITIES_FAILED",
				"userId", userId, "currentUserId", getUserId());
	}
	
	/**
	 * 加载更多数据
	 * @param index
	 */
	private void requestMoreData(int index) {
		// Only one page request at a time; a scroll that stops while one is pending is ignored,
		// and either result receiver clears the flag.
		if (! isRequesting) {
			isRequesting = true;
			// The cursor comes from the previous response: the index from actAction, and both end
			// dates as epoch milliseconds.
			ClientRequest.httpPost(this, null, R.string.user_profile_activities, "com.taobao.fario.ACTION_GET_USER_PROFILE_ACTIVITIES_SUCCESS",
					"com.taobao.fario.ACTION_GET_USER_PROFILE_ACTIVITIES_FAILED",
					"userId", userId, "currentUserId", getUserId(), "index", index, 
					"joinEndDate", joinEndDate.getTime(), "positiveEndDate", positiveEndDate.getTime());
		}
	}
	
	/**
	 * 关注
	 */
	private void follow() {
		// Posts the follow with nickName as the remark; onFollow handles the answer.
		showLoadingDialog();
		ClientRequest.httpPost(this, null, R.string.user_follow, 
				"com.taobao.fario.ACTION_GET_FOLLOW_SUCCEED", "com.taobao.fario.ACTION_GET_FOLLOW_SUCCEED",
				"followerId", getCurrentUser().getId(), "followederId", userId, "remark", nickName);
	}
	
	/**
	 * 取消关注
	 */
	private void unfollow() {
		showLoadingDialog();
		ClientRequest.httpPost(this, null, R.string.user_unfollow, 
				"com.taobao.fario.ACTION_GET_UNFOLLOW_SUCCEED", "com.taobao.fario.ACTION_GET_UNFOLLOW_SUCCEED",
				"followerId", getCurrentUser().getId(), "followederId", userId);
	}
	
	/**
	 * 查询用户信息，绑定到视图
	 */
	private void loadUserInfo() {
		showLoadingDialog();
		// Both result actions are the same string, so onUserInfoResult receives every outcome and
		// tells them apart through ParseJson.
		ClientRequest.httpPost(this, null, R.string.user_info_url, "com.taobao.fario.ACTION_GET_USER_BY_ID", 
				"com.taobao.fario.ACTION_GET_USER_BY_ID", "userId", userId);
	}
	
	/**
	 * 查询关系图片
	 */
	private void loadRelation() {
		// Relation sync is throttled per viewed user by the time of the last successful save,
		// stored under user_id_ plus the id. A missing key reads as 0, so the first visit always
		// queries. The day count uses integer division: a save 30 hours ago gives 30/24 = 1 and
		// queries again, while 23 hours gives 0 and skips.
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		long lastTime = sp.getLong("user_id_" + userId, 0);
		long diffDay = (System.currentTimeMillis() - lastTime) / DateUtils.DAY_IN_MILLIS;
		// 大于1天重新查询
		if (diffDay >= 1) {
			ClientRequest.httpPost(this, null, R.string.user_close_friends, "com.taobao.fario.ACTION_GET_RELATION_IMAGE_SUCCEED", 
					"com.taobao.fario.ACTION_GET_RELATION_IMAGE_SUCCEED", "userId", userId, "limit", 500);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Receiver(actions = "com.taobao.fario.ACTION_GET_RELATION_IMAGE_SUCCEED", phase = "on_resume")
	public void onRelation(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String result = bundle.getString("results");
			ParseJson parseJson = new ParseJson(result, UserInfo.class, ATTRS);
			if (parseJson.isRequestSucceed()) {
				// The list is saved on a pool thread, and the timestamp is written only after
				// dao.save returns, so a failed save leaves the next visit to query again;
				// exceptions go to handle.
				ThreadPoolUtils.execute2(new Runnable() {
					
					@Override
					public void run() {
						UserRelationDao dao = UserRelationDaoImpl.getUserRelationDao(getThis());
						try {
							dao.save(userId, parseJson.readValue(List.class));
							// 保存完毕后置入标识
							SharedPreferences relationSp = getSharedPreferences("user_info", MODE_PRIVATE);
							relationSp.edit().putLong("user_id_" + userId, System.currentTimeMillis()).commit();
						} catch (Exception e) {
							UserGroupActivity.this.handle(e);
						}
					}
				});
			}
		}
	}
	
	@Receiver(actions = "com.taobao.fario.ACTION_GET_USER_BY_ID", phase = "on_resume")
	public void onUserInfoResult(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Here ParseJson reads the intent directly, with USERINFO_ATTRS.
			ParseJson parseJson = new ParseJson(intent, USERINFO_ATTRS);
			if (parseJson.isRequestSucceed()) {
				userInfo = parseJson.readValue(UserInfo.class);
				// A null user stops the chain: neither the relation sync nor the first page
				// request runs.
				if (userInfo != null) {
					if (userInfoIsCurrentUser()) {
						followBtn.setVisibility(View.GONE);
					} else {
						// 从数据库查询是否已关注，已关注就不显示关注按钮
						UserRelationDao dao = UserRelationDaoImpl.getUserRelationDao(getThis());
						if (dao.exist(getUserId(), userInfo.getId())) {
							UserInfo relation = dao.find(getUserId(), userInfo.getId());
							if (relation.getStatus() == 10 || relation.getStatus() == 9)
								followBtn.setVisibility(View.GONE);
							else
								followBtn.setVisibility(View.VISIBLE);
						} else {
							followBtn.setVisibility(Button.VISIBLE);
						}
					}
					
					// Relation sync and the first page start only once the profile is known, so
					// the list stays empty if this lookup fails.
					loadRelation();
					
					queryInitData();
				}
			} else {
				// A failed lookup or missing extras hides the follow button.
				followBtn.setVisibility(Button.GONE);
			}
		} else {
			followBtn.setVisibility(Button.GONE);
		}
		
	}
	
	/**
	 * 获取结伴活动数据返回的结果
	 * @param context
	 * @param intent
	 */
	@Receiver(actions = "com.taobao.fario.ACTION_GET_USER_PROFILE_ACTIVITIES_SUCCESS")
	public void onInitDataSucceed(Context context, Intent intent) {
		// The in-flight flag is cleared first so paging can resume whatever the outcome.
		isRequesting = false;
		// A refresh replaces rather than appends: the old items are dropped and the adapter is
		// told before new ones are added.
		if (isRefresh) {
			actInfo.clear();
			isRefresh = false;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
		String json = intent.getStringExtra("results");
		ParseJson parseJson = new ParseJson(json, UserActivityInfo.class);
		if (parseJson.isRequestSucceed()) {
			actAction = parseJson.readValue(UserActivityAction.class);
			if (actAction != null) {
				// Cursor for the next page, taken from this response.
				joinEndDate = actAction.getJoinEndDate();
				positiveEndDate = actAction.getPositiveEndDate();
				actInfo.addAll(actAction.getResults());
				
				// The footer is decided after appending, because it depends on the new list size.
				removeOrAddFooter();
				
				if (adapter == null) {
					adapter = new UserGroupNewAdapter(this, actInfo);
					adapter.setImageLoader(imageLoader);
					adapter.setInflater(inflater);
					
					userGroupList.setAdapter(adapter);
					userGroupList.setOnItemClickListener(adapter);
					userGroupList.setOnScrollListener(this);
				} else
					adapter.notifyDataSetChanged();
				
			} 
		} else if (parseJson.isNotFind()) {
			// A not-found result shows no-more and lets removeOrAddFooter settle the footer;
			// actAction keeps its previous value.
			displayToast(R.string.no_more);
			removeOrAddFooter();
		} else {
			// Any other result reuses the failure handler, which also attaches an empty adapter if
			// none exists yet.
			onInitDataFailed(context, intent);
		}
		
		dismissLoadingDialog();
	}
	
	@Receiver(actions = "com.taobao.fario.ACTION_GET_USER_PROFILE_ACTIVITIES_FAILED")
	public void onInitDataFailed(Context context, Intent intent) {
		isRequesting = false;
		isRefresh = false;
		dismissLoadingDialog();
		
		// Attaching the adapter even with no data also registers the scroll listener.
		if (adapter == null) {
			adapter = new UserGroupNewAdapter(this, actInfo);
			adapter.setImageLoader(imageLoader);
			adapter.setInflater(inflater);
			
			userGroupList.setAdapter(adapter);
			userGroupList.setOnItemClickListener(adapter);
			userGroupList.setOnScrollListener(this);
		}
		
		displayToast(R.string.connect_to_server_timeout);
	}
	
	/**
	 * 移除或添加底部视图
	 */
	private void removeOrAddFooter() {
		int footerCounts = userGroupList.getFooterViewsCount();
		if (actAction != null) {
			// The footer is added only when none is shown and the list holds exactly 5 items; any
			// call with a footer present removes it. Example: a first page of 5 gives size 5 and
			// no footer, so it is added; the next call, after say 3 more items, finds the footer
			// and removes it. A first page of 4 never gets a footer.
			if (footerCounts == 0 && actInfo.size() == 5) {
				userGroupList.addFooterView(footerView);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (footerCounts > 0) {
				userGroupList.removeFooterView(footerView);
			}
		} else {
			if (footerCounts > 0)
				userGroupList.removeFooterView(footerView);
		}
	}
	
	/**
	 * 关注返回的结果
	 * @param context
	 * @param intent
	 */
	@Receiver(actions = "com.taobao.fario.ACTION_GET_FOLLOW_SUCCEED", phase = "on_resume")
	public void onFollow(Context context, Intent intent) {
		dismissLoadingDialog();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String result = bundle.getString("results");
			ParseJson parseJson = new ParseJson(result);
			if (parseJson.isRequestSucceed()) {
				// Success hides the button and records the relation locally: with no stored row
				// the user is inserted with status 10, otherwise the row becomes 9.
				followBtn.setVisibility(Button.GONE);
				displayToast(parseJson.getMsg());
				// 更改状态为互关(当本人关注他人，状态值为10)
				UserRelationDao dao = UserRelationDaoImpl.getUserRelationDao(getThis());
				UserInfo relation = dao.find(getUserId(), userId);
				if (relation == null) {
					userInfo.setStatus(10);
					dao.insert(getUserId(), userInfo);
				} else {
					dao.updateStatus(getUserId(), userInfo.getId(), 9);
				}
			}
		}
	}

	/**
	 * 取消关注返回结果
	 * @param context
	 */
	@Receiver(actions = "com.taobao.fario.ACTION_GET_UNFOLLOW_SUCCEED", phase = "on_resume")
	public void onUnfollow(Context context, Intent intent) {
		dismissLoadingDialog();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String result = bundle.getString("results");
			ParseJson parseJson = new ParseJson(result);
			if (parseJson.isRequestSucceed()) {
				followBtn.setVisibility(Button.VISIBLE);
				displayToast(parseJson.getMsg());
				// 更改状态为单关(当本人取消关注他人，查询当他人是否关注了自己，不是就删除，是就修改为8)
				UserRelationDao dao = UserRelationDaoImpl.getUserRelationDao(getThis());
				// A stored status of 9 drops back to 8 and any other stored status deletes the
				// row; with no row, nothing changes locally.
				UserInfo relation  = dao.find(getCurrentUser().getId(), userId);
				if (relation != null) {
					if (relation.getStatus() == 9) {
						dao.updateStatus(getUserId(), userId, 8);
					} else {
						dao.delete(getUserId(), userInfo.getId());
					}
				}
			}
		}
	}
	
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Marks when the last item is visible, and an empty list never counts. Example: first
		// visible 12 plus 4 visible equals 16 total, so it is set.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount != 0) {
			isRefreshFoot = true;
		} else {
			isRefreshFoot = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A page is requested only when the scroll stops at the bottom, not while it is still
		// moving; with no response yet in actAction, the no-more toast shows instead.
		if (isRefreshFoot) {
			if (scrollState == SCROLL_STATE_IDLE) {
				if (actAction != null) {
					lastIndex = actAction.getIndex();
					requestMoreData(lastIndex);
				} else {
					displayToast(R.string.no_more);
				}
				// Runs right after the request is sent, so a footer present at this point is
				// removed before the next page arrives.
				removeOrAddFooter();
			}
		}
	}
	
	/**
	 * 判断查看的人是否是当前用户
	 * @return 是则返回true，否则false
	 */
	private boolean userInfoIsCurrentUser() {
		if (getUserId() == userId)
			return true;
		return false;
	}
	
	/**
	 * 更多按钮
	 */
	private CustomDialog getMore() {
		// A new view and dialog are built on every tap, so the labels and the unfollow entry
		// reflect the latest userInfo and local relation.
		View view = inflater.inflate(R.layout.user_group_popup_layout, null);
		
		LinearLayout taProfileLayout = (LinearLayout) view.findViewById(R.id.ta_profile_layout);
		LinearLayout taFriendsLayout = (LinearLayout) view.findViewById(R.id.ta_friends_layout);
		LinearLayout unFollowLayout = (LinearLayout) view.findViewById(R.id.unfollow_layout);
		LinearLayout cancelLayout = (LinearLayout) view.findViewById(R.id.cancel_layout);
		TextView taProfileTextView = (TextView) view.findViewById(R.id.ta_profile_text_view);
		TextView taFriendsTextView = (TextView) view.findViewById(R.id.ta_friends_text_view);
		
		String profile = "他的资料";
		String friends = "他的朋友";
		// The labels default to the male pronoun and switch only when gender equals 女 exactly; a
		// null userInfo keeps the default.
		if (userInfo != null) {
			if ("女".equals(userInfo.getGender())) {
				profile = "她的资料";
				friends = "她的朋友";
			}
		}
		
		taProfileTextView.setText(profile);
		taFriendsTextView.setText(friends);
		
		UserRelationDao dao = UserRelationDaoImpl.getUserRelationDao(getThis());
		if (userInfo != null) {
			// The unfollow entry shows under the same statuses, 10 or 9, that hide the follow
			// button.
			if (dao.exist(getUserId(), userInfo.getId())) {
				UserInfo relation = dao.find(getUserId(), userInfo.getId());
				if (relation.getStatus() == 10 || relation.getStatus() == 9)
					unFollowLayout.setVisibility(LinearLayout.VISIBLE);
				else
					unFollowLayout.setVisibility(LinearLayout.GONE);
			} else {
				unFollowLayout.setVisibility(LinearLayout.GONE);
			}
			
		} else {
			unFollowLayout.setVisibility(LinearLayout.GONE);
		}
		
		getMoreDialog = new CustomDialog.Builder(this).setContentView(view).create();
		
		taProfileLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserGroupActivity.this, UserProfileEditActivity.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		});
		
		taFriendsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserGroupActivity.this, UserRelationActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("nickname", nickName);
				startActivity(intent);
			}
		});
		
		unFollowLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Posts the unfollow and closes the dialog at once; the result arrives later in
				// onUnfollow.
				unfollow();
				getMoreDialog.dismiss();
			}
		});
		
		cancelLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getMoreDialog != null)
					getMoreDialog.dismiss();
			}
		});
		
		return getMoreDialog;
	}
	
	
	static {
		// Filled once at class load, before any instance parses a response.
		USERINFO_ATTRS.add("id");
		USERINFO_ATTRS.add("headImgUrl");
		USERINFO_ATTRS.add("subjectImgUrl");
		USERINFO_ATTRS.add("nickname");
		USERINFO_ATTRS.add("profession");
		USERINFO_ATTRS.add("birthday");
		USERINFO_ATTRS.add("gender");
		USERINFO_ATTRS.add("cityName");
		USERINFO_ATTRS.add("signature");
		USERINFO_ATTRS.add("interest");
		
		ATTRS.add("id");
		ATTRS.add("headImgUrl");
		ATTRS.add("nickname");
		ATTRS.add("profession");
		ATTRS.add("birthday");
		ATTRS.add("status");
		ATTRS.add("gender");
	}

}
