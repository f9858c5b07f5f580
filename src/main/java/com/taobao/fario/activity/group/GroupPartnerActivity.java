/*
 * Shows a searchable, paged list of partners for one group activity, and opens a user's page when
 * a row or an avatar is tapped. onCreate reads the activity id from the launching intent, wires
 * the back, search and clear controls, then posts the first-page request. Its reply lands in
 * onPartenerResults, which resets the list and rebuilds the adapter through bindData. Scrolling to
 * the bottom and letting the list settle asks for the next page from the index held in pageBean,
 * and onMorePartenerResults appends those results. The isRequesting flag, pageBean and the
 * parteners list are shared between these callbacks, and a footer row stays visible while fewer
 * partners are loaded than the total count.
 */
package com.taobao.fario.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.PageBean;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.DistanceUtils;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.view.RoundImageView;
import com.taobao.fario.view.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.List;

public class GroupPartnerActivity extends PopWinActivity implements AdapterView.OnItemClickListener {
	private ListView groupPartenersListview;

	/**
	 * Rows gathered across all loaded pages; setting it to null makes bindData start over with a
	 * fresh adapter.
	 */
	private List<UserInfo> parteners;

	private ImageAdapter imageAdapter;

	private ImageButton shopImageBack;

	private TextView groupImageListTitle;

	private EditText editText;
	
	private ImageView deleteInputButton;
	
	private Button confirmButton;

	/**
	 * The latest page reply; it supplies the total count and the index sent with the next page
	 * request.
	 */
	private PageBean<UserInfo> pageBean;

	/**
	 * Set while a next-page request is in flight so repeated scroll events do not send it twice;
	 * both receivers clear it.
	 */
	private boolean isRequesting;

	private View footerView;
	
	private int actId;
	
	private String keyword;
	
