/*
 * Shows users matching a search keyword, 10 at a time, and loads more when the list is scrolled to
 * the bottom. loadUserInfos posts the keyword with the current index and the page size.
 * onRecommendResult builds the adapter on the first reply, appends later pages and advances index.
 * The scroll listener uses responseCount and isRequesting, set by these two methods, to decide
 * whether to fetch again or report that there is nothing more.
 */
package com.taobao.fario.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.adapter.RelationAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.ParseJson;

import java.util.ArrayList;
import java.util.List;

public class FindResultActivity extends BaseActivity {

	private TextView titleTextView;
	private ListView userInfoListView;
	private ImageView backBtn;

	private String keyword;
	private int index;
	/**
	 * Size of the last page received; a value below PAGE_SIZE means no further pages are
	 * requested.
	 */
	private int responseCount;
	/**
	 * A page request is on its way; another stop at the bottom asks for nothing until it returns.
	 */
	private boolean isRequesting;

	private static final int PAGE_SIZE = 10;

	private List<UserInfo> userInfoList = new ArrayList<UserInfo>();
	private AsyncImageLoader headImageLoader = new AsyncImageLoader();
	private RelationAdapter recommendAdapter;
	/**
	 * Footer row at the end of the list, present only while another page may follow.
	 */
	private View footerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_user_result_layout);
		// bindExternalData runs before initView because the title is built from keyword.
		bindExternalData();
		initView();
		loadUserInfos();
		setViewActions();
	}

	@Override
	protected void setViewActions() {

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		userInfoListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 判断滚动到底部
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
					// Acts only when scrolling stops with the last row, footer included, in view.
					// A short page ends paging: e.g. a reply of 4 users sets responseCount to 4,
					// so the next stop at the bottom shows no_more and drops the footer instead of
					// requesting.
					if (responseCount < PAGE_SIZE) {
						displayToast(R.string.no_more);
						userInfoListView.removeFooterView(footerView);
					} else if (!isRequesting) {
						loadUserInfos();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

	}

	@Override
	protected void initView() {
		super.initView();
		titleTextView.setText(keyword + " 搜索结果");

		footerView = inflater.inflate(R.layout.listview_footer, null);
	}

	@Override
	protected void bindExternalData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("find_user_keyword")) {
			keyword = bundle.getString("find_user_keyword");
		}
	}

	private void loadUserInfos() {
		// The loading dialog appears only for the first page; later pages rely on the footer.
		if (isInitFind()) {
			showLoadingDialog();
		}
		isRequesting = true;
		// Asks for PAGE_SIZE rows starting at index; e.g. the third request after two full pages
		// sends index 20.
		ClientRequest.httpPost(this, null, R.string.user_find_friend, "com.taobao.fario.ACTION_FIND_FRIEND_SUCCEED", "com.taobao.fario.ACTION_FIND_FRIEND_SUCCEED", "keyword", keyword, "index",
				index, "limit", PAGE_SIZE);
	}

	@Receiver(actions = { "com.taobao.fario.ACTION_FIND_FRIEND_SUCCEED" })
	public void onRecommendResult(Context context, Intent intent) {
		dismissLoadingDialog();
		// Cleared before parsing, so a failed or empty reply still lets the next stop at the
		// bottom retry.
		isRequesting = false;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String result = bundle.getString("results");
			ParseJson parseJson = new ParseJson(result, UserInfo.class, FriendMenuActivity.ATTRS);
			if (parseJson.isRequestSucceed()) {
				if (recommendAdapter == null) {
					// First reply: the list is still empty here, so its size equals this page's
					// count.
					userInfoList.addAll((List<UserInfo>) parseJson.readValue(List.class));
					responseCount = userInfoList.size();
					recommendAdapter = new RelationAdapter(this, userInfoList);
					recommendAdapter.setImageLoader(headImageLoader);
					recommendAdapter.setInflater(inflater);

					// The footer is added only when the first page is full, since a shorter page
					// already holds every match.
					if (responseCount == PAGE_SIZE) {
						userInfoListView.addFooterView(footerView);
					}

					userInfoListView.setAdapter(recommendAdapter);
					userInfoListView.setOnItemClickListener(recommendAdapter);

				} else {
					List<UserInfo> users = parseJson.readValue(List.class);
					responseCount = users.size();
					for (UserInfo userInfo : users) {
						// Users already in the list, by equals, are skipped, while responseCount
						// still counts the whole page.
						if (!userInfoList.contains(userInfo)) {
							userInfoList.add(userInfo);
						}
					}
					recommendAdapter.notifyDataSetChanged();
				}

				// index advances only on success, so a failed page is requested again at the same
				// offset.
				index += PAGE_SIZE;
			} else {
				// Error messages appear only for the first page; later failures stay silent.
				if (isInitFind()) {
					displayToast(parseJson.getMsg());
				}
			}
		} else {
			displayToast(R.string.connect_to_server_timeout);
		}
	}

	private boolean isInitFind() {
		// True until the first successful page, since index only grows on success.
		return index == 0;
	}

}
