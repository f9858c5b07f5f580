/*
 * Shows nearby group activities as markers on a Baidu map, with paged query results and a pop-up
 * card pager for the activities at one marker. The first location fix or a large enough map move
 * records a query center, resets the page index and posts a request whose success broadcast is
 * parsed, cached per page and drawn as markers. The previous and next buttons walk the per-page
 * cache and fetch only pages not yet cached. Queries run only between onResume and onPause, and a
 * delayed runnable reports failure if no location fix arrives in time.
 */
package com.taobao.fario.activity.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKMapViewListener;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MapView.LayoutParams;
import com.baidu.mapapi.Projection;
import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.activity.BaseMapActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.activity.message.MessageIndexActivity;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.map.NearbyActResume;
import com.taobao.fario.beans.map.NearbyActs;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.ClickUtils;
import com.taobao.fario.utils.CodecUtils;
import com.taobao.fario.view.map.ActResumeView;
import com.taobao.fario.view.map.MapCenterMarker;
import com.taobao.fario.view.map.MapMarker;
import com.taobao.fario.view.map.MapMarkerFactory;
import com.taobao.fario.viewpool.ViewPool;

import java.util.ArrayList;
import java.util.List;

public class NearbyActActivity extends BaseMapActivity implements
		OnCheckedChangeListener, OnGestureListener, OnTouchListener,
		MKMapViewListener {

	private final static String TAG = "NearbyActActivity";
	private final static String DEFAULT_GENDER = "男";
	private final static float POPVIEW_X_OFFSET = 46.7f;
	private final static float POPVIEW_Y_OFFSET = 4;
	private static final int MAX_POINT_ACT_NUM = 10;
	/**
	 * Forty seconds, in milliseconds, for the handler to wait for a first location fix before
	 * timeoutRunnable fires.
	 */
	private final static long LOCATIONG_TIME_OUT = 40 * 1000l;
	private static final int PAGE_CAPACITY = 10;
	private static final int MAX_MARKER_NUM = 10;
	private static final int MAX_QUERY_PARAM_COUNT = 16;
	private static final int FILTER_BY_GENDER = 1;

	private GeoPoint lastQueryCenter;
	private boolean isGetMyLocationSucceed = false;
	/**
	 * Position in this list equals the result's page index, because page 0 clears it and later
	 * pages are appended in request order; the paging buttons rely on this when calling
	 * loadFromCache(page).
	 */
	private List<NearbyActs> actsCache = new ArrayList<NearbyActs>();

	/**
	 * True only between onResume and onPause; queryNearbyActs does nothing while it is false.
	 */
	private boolean canQuery;

	private RadioButton mapBtn;
	private RadioButton listBtn;

	/**
	 * Offset of the first activity of the requested page, sent as the "index" query value; for
	 * example page 2 gives 2 * 10 = 20.
	 */
	private int index = 0;
	private ImageButton userNavButton;
	private ImageButton dynamicButton;
	private View titleView;

	private MapCenterMarker mapCenterMarker;

	private View popView, viewPager;
	private ImageButton popCloseBtn; // 泡泡关闭按钮
	private TextView indicatorText;
	private String indicatorStr;
	private Animation popAnimation;
	/**
	 * Marker views are taken from this pool and given back in removeAllMarkers, so redrawing a
	 * page does not build new markers each time.
	 */
	private ViewPool<List<NearbyActResume>> mapMarkerPool;
	private MapMarkerFactory mapMarkerFactory;
	private List<MapMarker> markerViews = new ArrayList<MapMarker>(
			MAX_MARKER_NUM);
	private List<NearbyActResume> currentPointActs = new ArrayList<NearbyActResume>(
			MAX_POINT_ACT_NUM);
	private String pointTotalPage;
	private int currentFliterBy = 0; // 筛选标志

	private int currentPageIndex;
	private int totalActs;
	private int maxPage;
	private int maxPageIndex;
	private int currentPointTotalCount;

	private String searchKey;

	private GestureDetector gestureDetector;

	private Handler handler;

	/**
	 * Posted in onResume while no fix has arrived and removed by the first-fix callback or
	 * onPause, so it only fires when locating takes the full timeout.
	 */
	private Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			hideLoadingBar();
			displayToast(R.string.get_location_failed);
		}
	};

	@Override
	protected int setTitleType() {
		return TYPE_VIEW;
	}

	@Override
	protected View setTitleView() {
		titleView = inflater.inflate(R.layout.group_list_header_menu, null);
		return titleView;
	}

	@Override
	protected int getMapZoom() {
		return 15;
	}

	@Override
	protected void initView() {
		super.initView();
		gestureDetector = new GestureDetector(this);
		listBtn = (RadioButton) titleView
				.findViewById(R.id.group_list_mode_button);
		mapBtn = (RadioButton) titleView
				.findViewById(R.id.group_map_mode_button);

		userNavButton = (ImageButton) titleView
				.findViewById(R.id.user_nav_button);
		dynamicButton = (ImageButton) titleView
				.findViewById(R.id.dynamic_button);
		// The new-message count stored under "messageCount" decides whether the message button is
		// shown; zero or a missing value keeps it invisible.
		int newMessageCount = getSharedPreferences("message", Context.MODE_PRIVATE)
				.getInt("messageCount", 0);
		if (newMessageCount <= 0) {
			dynamicButton.setVisibility(View.INVISIBLE);
		} else {
			dynamicButton.setVisibility(View.VISIBLE);
		}

		listBtn.setOnCheckedChangeListener(this);
		mapBtn.setOnCheckedChangeListener(this);
		// Disables both paging buttons and shows the app name until the first result arrives.
		resetPageInfo();
		indicatorStr = getString(R.string.map_indicator_text);

		popAnimation = AnimationUtils.loadAnimation(this,
				R.anim.map_pop_anim_show);

		menuFragment();
	}

	@Override
	protected void initTools() {
		super.initTools();
		mapMarkerFactory = new MapMarkerFactory(this, imageLoader);
		mapMarkerPool = new ViewPool<List<NearbyActResume>>(mapMarkerFactory,
				PAGE_CAPACITY);
		handler = new Handler();
	}

	@Override
	protected void setViewActions() {
		// On the first fix, the timeout is cancelled, the map centers on the user, the center
		// marker is added once, and the first page is queried around that point.
		myLocationOverlay.runOnFirstFix(new Runnable() {
			@Override
			public void run() {
				isGetMyLocationSucceed = true;
				handler.removeCallbacks(timeoutRunnable);
				GeoPoint point = myLocationOverlay.getMyLocation();
				mapController.animateTo(point);
				hideLoadingBar();
				if (isEnableMapCenter() && mapCenterMarker == null) {
					addCenter(point);
				}
				updateLastQueryCenter(point);
				queryNearbyActs();
			}
		});

		popBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		backspacingBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ClickUtils.isFastDoubleClick()) {
					return;
				}
				// Going back never queries: every earlier page is already in actsCache because
				// pages are fetched in order.
				if (currentPageIndex > 0) {
					int targetPage = --currentPageIndex;
					Log.d(TAG, "previous page is " + String.valueOf(targetPage));

					index = targetPage * PAGE_CAPACITY;
					loadFromCache(targetPage);

					if (targetPage == 0) {
						backspacingBtn.setEnabled(false);
					}
					// Leaving the last page re-enables next; with maxPageIndex 2, stepping back to
					// page 1 turns it on again.
					if (targetPage == maxPageIndex - 1) {
						nextBtn.setEnabled(true);
					}
				}
			}
		});

		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickUtils.isFastDoubleClick()) {
					return;
				}
				// targetPage is checked against the cache size: with pages 0 and 1 cached (size
				// 2), moving to page 2 gives 2 > 1 and a network query, while revisiting page 1
				// loads from cache.
				if (currentPageIndex >= 0
						&& currentPageIndex < maxPageIndex) {
					int targetPage = ++currentPageIndex;
					Log.d(TAG, "next page is " + String.valueOf(targetPage));
					index = targetPage * PAGE_CAPACITY;
					int size = actsCache.size();
					Log.d(TAG, "cache size is " + String.valueOf(size));

					if (targetPage > size - 1) {
						Log.d(TAG, "need query");
						queryNearbyActs();

					} else {
						Log.d(TAG, "do not need query, load from cache");
						loadFromCache(targetPage);
					}

					if (targetPage == maxPageIndex) {
						nextBtn.setEnabled(false);
					}
					// Back is only turned on when arriving at page 1, since every later page is
					// reached through page 1 where it was already enabled.
					if (targetPage == 1 && maxPage > 1) {
						backspacingBtn.setEnabled(true);
					}
				}
			}
		});
		userNavButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		dynamicButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(NearbyActActivity.this, MessageIndexActivity.class);
				startActivity(intent);
			}
		});
		listBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Converts the geographic point to screen pixels and pins the marker there, with its bottom
	 * centered on the point.
	 */
	private void addCenter(GeoPoint point) {
		mapCenterMarker = new MapCenterMarker(getActivity());
		Projection projection = mapView.getProjection();
		Point p = new Point();
		projection.toPixels(point, p);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, p.x, p.y, Gravity.CENTER
						| Gravity.BOTTOM);
		mapView.addView(mapCenterMarker, lp);
	}

	@Override
	protected void onAnimateToMyLocFinished() {
		if (isPopViewVisible()) {
			popView.setVisibility(View.GONE);
		}
		// After the map animates to the user's location, a new query is sent only if the center
		// moved far enough from the last query center.
		refreshIfNeed();
	}

	@Override
	protected void onRefBtnClicked(View v) {
		if (ClickUtils.isFastDoubleClick()) {
			return;
		}
		super.onRefBtnClicked(v);

		if (isPopViewVisible()) {
			popView.setVisibility(View.GONE);
		}
		
		// Resets index to 0, so the reply is treated as page 0 and replaces the cache.
		updateLastQueryCenter(mapView.getMapCenter());
		queryNearbyActs();

	}

	private void queryNearbyActs() {
		if (canQuery) {
			ArrayList<Object> paramList = getInitParamList();
			// The gender filter sends the logged-in user's gender, or DEFAULT_GENDER when nobody
			// is logged in.
			if (FILTER_BY_GENDER == currentFliterBy) {
				paramList.add("gender");

				if (UserInfo.isLogin()) {
					paramList.add(getCurrentUser().getGender());
				} else {
					paramList.add(DEFAULT_GENDER);
				}
			}

			if (!TextUtils.isEmpty(searchKey)) {
				paramList.add("keyword");
				paramList.add(searchKey);
				Log.d(TAG, "search key is " + searchKey);
			}

			// The result arrives asynchronously as a broadcast on one of the two action strings,
			// handled by onGetDataSucceed or onGetDataFailed.
			ClientRequest.httpPost(this, null,
					R.string.group_nearby_activities_map2,
					"com.taobao.fario.ACTION_GET_NEARBY_ACT_MAP_SUCCEED",
					"com.taobao.fario.ACTION_GET_NEARBY_ACT_MAP_FAILED",paramList.toArray());
			showLoadingBar(R.string.querying);
		}

	}

	/**
	 * Reused for each query; getInitParamList clears it first, so values from an earlier filter or
	 * keyword never leak into the next request.
	 */
	private ArrayList<Object> paramList = new ArrayList<Object>(
			MAX_QUERY_PARAM_COUNT);

	/**
	 * Builds alternating name and value entries. Coordinates are stored in micro-degrees, so a
	 * latitudeE6 of 31230000 becomes 31.23. The distance is half of getScrDis() divided by 1000,
	 * so 3000 becomes 1.5.
	 */
	private ArrayList<Object> getInitParamList() {
		paramList.clear();
		paramList.add("userId");
		paramList.add(getUserId());

		paramList.add("latitude");
		paramList.add(lastQueryCenter.getLatitudeE6() / 1e6);

		paramList.add("longitude");
		paramList.add(lastQueryCenter.getLongitudeE6() / 1e6);

		paramList.add("dist");
		paramList.add(getScrDis() / 2f / 1000f);

		paramList.add("limit");
		paramList.add(PAGE_CAPACITY);

		paramList.add("index");
		paramList.add(index);
		return paramList;
	}

	/**
	 * Registered only for the resumed phase, so the failure toast is not shown while the activity
	 * is paused.
	 */
	@Receiver(actions = "com.taobao.fario.ACTION_GET_NEARBY_ACT_MAP_FAILED", phase = "on_resume")
	public void onGetDataFailed(Context context, Intent intent) {

		hideLoadingBar();
		displayToast(R.string.querying_timeout);
	}

	@Receiver(actions = "com.taobao.fario.ACTION_GET_NEARBY_ACT_MAP_SUCCEED", phase = "on_resume")
	public void onGetDataSucceed(Context context, Intent intent) {

		String json = intent.getStringExtra("results");
		NearbyActs nearbyActs = CodecUtils.parseNearbyActs(json);
		// Order matters: the cache is updated first, the old pop view is hidden because its marker
		// is about to be removed, then markers and page info are drawn, and the pop view is
		// created on the first successful result.
		if (nearbyActs.isRequestSucceed()) {
			adjustCache(nearbyActs);
			hidePopView();
			showActs(nearbyActs);
			initPopView();
		} else {
			if(TextUtils.isEmpty(nearbyActs.getErrorMsg())){
				displayToast(R.string.querying_timeout);
			}else{
			displayToast(nearbyActs.getErrorMsg());
			}
			
			// A server-side failure clears the paging display but leaves actsCache and the markers
			// as they were.
			resetPageInfo();

		}
		hideLoadingBar();
	}

	/**
	 * A page-0 result means a new query center, so older pages are dropped before the new page is
	 * appended at position 0.
	 */
	private void adjustCache(NearbyActs nearbyActs) {
		if (isNewData(nearbyActs)) {
			Log.d(TAG, "new point, clear cache");
			actsCache.clear();
			resetPageInfo();
		}
		actsCache.add(nearbyActs);
	}

	private void showActs(NearbyActs nearbyActs) {
		addMarkers(nearbyActs.getData());
		showPageInfo(nearbyActs);
	}

	/**
	 * The parameter shadows the index field; it is a page position in actsCache, not an activity
	 * offset.
	 */
	private void loadFromCache(int index) {
		Log.d(TAG, "load from cache");
		showLoadingBar(R.string.querying);
		showActs(actsCache.get(index));
		hideLoadingBar();
	}

	private boolean isNewData(NearbyActs nearbyActs) {
		return nearbyActs.getPageIndex() == 0;
	}

	/**
	 * Text ranges are 1-based counts. With 25 activities over 3 pages (maxPageIndex 2), page 0
	 * shows 1 to 10, page 1 shows 11 to 20 and page 2 shows 21 to 25. A single page shows only the
	 * total and disables both buttons.
	 */
	private void showPageInfo(NearbyActs nearbyActs) {
		currentPageIndex = nearbyActs.getPageIndex();

		if (currentPageIndex == 0) {
			initPageInfo(nearbyActs);
			if (maxPage > 1) {
				nextBtn.setEnabled(true);
				setCurrentDisplayText(1, (currentPageIndex + 1) * PAGE_CAPACITY,
						totalActs);
			} else {
				setDisplayAllCount(totalActs);
				backspacingBtn.setEnabled(false);
				nextBtn.setEnabled(false);
			}
		} else if (currentPageIndex > 0 && currentPageIndex < maxPageIndex) {
			setCurrentDisplayText(currentPageIndex * PAGE_CAPACITY + 1,
					(currentPageIndex + 1) * PAGE_CAPACITY, totalActs);
		} else if (currentPageIndex == maxPageIndex) {
			setCurrentDisplayText(currentPageIndex * PAGE_CAPACITY + 1,
					totalActs, totalActs);
		}
	}

	private void resetPageInfo() {
		backspacingBtn.setEnabled(false);
		nextBtn.setEnabled(false);
		setCurrentDisplayText(getString(R.string.app_name));
	}

	/**
	 * Totals are read only from page 0 and kept for later pages.
	 */
	private void initPageInfo(NearbyActs nearbyActs) {
		totalActs = nearbyActs.getMaxNum();
		maxPage = nearbyActs.getMaxPage();
		maxPageIndex = maxPage - 1;
	}

	/**
	 * Each inner list is the group of activities sharing one map point and becomes one marker.
	 */
	private void addMarkers(List<List<NearbyActResume>> acts) {
		removeAllMarkers();
		for (List<NearbyActResume> list : acts) {
			addMarker(list);
		}
	}

	/**
	 * Each view is detached from the map before being handed back to the pool, so a reused marker
	 * is never attached twice.
	 */
	private void removeAllMarkers() {
		if (markerViews.size() > 0) {
			for (MapMarker view : markerViews) {
				mapView.removeView(view);
				mapMarkerPool.freeView(view);
			}
		}
		markerViews.clear();
	}

	/**
	 * The pool's data must be set before getView, because the factory builds or rebinds the marker
	 * from that data.
	 */
	private void addMarker(final List<NearbyActResume> act) {

		mapMarkerPool.setData(act);
		final MapMarker mapMarker = (MapMarker) mapMarkerPool.getView();
		mapMarker.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isPopViewVisible()) {
					popView.setVisibility(View.GONE);
				}
				showPop(mapMarker);
			}
		});
		mapView.addView(mapMarker, mapMarker.getMapLp());
		mapMarker.startAnimation(popupAnimation);
		markerViews.add(mapMarker);
	}

	/**
	 * The activity list is copied into currentPointActs, which the new adapter reads, and the page
	 * indicator is shown only when the point holds more than one activity. The map is then
	 * centered on an offset point so the card sits above the marker, and the marker is stored as
	 * the pop view's tag for later repositioning on zoom.
	 */
	private void showPop(MapMarker marker) {
		List<NearbyActResume> act = marker.getData();
		currentPointActs.clear();
		currentPointActs.addAll(act);

		((ViewPager) viewPager)
				.setAdapter(new PopPagerAdapter(getActivity(), currentPointActs));
		currentPointTotalCount = act.size();
		if (currentPointTotalCount > 1) {
			pointTotalPage = String.valueOf(currentPointTotalCount);
			indicatorText
					.setText(String.format(indicatorStr, "1", pointTotalPage));
			indicatorText.setVisibility(View.VISIBLE);
		} else {
			indicatorText.setVisibility(View.GONE);
		}

		GeoPoint offsetPoint = getPopViewPoint(marker.getMapLp().point,
				marker.getHeight());
		mapController.setCenter(offsetPoint);
		popView.setTag(marker);
		updatePopViewPosition(offsetPoint);
		popView.bringToFront();
		popView.setVisibility(View.VISIBLE);
		popView.startAnimation(popAnimation);
	}

	/**
	 * Created once and kept on the map hidden; showPop only moves it and toggles its visibility.
	 */
	private void initPopView() {
		if (this.popView == null) {
			popView = inflater.inflate(R.layout.group_nearby_act_pop_layout,
					null);
			this.mapView.addView(popView, new MapView.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
			popView.setVisibility(View.GONE);
			initPopViewChildren();
		}
	}

	private void initPopViewChildren() {

		viewPager = popView.findViewById(R.id.map_pop_viewpager);
		popCloseBtn = (ImageButton) findViewById(R.id.map_pop_close_btn);
		indicatorText = (TextView) popView.findViewById(R.id.map_pop_indicator);

		((ViewPager) viewPager)
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					// The close button is hidden while pages scroll and comes back when the scroll
					// state returns to idle.
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						popCloseBtn.setVisibility(View.GONE);
					}

					@Override
					public void onPageSelected(int position) {
						// pointTotalPage is only set once a point has more than one activity, so
						// the indicator stays untouched before that.
						if (!TextUtils.isEmpty(pointTotalPage)) {
							indicatorText.setText(String.format(indicatorStr,
									String.valueOf(position + 1), pointTotalPage));
						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						if (state == ViewPager.SCROLL_STATE_IDLE) {
							popCloseBtn.setVisibility(View.VISIBLE);
						}
					}
				});

		popCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePopView();
			}
		});
	}

	/**
	 * Works in screen pixels: the marker point is shifted right by the X offset scaled by density,
	 * and up by the marker height less the scaled Y offset, then converted back to a geographic
	 * point.
	 */
	private GeoPoint getPopViewPoint(GeoPoint geoPoint, int markerHeight) {
		Projection projection = mapView.getProjection();
		Point point = new Point();
		projection.toPixels(geoPoint, point);
		point.x += (int) (POPVIEW_X_OFFSET * density);
		point.y += -markerHeight + (int) (POPVIEW_Y_OFFSET * density);
		return projection.fromPixels(point.x, point.y);
	}

	/**
	 * The pop view follows the point because it is laid out with map layout params; updating
	 * lp.point moves it on the map.
	 */
	private void updatePopViewPosition(GeoPoint geoPoint) {
		LayoutParams lp = (LayoutParams) popView.getLayoutParams();
		lp.point = geoPoint;
		this.mapView.updateViewLayout(popView, lp);
	}

	private void hidePopView() {
		if (isPopViewVisible()) {
			popView.setVisibility(View.GONE);
		}
	}

	private void refreshIfNeed() {
		GeoPoint currentCenter = mapView.getMapCenter();
		if (shouldRefresh(lastQueryCenter, currentCenter)) {
			Log.d(TAG, "need refresh");
			updateLastQueryCenter(currentCenter);
			queryNearbyActs();
		}
	}

	/**
	 * Keeps one card view per position in a SparseArray. A position seen before is reloaded
	 * instead of rebuilt and added to the container again, and destroyItem only recycles the
	 * view's contents.
	 */
	private class PopPagerAdapter extends PagerAdapter {
		private SparseArray<ActResumeView> views = new SparseArray<ActResumeView>();
		private Context context;
		private List<NearbyActResume> data;

		PopPagerAdapter(Context context, List<NearbyActResume> data) {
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
						gotoIntent.setClass(context, GroupDetailActivity.class);
						gotoIntent.putExtra("groupActId",
								nearbyActResume.getId());
						// A visitor who is not logged in has the detail intent saved for after
						// login, and the login screen is started with request code 8888.
						if (UserInfo.isLogin()) {
							startActivity(gotoIntent);
						} else {
							setIntentIfLoginSucceed(gotoIntent);
							Intent intent = new Intent();
							intent.setClass(context,
									LoginOrRegisterActivity.class);
							startActivityForResult(intent, 8888);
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

	@Override
	public void onNewIntent(Intent intent) {
		overridePendingTransition(R.anim.activity_enter_right_to_left,
				R.anim.activity_exit);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// The map button is checked on each resume so that the mode switch in the title reflects
		// this screen.
		listBtn.setChecked(false);
		mapBtn.setChecked(true);
		super.onResume();
		canQuery = true;
		if (!isGetMyLocationSucceed) {
			showLoadingBar(R.string.getting_location);
			// Only waits for a fix while none has arrived; once a fix has been seen, later resumes
			// skip the loading bar and timeout.
			handler.postDelayed(timeoutRunnable, LOCATIONG_TIME_OUT);
		}
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.activity_enter_right_to_left,
				R.anim.activity_exit);
		// Stops new queries while paused; the delayed timeout is cancelled too so it cannot show a
		// toast on a hidden screen.
		canQuery = false;
		hideLoadingBar();
		if (!isGetMyLocationSucceed) {
			handler.removeCallbacks(timeoutRunnable);
		}
		super.onPause();
	}

	@Override
	protected boolean isEnableSearchLayout() {
		return false;
	}

	/**
	 * Back first closes an open card; otherwise the list screen is brought forward instead of
	 * finishing this activity.
	 */
	@Override
	public void onBackPressed() {
		if (isPopViewVisible()) {
			hidePopView();
		} else {
			Intent intent = new Intent();
			intent.setClass(this, GroupListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch outside the pager hides the card, but the event is still dispatched so the map
		// or the touched control handles it as well.
		if (isPopViewVisible()) {
			float x = ev.getX();
			float y = ev.getY();
			if (isOutOfPop((int) x, (int) y)) {
				hidePopView();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The touch point is inside only if it lies within the pager's left, top, right and bottom
	 * edges, edges included.
	 */
	private boolean isOutOfPop(int x, int y) {
		int[] xy = new int[2];
		viewPager.getLocationOnScreen(xy);
		int width = viewPager.getWidth();
		int height = viewPager.getHeight();
		return x < xy[0] || x > xy[0] + width || y < xy[1]
				|| y > xy[1] + height;

	}

	@Override
	protected void onDestroy() {
		// Destroys the app-wide map manager and clears the reference, so it is not destroyed
		// twice.
		if (MyApp.mBMapMan != null) {
			MyApp.mBMapMan.destroy();
			MyApp.mBMapMan = null;
		}
		super.onDestroy();
	}

	private boolean isPopViewVisible() {
		return popView != null && popView.getVisibility() == View.VISIBLE;
	}

	@Override
	protected void initMap() {
		super.initMap();
		mapView.regMapViewListener(MyApp.mBMapMan, this);
		GeoPoint point = mapView.getMapCenter();
		// A separate GeoPoint is created because updateLastQueryCenter later changes its fields in
		// place.
		lastQueryCenter = new GeoPoint(point.getLatitudeE6(),
				point.getLongitudeE6());
	}

	/**
	 * A refresh is needed once the center has moved at least half of getScrDis(), the same
	 * half-distance used as the query radius.
	 */
	private boolean shouldRefresh(GeoPoint oldPoint, GeoPoint currentPoint) {
		return getDisBetween(oldPoint, currentPoint) >= getScrDis() / 2f;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// Only a checked button with the group_map_list_btn id opens the list screen; any
			// other id is ignored.
			switch (buttonView.getId()) {
			case R.id.group_map_list_btn:
				Intent intent = new Intent();
				intent.setClass(this, GroupListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;
			}
		}

	}

	@Override
	public void onMapMoveFinish() {
		Log.d(TAG, "onMapMoveFinish");
		// While a card is open, map moves do not trigger queries, since showPop itself recenters
		// the map.
		if (!isPopViewVisible()) {
			GeoPoint newPoint = mapView.getMapCenter();
			if (shouldRefresh(lastQueryCenter, newPoint)) {
				Log.d(TAG, "onMapMoveFinish query data");
				updateLastQueryCenter(newPoint);
				queryNearbyActs();
			}
		}
	}

	/**
	 * Changes the shared query center in place and resets the offset to 0, so the next query asks
	 * for page 0 and clears the cache.
	 */
	private void updateLastQueryCenter(GeoPoint newPoint) {
		lastQueryCenter.setLatitudeE6(newPoint.getLatitudeE6());
		lastQueryCenter.setLongitudeE6(newPoint.getLongitudeE6());
		index = 0;
	}

	@Override
	public void onZoomChange(MapView mapView, int newZoom, int oldZoom) {
		super.onZoomChange(mapView, newZoom, oldZoom);
		// Recomputes the card's offset point from the tagged marker, because the pixel offsets map
		// to a different geographic distance at the new zoom; the update runs on the UI thread.
		if (isPopViewVisible()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MapMarker marker = (MapMarker) popView.getTag();
					updatePopViewPosition(getPopViewPoint(marker.getMapLp().point,
							marker.getHeight()));
				}
			});
		}
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	/**
	 * Every gesture callback here returns false, so touches passed to the detector are never
	 * consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}
