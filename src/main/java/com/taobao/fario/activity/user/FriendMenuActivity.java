/*
 * Shows the friend menu: links to the contact and nearby lists, a keyword search, and a list of
 * recommended users with a follow action. loadRecommend posts the userId, and onRecommendResult
 * refills recommendList, which the RecommendAdapter shares, then switches between the list and a
 * message view. A follow arrives as an ACTION_FOLLOW broadcast to doFollow, which remembers the
 * row position and posts the request. onFollow then marks that row and records the relation in the
 * local UserRelationDao. userId is settled in bindExternalData before any request is sent.
 */
package com.taobao.fario.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.adapter.RecommendAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.db.UserRelationDao;
import com.taobao.fario.db.UserRelationDaoImpl;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.ParseJson;

import java.util.ArrayList;
import java.util.List;

public class FriendMenuActivity extends BaseActivity {

	private RelativeLayout contactLayout;
	private RelativeLayout nearbyLayout;
	private ListView recommendListView;
	private EditText editText;
	private ImageView deleteInputButton;
	private Button confirmButton;
	private ImageView backBtn;
	private int userId;
	/**
	 * The same list object is handed to the adapter, so onRecommendResult refills it in place
	 * rather than replacing it.
	 */
	private List<UserInfo> recommendList = new ArrayList<UserInfo>();
	private RecommendAdapter recommendAdapter;
	private TextView recommendMessageTextView;
	private AsyncImageLoader headImageLoader = new AsyncImageLoader();
	/**
	 * Row index of the follow in flight, written by doFollow and read by onFollow; a second
	 * doFollow before the first reply overwrites it.
	 */
	private int position;

	/**
	 * Attribute names handed to ParseJson with UserInfo.class when reading recommendations; being
	 * static, every instance reads the same mutable list.
	 */
	public static final List<String> ATTRS = new ArrayList<String>();
	static {
		ATTRS.add("id");
		ATTRS.add("headImgUrl");
		ATTRS.add("nickname");
		ATTRS.add("profession");
		ATTRS.add("birthday");
		ATTRS.add("gender");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friend_menu_layout);

		initView();
		bindExternalData();
		setViewActions();
		// bindExternalData has already run, so the request carries the resolved userId; since
		// onResume also calls loadRecommend, a fresh start sends the request twice.
		loadRecommend();

	}

	@Override
	protected void onResume() {
		super.onResume();
		loadRecommend();
	}

	@Override
	protected void initView() {
		super.initView();
		menuFragment();
		editText.setHint(R.string.find_friend_alias);
	}

	@Override
	protected void setViewActions() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		contactLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FriendMenuActivity.this,
						UserContactActivity.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		});
		nearbyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FriendMenuActivity.this,
						UserNearbyActivity.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		});
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s.toString())) {
					deleteInputButton.setVisibility(View.GONE);
				} else {
					deleteInputButton.setVisibility(View.VISIBLE);
				}
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Enter on key-up triggers the search, and that event is consumed; Enter
				// key-down and all other keys return false and pass through.
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					confirmButton.performClick();
					return true;
				}
				return false;
			}
		});
		deleteInputButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.getEditableText().clear();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String keyword = editText.getText().toString();
				// An empty keyword stays on this screen; any other text goes unchanged to
				// FindResultActivity under find_user_keyword.
				if (TextUtils.isEmpty(keyword)) {
					displayToast("你还没有输入呢，请输入重试~~");
				} else {
					Intent intent = new Intent();
					intent.setClass(FriendMenuActivity.this,
							FindResultActivity.class);
					intent.putExtra("find_user_keyword", keyword);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void bindExternalData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("userId")) {
				userId = bundle.getInt("userId");
			}
		}
		// 0 counts as no id: if the extra is absent or holds 0, the id from getUserId is used
		// instead.
		if (userId == 0) {
			userId = getUserId();
		}
	}

	private void loadRecommend() {
		ClientRequest.httpPost(this, null, R.string.user_recommend_friend,
				"com.taobao.fario.RECOMMEND_FRIEND_SUCCEED",
				"com.taobao.fario.RECOMMEND_FRIEND_SUCCEED", "userId", userId);
	}

	@Receiver(actions = "com.taobao.fario.RECOMMEND_FRIEND_SUCCEED")
	public void onRecommendResult(Context context, Intent intent) {
		dismissLoadingDialog();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String results = extras.getString("results");
			ParseJson pj = new ParseJson(results, UserInfo.class, ATTRS);
			// On success the list is cleared and refilled. The adapter is built and wired for item
			// clicks only on the first success; later successes just notify it.
			if (pj.isRequestSucceed()) {
				recommendList.clear();
				recommendList.addAll((List<UserInfo>) pj.readValue(List.class));
				if (recommendAdapter == null) {
					recommendAdapter = new RecommendAdapter(this, recommendList);
					recommendAdapter.setImageLoader(headImageLoader);
					recommendAdapter.setInflater(inflater);
					recommendListView.setAdapter(recommendAdapter);
					recommendListView.setOnItemClickListener(recommendAdapter);
				} else {
					recommendAdapter.notifyDataSetChanged();
				}
				recommendMessageTextView.setVisibility(View.GONE);
				recommendListView.setVisibility(View.VISIBLE);
			} else {
				recommendListView.setVisibility(View.GONE);
				recommendMessageTextView.setVisibility(View.VISIBLE);
				recommendMessageTextView.setText("暂无推荐");
			}
		} else {
			recommendMessageTextView.setVisibility(View.VISIBLE);
			recommendMessageTextView
					.setText(R.string.connect_to_server_timeout);
		}
	}

	@Receiver(actions = "com.taobao.fario.ACTION_FOLLOW", phase = "on_resume")
	public void doFollow(Context context, Intent intent) {
		showLoadingDialog();
		// The extras must carry position and followederId as Integers and remark as a String,
		// since they are cast directly.
		position = (Integer) intent.getExtras().get("position");
		ClientRequest.httpPost(context, null, R.string.user_follow,
				"com.taobao.fario.ACTION_GET_CONTACT_FOLLOW_SUCCEED",
				"com.taobao.fario.ACTION_GET_CONTACT_FOLLOW_SUCCEED", "followerId",
				userId, "followederId",
				(Integer) intent.getExtras().get("followederId"), "remark",
				(String) intent.getExtras().get("remark"));
	}

	@Receiver(actions = "com.taobao.fario.ACTION_GET_CONTACT_FOLLOW_SUCCEED", phase = "on_resume")
	public void onFollow(Context context, Intent intent) {
		dismissLoadingDialog();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String results = extras.getString("results");
			ParseJson pj = new ParseJson(results);
			if (pj.isRequestSucceed()) {
				UserInfo followerInfo = recommendAdapter.getData()
						.get(position);
				// The row is marked with status 10 and redrawn before the local store is touched.
				followerInfo.setStatus(10);
				recommendAdapter.notifyDataSetChanged();

				UserRelationDao userRelationDao = UserRelationDaoImpl
						.getUserRelationDao(FriendMenuActivity.this);
				UserInfo userInfo = userRelationDao.find(userId,
						followerInfo.getId());
				// With no stored relation the user is inserted with status 10; an existing
				// relation has its status set to 9 instead.
				if (userInfo == null) {
					followerInfo.setStatus(10);
					userRelationDao.insert(userId, followerInfo);
				} else {
					userRelationDao.updateStatus(userId, followerInfo.getId(),
							9);
				}
			}
			// The server message is toasted on success and failure; missing extras only close the
			// dialog.
			displayToast(pj.getMsg());
		}
	}

}