	/**
	 * Field names handed to ParseJson together with UserInfo.class when each reply is parsed.
	 */
	private static List<String> userPropertyes = new ArrayList<String>();
	static{
		userPropertyes.add("id");
		userPropertyes.add("gender");
		userPropertyes.add("signature");
		userPropertyes.add("birthday");
		userPropertyes.add("nickname");
		userPropertyes.add("profession");
		userPropertyes.add("headImgUrl");
		userPropertyes.add("state");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_partner_list_layout);
		// Order matters here: views must exist before setViewActions and bindExternalData touch
		// them, the footer must be inflated before any reply reaches removeOrAddFooter, and actId
		// must be read before queryInitData posts it.
		initView();
		footerView = inflater.inflate(R.layout.group_list_footer, null);
		setViewActions();
		bindExternalData();
		queryInitData();
	}

	// 查询组团信息,初始化
	private void queryInitData() {
		// Posts the first-page request with a limit of 10. keyword stays null until a search is
		// run, and the reply arrives at onPartenerResults, which listens for the same action name.
		showLoadingDialog();
		
		ClientRequest.httpPost(
				this, 
				null, 
				R.string.group_pateners, 
				"com.taobao.fario.ACTION_GET_ACIVITY_PARTENER", 
				"com.taobao.fario.ACTION_GET_ACIVITY_PARTENER", 
				"activityId", actId,
				"limit", 10,
				"keyword", keyword);
	}
	
	@Receiver(actions = { "com.taobao.fario.ACTION_GET_ACIVITY_PARTENER", "com.taobao.fario.ACTION_GET_ACIVITY_PARTENER" })
	public void onPartenerResults(Context context, Intent intent) {
		isRequesting = false;
		dismissLoadingDialog();
		ParseJson parseJson = new ParseJson(intent,UserInfo.class, userPropertyes);
		if (parseJson.isRequestSucceed()) {
			// Dropping the old list makes bindData build a new adapter, so a new search replaces
			// the rows instead of appending to them.
			parteners = null;
			pageBean = parseJson.readValue(PageBean.class);
			bindData();
			setListViewActions();
		} else {
			// On failure the current list is kept, and a timeout popup is anchored to the list
			// view.
			SimplePopupWindow popupWindow = createNetworkTimeoutDialog();
			popupWindow.show(groupPartenersListview);
		}
		dismissLoadingDialog();
	}
	
	// 查询下一页
	private void queryMoreData() {
		// Unlike the first page, this request sends the index from the last reply instead of a
		// limit, and it shows no loading dialog.
		if (!isRequesting) {
			isRequesting = true;
			ClientRequest.httpPost(
					this, 
					null, 
					R.string.group_pateners, 
					"com.taobao.fario.ACTION_GET_MORE_ACIVITY_PARTENER", 
					"com.taobao.fario.ACTION_GET_MORE_ACIVITY_PARTENER", 
					"activityId", actId,
					"index", pageBean.getIndex(),
					"keyword", keyword);
		}
	}
	
	@Receiver(actions = { "com.taobao.fario.ACTION_GET_MORE_ACIVITY_PARTENER", "com.taobao.fario.ACTION_GET_MORE_ACIVITY_PARTENER" })
	public void onMorePartenerResults(Context context, Intent intent) {
		isRequesting = false;
		dismissLoadingDialog();
		ParseJson parseJson = new ParseJson(intent,UserInfo.class, userPropertyes);
		if (parseJson.isRequestSucceed()) {
			// The new pageBean replaces the old one, so its count and index drive the next footer
			// and paging decisions.
			pageBean = parseJson.readValue(PageBean.class);
			bindData();
		} else {
			SimplePopupWindow popupWindow = createNetworkTimeoutDialog();
			popupWindow.show(groupPartenersListview);
		}
	}
	
	private void bindData() {
		if (this.parteners == null) {
			this.parteners = pageBean.getResults();
			removeOrAddFooter();
			imageAdapter = new ImageAdapter(this, parteners);
			groupPartenersListview.setAdapter(imageAdapter);
			groupPartenersListview.setOnScrollListener(new AbsListView.OnScrollListener() {
				private boolean isRefreshFoot;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (isRefreshFoot && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//拉取更多数据
						// Compares the total count with the rows loaded. For example, a count of
						// 25 with 20 loaded fetches another page, while 25 of 25 drops the footer
						// and shows the no-more toast.
						if (pageBean.getCount() > parteners.size()) {//查询下一页
							queryMoreData();
						} else {//无更多数据
							// 无数据時删除footer
							if (groupPartenersListview.getFooterViewsCount() > 0) {
								groupPartenersListview.removeFooterView(footerView);
							}
							displayToast(R.string.no_more);
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// True once the last row, which may be the footer, is on screen: with rows 5
					// to 9 visible out of 10, 5 + 5 == 10. The zero check keeps an empty list from
					// counting as scrolled to the end.
					if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
						isRefreshFoot = true;
					} else {
						isRefreshFoot = false;
					}
				}
			});
		} else {
			// Appends in place; the adapter wraps this same list, so notifyDataSetChanged is
			// enough to show the new rows.
			this.parteners.addAll(pageBean.getResults());
			removeOrAddFooter();
			imageAdapter.notifyDataSetChanged();
		}
	}
	
	private void removeOrAddFooter() {
		int footerViewCount = groupPartenersListview.getFooterViewsCount();
		if (pageBean != null) {
			// The footer is added only while more rows remain, for example 10 of 25, and removed
			// once the loaded size equals the count. With no pageBean, any footer is removed.
			if (footerViewCount == 0 && (parteners.size() < pageBean.getCount())) {
				groupPartenersListview.addFooterView(footerView);
			} else if (footerViewCount > 0 && parteners.size() == pageBean.getCount()) {
				groupPartenersListview.removeFooterView(footerView);
			}
		} else {
			if (footerViewCount > 0) {
				groupPartenersListview.removeFooterView(footerView);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 点击footer时不处理
		if (position >= parteners.size()) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, UserGroupActivity.class);
		intent.putExtra("userId",parteners.get(position).getId());
		intent.putExtra("nickname", parteners.get(position).getNickname());
		startActivity(intent);
	}

	@Override
	protected void bindExternalData() {
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// Without extras, actId stays 0 and the title is not set.
			actId = bundle.getInt("groupActId");
			groupImageListTitle.setText(R.string.group_partners);
		}
	}

	@Override
	protected void setViewActions() {
		shopImageBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GroupPartnerActivity.this.finish();
			}
		});
		confirmButton.setOnClickListener(searchClickListener);
		deleteInputButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the field and then running the search listener re-queries with an empty
				// keyword.
				editText.setText(null);
				searchClickListener.onClick(v);
			}
		});
		
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				// Only the keyboard's search action is consumed; other actions return false so the
				// default handling continues.
				case EditorInfo.IME_ACTION_SEARCH:
					keyword = String.valueOf(editText.getText());
					queryInitData();
					return true;
				}
				return false;
			}
		});
		
		editText.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while the field has text.
				if(TextUtils.isEmpty(String.valueOf(editText.getText()))) {
					deleteInputButton.setVisibility(View.GONE);
				} else {
					deleteInputButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Assigned as a field initializer, so it is already set when onCreate calls setViewActions. It
	 * hides the keyboard, takes the field text as the keyword and reloads from the first page.
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
			keyword = String.valueOf(editText.getText());
			queryInitData();
		}
	};

	protected void setListViewActions() {
		// Item clicks are enabled only after a first page has been bound, so onItemClick runs once
		// the list has been filled.
		groupPartenersListview.setOnItemClickListener(this);
	}

	class ImageAdapter extends ArrayAdapter<UserInfo> {

		ImageAdapter(Context context, List<UserInfo> data) {
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// the ArrayAdapter default.
			super(context, 0, data);
			imageLoader.setCacheCanRead(false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache holder;
			// Each row is inflated once and its child views cached in a ViewCache tag, which
			// recycled rows reuse.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.group_partner_item_layout, null);
				holder = new ViewCache();
				holder.headImageView = (RoundImageView)convertView.findViewById(R.id.group_partner_image);
				holder.nicknameTextView = (TextView)convertView.findViewById(R.id.group_add_par_list_item_nickname);
				holder.mark = (ImageView)convertView.findViewById(R.id.group_partner_image_mark);
				holder.signatureTextView = (TextView)convertView.findViewById(R.id.group_add_par_list_item_signature);
				holder.distance = (TextView)convertView.findViewById(R.id.group_add_par_list_item_distance);
				convertView.setTag(holder);
			}else{
				holder = (ViewCache)convertView.getTag();
			}
			final UserInfo userInfo = getItem(position);
			// A state of 1 hides the mark and any other state shows it. INVISIBLE keeps the mark's
			// space, so rows stay aligned.
			if(1 == userInfo.getState()){
				holder.mark.setVisibility(View.INVISIBLE);
			}else{
				holder.mark.setVisibility(View.VISIBLE);
			}
			String imageUrl = userInfo.getHeadImgUrl();
			imageLoader.loadDrawableFromFario(imageUrl, holder.headImageView, userInfo.getDefaultPhoto(), userInfo.getId());
			// A new listener is set on every bind because a recycled row must open the user it now
			// shows, not the one it showed earlier.
			holder.headImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(GroupPartnerActivity.this, UserGroupActivity.class);
					intent.putExtra("userId",userInfo.getId());
					intent.putExtra("nickname", userInfo.getNickname());
					startActivity(intent);
				}
			});
			holder.nicknameTextView.setText(userInfo.getNickname());
			holder.signatureTextView.setText(Html.fromHtml(userInfo.getSignature()));
			// A distance of zero leaves the text view unchanged.
			if(userInfo.getDistance() != 0){
				holder.distance.setText(DistanceUtils.formatDouble(userInfo.getDistance()));
			}
			return convertView;
		}
	}

	/**
	 * Holds one row's child views, stored as that row's tag.
	 */
	static class ViewCache {
		CheckBox checkBox;
		RoundImageView headImageView;
		TextView nicknameTextView;
		public ImageView mark;
		TextView signatureTextView;
		TextView distance;
	}
	
}
