/*
 * Popup that pages through the activities at one map spot. setData builds a new PopPagerAdapter
 * over the list, and that adapter creates and caches one ActResumeView per position. Clicking a
 * page opens the activity detail screen, or the login screen if the user is not logged in. A
 * "current/total" indicator, and hiding the close button while swiping, apply only when the list
 * has more than one item; a non-null totalPage marks that mode. The hosting context must be a
 * BaseMapActivity.
 */
package com.taobao.fario.view.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseMapActivity;
import com.taobao.fario.activity.group.GroupDetailActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.map.NearbyActResume;
import com.taobao.fario.utils.AsyncImageLoader;

import java.util.List;

public class ActsContainerView extends FrameLayout {
	private ViewPager viewPager;
	private ImageButton closeBtn;
	private TextView indicatorText;

	private BaseMapActivity activity;

	private AsyncImageLoader imageLoader;

	private String totalPage;
	private String indicatorStr;

	public ActsContainerView(Context context) {
		super(context);
		// Any other kind of context throws ClassCastException here. The activity supplies the
		// indicator format string and receives setIntentIfLoginSucceed.
		this.activity = (BaseMapActivity) context;
		this.indicatorStr = activity.getString(R.string.map_indicator_text);
		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.group_nearby_act_pop_layout, null);
		viewPager = (ViewPager) view.findViewById(R.id.map_pop_viewpager);
		closeBtn = (ImageButton) view.findViewById(R.id.map_pop_close_btn);
		indicatorText = (TextView) view.findViewById(R.id.map_pop_indicator);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Positions are zero-based, hence the +1: with three items, onPageSelected(1)
				// formats indicatorStr with "2" and "3".
				if (!TextUtils.isEmpty(totalPage)) {
					indicatorText.setText(String.format(indicatorStr,
							String.valueOf(position + 1), totalPage));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (!TextUtils.isEmpty(totalPage)) {
					// The button hides on any scroll movement and reappears below only when the
					// pager is idle, so it is never visible mid-swipe.
					closeBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (!TextUtils.isEmpty(totalPage)) {
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						closeBtn.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActsContainerView.this.setVisibility(View.GONE);
			}
		});

		addView(view);
	}

	public void setImageLoader(AsyncImageLoader loader) {
		this.imageLoader = loader;
	}

	public void setData(List<NearbyActResume> data) {
		updateView(data);
	}

	private void updateView(List<NearbyActResume> data) {
		// A fresh adapter each time discards the previous page cache, so every page is built from
		// the new list.
		viewPager.setAdapter(new PopPagerAdapter(activity, data));
		int count = data.size();
		// Zero or one item clears totalPage, which switches off the indicator and close-button
		// handling in the page listener.
		if (count > 1) {
			totalPage = String.valueOf(count);
			indicatorText.setText(String.format(indicatorStr, "1", totalPage));
			indicatorText.setVisibility(View.VISIBLE);
		} else {
			indicatorText.setVisibility(View.GONE);
			totalPage = null;
		}

	}

	private class PopPagerAdapter extends PagerAdapter {
		private Activity context;
		private List<NearbyActResume> data;
		/**
		 * Pages built so far, keyed by position. instantiateItem returns an existing entry without
		 * adding it to the container again.
		 */
		private SparseArray<ActResumeView> views = new SparseArray<ActResumeView>();

		PopPagerAdapter(Activity context, List<NearbyActResume> data) {
			this.context = context;
			this.data = data;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			ActResumeView popupView = views.get(position);
			if (popupView != null) {
				popupView.reload();
			} else {
				popupView = new ActResumeView(context);
				popupView.setImageLoader(imageLoader);
				popupView.setData(data.get(position));
				final NearbyActResume nearbyActResume = popupView.getData();
				popupView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent gotoIntent = new Intent();
						gotoIntent.setClass(context,
								GroupDetailActivity.class);
						gotoIntent.putExtra("groupActId",
								nearbyActResume.getId());
						// A logged-in user goes straight to the detail screen. Otherwise the
						// detail intent is handed to the activity, and login is started for a
						// result with request code 8888.
						if (UserInfo.isLogin()) {
							context.startActivity(gotoIntent);
						} else {
							activity.setIntentIfLoginSucceed(gotoIntent);
							Intent intent = new Intent();
							intent.setClass(context,
									LoginOrRegisterActivity.class);
							context.startActivityForResult(intent, 8888);
						}
					}
				});
				views.put(position, popupView);
				((ViewPager) container).addView(popupView);
			}
			return popupView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ActResumeView popupView = (ActResumeView) object;
			// The page stays both in the container and in the views cache; only recycle is called
			// on it.
			popupView.recycle();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
