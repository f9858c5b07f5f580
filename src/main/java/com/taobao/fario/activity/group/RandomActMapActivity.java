/*
 * Shows nearby activities as markers on a Baidu map and pages through the results ten at a time. A
 * query starts in one of three ways: the first location fix or the right button sends a "piaoyi"
 * query, while a long enough map move or the refresh button sends a nearby query. Both kinds of
 * query report back through the same success and failure broadcasts, handled by the two receiver
 * methods. The success path caches the page, swaps in pooled markers and updates the paging
 * buttons. Tapping a marker opens a pop view whose ViewPager lists that point's activities; the
 * pop is placed just above the marker, moved again on zoom, and hidden by any touch outside it.
 * index, lastQueryCenter, actsCache and the page counters are shared by the query, cache and
 * button code.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKMapViewListener;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Projection;
import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.activity.BaseMapActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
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

/**
 * Registered in initMap as the map view listener, so map moves and zoom changes come back to
 * onMapMoveFinish and onZoomChange.
 */
public class RandomActMapActivity extends BaseMapActivity implements
		MKMapViewListener {
	private static final String TAG = "RandomActMapActivity";

	// 第一次定位时间限制
	private static final long LOCATIONG_TIME_OUT = 40000;

	/** 标尺最大数量 */
	private static final int MAX_MARKER_NUM = 10;

	/** 定点活动最大数量 */
	private static final int MAX_POINT_ACT_NUM = 10;

	/** 单页数据量 */
	private static final int PAGE_CAPACITY = 10;

	/** 请求参数个数 */
	private static final int MAX_QUERY_PARAM_COUNT = 16;

	/** 浮动View显示坐标偏移 */
	private static final float POPVIEW_X_OFFSET = 46.7f;
	/**
	 * Both pop offsets are in dp; getPopViewPoint multiplies them by density to get pixels.
	 */
	private static final float POPVIEW_Y_OFFSET = 4.0f;

	/** 是否能请求数据 */
	private boolean canQuery = false;

	/** 是否第一次定位成功 */
	private boolean isGetMyLocationSucceed = false;

	/* 查询到的活动数据缓存 */
	private List<NearbyActs> actsCache = new ArrayList<NearbyActs>();

	/** 分页参数 */
	private int index = 0;

	/** 分页页码 */
	private int totalActs, maxPage, currentPageIndex, maxPageIndex;

	/** 标尺标记 */
	private List<MapMarker> markerViews = new ArrayList<MapMarker>(
			MAX_MARKER_NUM);
	/**
	 * Loaded in initView and replayed each time showPop makes the pop view visible.
	 */
	private Animation popAnimation;

	/** 显示分页浮动控件 */
	private TextView indicatorText;
	/**
	 * Hidden while the pager scrolls and shown again once scrolling is idle.
	 */
	private ImageButton popCloseBtn;
	private ViewPager viewPager;

	/** 浮动控件界面提示语 */
	private String indicatorStr, pointTotalPage;

	/** 定点浮动控件中的活动集 */
	private List<NearbyActResume> currentPointActs = new ArrayList<NearbyActResume>(
			MAX_POINT_ACT_NUM);
	/**
	 * Number of activities at the tapped point; the pager indicator is shown only when it is above
	 * 1.
	 */
	private int currentPointTotalCount;

	/** 标尺工厂 */
	private MapMarkerFactory mapMarkerFactory;

	/** 标尺重用池 */
	private ViewPool<List<NearbyActResume>> mapMarkerPool;

	/** 中心点Marker */
	private MapCenterMarker mapCenterMarker;

	/** 弹出View和它的子控件 */
	private View popView;

	/** 上一次抓取数据的中心点 */
	private GeoPoint lastQueryCenter;

	/**
	 * Created in initTools; onResume and the first-fix callback post and remove the timeout
	 * through it, so it must exist before them.
	 */
	private Handler handler;

	// 第一次定位超时任务
	private Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs only if no first fix removed it within 40 seconds; it hides the bar and shows a
			// toast but does not stop locating.
			hideLoadingBar();
			displayToast(R.string.get_location_failed);
		}
	};

	/** 是否为飘移 */
	private boolean isPiaoyi = false;

	/**
	 * Reused for every request: getInitParamList clears it and refills it with 12 entries, six
	 * key/value pairs, and each query passes a toArray copy.
	 */
	private ArrayList<Object> paramList = new ArrayList<Object>(
			MAX_QUERY_PARAM_COUNT);

	/**
	 * The hooks below configure the base map screen: no search layout, zoom 15, left and right
	 * buttons on, no pop button, loading bar margin 8.
	 */
	@Override
	protected boolean isEnableSearchLayout() {
		return false;
	}

	@Override
	protected int getMapZoom() {
		return 15;
	}

	@Override
	protected boolean isEnableLeftBtn() {
		return true;
	}

	@Override
	protected boolean isEnableRightBtn() {
		return true;
	}

	@Override
	protected boolean isEnablePopBtn() {
		return false;
	}

	@Override
	protected int getLoadingBarMarginLeft() {
		return 8;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Queries are only sent between onResume and onPause; outside that window queryPiaoyiData
		// and queryNearbyActs do nothing.
		canQuery = true;

		// Until the first fix arrives, each resume shows the bar again and posts a fresh 40-second
		// timeout; onPause removes the pending one.
		if (!isGetMyLocationSucceed) {
			showLoadingBar(R.string.getting_location);
			handler.postDelayed(timeoutRunnable, LOCATIONG_TIME_OUT);
		}
	}

	@Override
	protected void onPause() {
		canQuery = false;
		hideLoadingBar();
		if (!isGetMyLocationSucceed) {
			handler.removeCallbacks(timeoutRunnable);
		}
		super.onPause();
	}

	@Override
	protected void initMap() {
		super.initMap();
		mapView.regMapViewListener(MyApp.mBMapMan, this);
		GeoPoint point = mapView.getMapCenter();
		// Copies the coordinates into a new object, because updateLastQueryCenter later changes
		// lastQueryCenter in place.
		lastQueryCenter = new GeoPoint(point.getLatitudeE6(),
				point.getLongitudeE6());

	}

	@Override
	protected void initView() {
		super.initView();

		// Depends on backspacingBtn and nextBtn, which super.initView has set up by this point.
		resetPageInfo();

		// Used as a format with two arguments, the current position and the total count.
		indicatorStr = getString(R.string.map_indicator_text);

		popAnimation = AnimationUtils.loadAnimation(this,
				R.anim.map_pop_anim_show);

		menuFragment();
	}

	/**
	 * Disables both paging buttons and shows the app name; this runs on init, on a failed
	 * response, and when a page-0 response starts a new data set.
	 */
	private void resetPageInfo() {
		backspacingBtn.setEnabled(false);
		nextBtn.setEnabled(false);
		setCurrentDisplayText(getString(R.string.app_name));
	}

	/**
	 * 初始化控制器
	 */
	@Override
	protected void initTools() {
		super.initTools();
		mapMarkerFactory = new MapMarkerFactory(this, imageLoader);
		mapMarkerPool = new ViewPool<List<NearbyActResume>>(mapMarkerFactory,
				MAX_MARKER_NUM);
		handler = new Handler();
	}

	/**
	 * 接管控件事件
	 */
	@Override
	protected void setViewActions() {
		setLeftBtnSrc(R.drawable.group_back_src);
		setLeftBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setRightBtnSrc(R.drawable.android_nav_next);
		setRightBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The piaoyi query is sent from lastQueryCenter, and its success moves the map to
				// the coordinates the server returns.
				queryPiaoyiData();
			}
		});

		myLocationOverlay.runOnFirstFix(new Runnable() {
			@Override
			public void run() {
				// Once set, onResume no longer shows the bar or posts the timeout.
				isGetMyLocationSucceed = true;
				handler.removeCallbacks(timeoutRunnable);
				GeoPoint point = myLocationOverlay.getMyLocation();
				mapController.animateTo(point);
				// Also resets index to 0, so the following query asks for the first page.
				updateLastQueryCenter(point);
				hideLoadingBar();
				// The center marker is added at most once.
				if (isEnableMapCenter() && mapCenterMarker == null) {
					addCenter(point);
				}

				queryPiaoyiData();
			}
		});

		backspacingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back is only allowed from page 1 or later. Every earlier page was cached
				// when first shown, so the previous page is loaded from the cache without a
				// request.
				if (!ClickUtils.isFastDoubleClick() && currentPageIndex > 0) {
					int previousIndex = --currentPageIndex;

					Log.d(TAG, "previous page is " + String.valueOf(previousIndex));

					// Offset of the page's first item, e.g. page 2 gives 20.
					index = previousIndex * PAGE_CAPACITY;
					loadFromCache(previousIndex);

					if (previousIndex == 0) {
						backspacingBtn.setEnabled(false);
					}

					// Leaving the last page re-enables next: with maxPage 3, maxPageIndex is 2, so
					// going back from 2 to 1 turns it on.
					if (previousIndex == maxPageIndex - 1) {
						nextBtn.setEnabled(true);
					}
				}
			}
		});

		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Next is only handled while a later page exists.
				if (!ClickUtils.isFastDoubleClick() && currentPageIndex >= 0
						&& currentPageIndex < maxPageIndex) {
					// currentPageIndex moves forward before any response; showPageInfo later sets
					// it again from the page index the response reports.
					int nextIndex = ++currentPageIndex;

					Log.d(TAG, "next page is " + String.valueOf(nextIndex));

					// Read by getInitParamList, e.g. page 1 sends index 10.
					index = nextIndex * PAGE_CAPACITY;

					int cacheSize = actsCache.size();

					Log.d(TAG, "cache size is " + String.valueOf(cacheSize));

					// Cache positions match page indexes: with pages 0 and 1 cached (size 2), page
					// 2 needs a query, while page 1 is loaded from the cache.
					if (nextIndex > cacheSize - 1) {
						Log.d(TAG, "need query");
						// Uses lastQueryCenter, which piaoyiMap moves to the returned point, so
						// later pages of a piaoyi result come from the same center.
						queryNearbyActs();
					} else {
						Log.d(TAG, "do not need query, load from cache");
						loadFromCache(nextIndex);
					}

					if (nextIndex == maxPageIndex) {
						nextBtn.setEnabled(false);
					}

					// Back is only disabled at page 0, so it only needs enabling on the step to
					// page 1.
					if (nextIndex == 1 && maxPage > 1) {
						backspacingBtn.setEnabled(true);
					}
				}
			}
		});
	}

	/**
	 * Both kinds of query name this action as their failure broadcast.
	 */
	@Receiver(actions = "com.taobao.fario.ACTION_GET_NEARBY_ACT_MAP_FAILED", phase = "on_resume")
	public void onGetDataFailed(Context context, Intent intent) {
		hideLoadingBar();
		displayToast(R.string.querying_timeout);
	}

	@Receiver(actions = "com.taobao.fario.ACTION_GET_NEARBY_ACT_MAP_SUCCEED", phase = "on_resume")
	public void onGetDataSucceed(Context context, Intent intent) {
		// The response JSON comes in the "results" extra.
		String json = intent.getStringExtra("results");

		NearbyActs nearbyActs = CodecUtils.parseNearbyActs(json);

		if (nearbyActs.isRequestSucceed()) {
			// Cached before anything is shown, so a page-0 result clears the old set first.
			adjustCache(nearbyActs);
			// isPiaoyi is used up by the first success after a piaoyi query, which then recenters
			// the map.
			if (isPiaoyi) {
				piaoyiMap(nearbyActs);
				isPiaoyi = false;
			}

			// The markers are about to be replaced, so an open pop would point at a removed
			// marker.
			hidePopView();
			showActs(nearbyActs);
			// Creates the pop view only the first time.
			initPopView();
		} else {
			// Shows the server's message when there is one, otherwise a generic timeout toast.
			if (TextUtils.isEmpty(nearbyActs.getErrorMsg())) {
				displayToast(R.string.querying_timeout);
			} else {
				displayToast(nearbyActs.getErrorMsg());
			}
			resetPageInfo();
		}

		hideLoadingBar();
	}

	/**
	 * 执行飘移逻辑
	 * 
	 * @param nearbyActs
	 */
	private void piaoyiMap(NearbyActs nearbyActs) {
		// Degrees are turned into E6 integers by multiplying and truncating, e.g. 30.2741 gives
		// 30274100.
		GeoPoint piaoyiPoint = new GeoPoint(
				(int) (nearbyActs.getLatitude() * 1E6),
				(int) (nearbyActs.getLongitude() * 1E6));
		mapController.setCenter(piaoyiPoint);
		// Moves the query center here and resets index, so paging and move-distance checks start
		// from this point.
		updateLastQueryCenter(piaoyiPoint);
		title.setText(nearbyActs.getCityName());
	}

	private void initPopView() {
		if (popView == null) {
			// Added to the map with a null point; showPop sets the real point before the view
			// becomes visible.
			popView = inflater.inflate(R.layout.group_nearby_act_pop_layout,
					null);
			// 81: 底部居中对齐
			mapView.addView(popView, new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, null, 81));
			// Stays gone until a marker is tapped.
			popView.setVisibility(View.GONE);
			initPopViewChildren();
		}
	}

	private void initPopViewChildren() {
		viewPager = (ViewPager) popView.findViewById(R.id.map_pop_viewpager);
		// Searched from the activity's view tree rather than popView; this only works because
		// popView was already added to mapView above.
		popCloseBtn = (ImageButton) findViewById(R.id.map_pop_close_btn);
		indicatorText = (TextView) popView.findViewById(R.id.map_pop_indicator);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// pointTotalPage is only set for points with more than one activity; the indicator
				// shows position 0 as "1".
				if (!TextUtils.isEmpty(pointTotalPage)) {
					indicatorText
							.setText(String.format(indicatorStr,
									String.valueOf(position + 1), pointTotalPage));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The close button is hidden during any pager scroll and comes back in
				// onPageScrollStateChanged.
				popCloseBtn.setVisibility(View.GONE);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					popCloseBtn.setVisibility(View.VISIBLE);
				}
			}
		});

		popCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePopView();
			}
		});
	}

	/**
	 * 调整缓存
	 * 
	 * @param nearbyActs
	 */
	private void adjustCache(NearbyActs nearbyActs) {
		// A page-0 response starts a new set: the cache is cleared and the paging buttons reset.
		// Later pages are appended, so cache position equals page index while pages arrive in
		// order.
		if (isNewData(nearbyActs)) {
			Log.d(TAG, "new point, clear cache");
			actsCache.clear();
			resetPageInfo();
		}
		actsCache.add(nearbyActs);
	}

	/**
	 * 检测是否为新的数据集
	 * 
	 * @param nearbyActs
	 * @return
	 */
	private boolean isNewData(NearbyActs nearbyActs) {
		return nearbyActs.getPageIndex() == 0;
	}

	/**
	 * 隐藏浮动控件
	 */
	private void hidePopView() {
		if (isPopViewVisible()) {
			popView.setVisibility(View.GONE);
		}
	}

	/**
	 * 解析数据并显示
	 * 
	 * @param nearbyActs
	 */
	private void showActs(NearbyActs nearbyActs) {
		// Markers are replaced before the page info is updated.
		addMarkers(nearbyActs.getData());
		showPageInfo(nearbyActs);
	}

	/**
	 * 显示当前页码
	 * 
	 * @param nearbyActs
	 */
	private void showPageInfo(NearbyActs nearbyActs) {
		// Takes the page index from the response, overriding the value the button handlers moved
		// ahead.
		currentPageIndex = nearbyActs.getPageIndex();

		// Totals are read only from page 0. For example, 25 items over 3 pages shows 1–10 of 25
		// with next enabled; page 1 shows 11–20; page 2, the last, shows 21–25. With only 1 page
		// the total is shown and both buttons are disabled.
		if (currentPageIndex == 0) {
			initPageInfo(nearbyActs);

			if (maxPage > 1) {
				nextBtn.setEnabled(true);
				// 刷新页面显示
				setCurrentDisplayText(1, (currentPageIndex + 1)
						* PAGE_CAPACITY, totalActs);
			} else {
				// 刷新页面显示
				setDisplayAllCount(totalActs);
				backspacingBtn.setEnabled(false);
				nextBtn.setEnabled(false);
			}
		} else if (currentPageIndex > 0 && currentPageIndex < maxPageIndex) {
			// 刷新页面显示
			setCurrentDisplayText(currentPageIndex * PAGE_CAPACITY + 1,
					(currentPageIndex + 1) * PAGE_CAPACITY, totalActs);
		} else if (currentPageIndex == maxPageIndex) {
			// 刷新页面显示
			setCurrentDisplayText(currentPageIndex * PAGE_CAPACITY + 1,
					totalActs, totalActs);
		}
	}

	/**
	 * 更新页面信息
	 * 
	 * @param nearbyActs
	 */
	private void initPageInfo(NearbyActs nearbyActs) {
		/** 分页参数 */
		totalActs = nearbyActs.getMaxNum();
		// maxPage 0 makes maxPageIndex -1, so the next handler's page check can never pass.
		maxPage = nearbyActs.getMaxPage();
		maxPageIndex = maxPage - 1;
	}

	/**
	 * 添加标尺集
	 * 
	 * @param acts
	 */
	private void addMarkers(List<List<NearbyActResume>> acts) {
		// Each inner list is one map point, which can hold several activities.
		removeAllMarkers();
		for (List<NearbyActResume> act : acts) {
			addMarker(act);
		}
	}

	/**
	 * 移除所有标尺
	 */
	private void removeAllMarkers() {
		if (markerViews.size() > 0) {
			for (MapMarker markerView : markerViews) {
				mapView.removeView(markerView);
				// Frees each marker back to the pool, which getView later draws from.
				mapMarkerPool.freeView(markerView);
			}
		}
		markerViews.clear();
	}

	/**
	 * 添加单个标尺
	 * 
	 * @param act
	 */
	private void addMarker(List<NearbyActResume> act) {
		// The point's list is given to the pool just before getView; showPop later reads it back
		// through the marker's getData.
		mapMarkerPool.setData(act);
		final MapMarker mapMarker = (MapMarker) mapMarkerPool.getView();
		/** 添加定点事件 */
		mapMarker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides any open pop before showing this marker's pop.
				if (isPopViewVisible()) {
					popView.setVisibility(View.GONE);
				}
				showPop(mapMarker);
			}
		});

		// The marker is placed using its own map layout params, then recorded so removeAllMarkers
		// can free it.
		mapView.addView(mapMarker, mapMarker.getMapLp());
		mapMarker.startAnimation(popupAnimation);
		markerViews.add(mapMarker);
	}

	private boolean isPopViewVisible() {
		// False before initPopView has created the view.
		return popView != null && popView.getVisibility() == View.VISIBLE;
	}

	/**
	 * 显示定点活动信息
	 * 
	 * @param markerView
	 */
	private void showPop(MapMarker markerView) {
		List<NearbyActResume> act = markerView.getData();
		// The adapter keeps a reference to this list, so it is cleared and refilled, and a new
		// adapter is built on each tap.
		currentPointActs.clear();
		currentPointActs.addAll(act);

		/** 更新ViewPager的适配器 */
		viewPager.setAdapter(new PopPagerAdapter(getActivity(),
				currentPointActs));

		currentPointTotalCount = act.size();
		// The indicator only appears for several activities, e.g. 3 shows position "1" of "3".
		if (currentPointTotalCount > 1) {
			pointTotalPage = String.valueOf(currentPointTotalCount);
			indicatorText.setText(String.format(indicatorStr, "1",
					pointTotalPage));
			indicatorText.setVisibility(View.VISIBLE);
		} else {
			indicatorText.setVisibility(View.GONE);
		}

		GeoPoint offsetPoint = getPopViewPoint(markerView.getMapLp().point,
				markerView.getHeight());

		// The map is centered on the pop's point so the pop opens in view.
		mapController.setCenter(offsetPoint);
		// The marker is stored as the tag so onZoomChange can work out the pop position again.
		popView.setTag(markerView);
		/** 修正浮动View位置 */
		updatePopViewPosition(offsetPoint);
		// Raised above the markers, which are also children of mapView.
		popView.bringToFront();
		popView.setVisibility(View.VISIBLE);
		popView.startAnimation(popAnimation);
	}

	/**
	 * 更新浮动View位置
	 */
	private void updatePopViewPosition(GeoPoint point) {
		// Reuses the pop's own layout params and changes only the geo point.
		MapView.LayoutParams lp = (MapView.LayoutParams) popView
				.getLayoutParams();
		lp.point = point;
		mapView.updateViewLayout(popView, lp);
	}

	/**
	 * 获取浮动View的位置点
	 * 
	 * @param point
	 * @param markerHeight
	 * @return
	 */
	private GeoPoint getPopViewPoint(GeoPoint point, int markerHeight) {
		// Turns the geo point into pixels, adds the dp offsets, and converts back. At density 2: x
		// moves right by 93 px (93.4 truncated), and y becomes the marker's top plus 8 px.
		Projection projection = mapView.getProjection();
		Point p = new Point();
		projection.toPixels(point, p);

		int x = p.x + (int) (POPVIEW_X_OFFSET * density);
		int y = p.y - markerHeight + (int) (POPVIEW_Y_OFFSET * density);
		return projection.fromPixels(x, y);
	}

	/**
	 * 页面与缓存绑定
	 * 
	 * @param index
	 */
	private void loadFromCache(int index) {
		// The bar is shown and hidden around a synchronous call; the argument is both a cache
		// position and a page index.
		Log.d(TAG, "load from cache");

		showLoadingBar(R.string.querying);

		showActs(actsCache.get(index));

		hideLoadingBar();
	}

	/**
	 * 查询菜单里的飘移区域数据
	 */
	private void queryPiaoyiData() {

		if (canQuery) {
			// Tells the next success to recenter the map; index 0 requests the first page.
			isPiaoyi = true;
			index = 0;
			ClientRequest.httpPost(
					this,
					null,
					R.string.piaoyi_url,
					"com.taobao.fario.ACTION_GET_NEARBY_ACT_MAP_SUCCEED",
					"com.taobao.fario.ACTION_GET_NEARBY_ACT_MAP_FAILED",
					getInitParamList().toArray());
			showLoadingBar(R.string.querying);
		}
	}

	/**
	 * 查询周边活动
	 */
	private void queryNearbyActs() {

		// Sends the current index and lastQueryCenter; it is a no-op while the activity is paused.
		if (canQuery) {
			ClientRequest
					.httpPost(
							this,
							null,
							R.string.group_nearby_activities_map2,
							"com.taobao.fario.ACTION_GET_NEARBY_ACT_MAP_SUCCEED",
							"com.taobao.fario.ACTION_GET_NEARBY_ACT_MAP_FAILED",
							getInitParamList().toArray());
			showLoadingBar(R.string.querying);
		}
	}

	private ArrayList<Object> getInitParamList() {
		paramList.clear();

		// Keys and values alternate.
		paramList.add("userId");
		paramList.add(getUserId());

		paramList.add("latitude");
		// Turns E6 back into degrees, e.g. 30274100 gives 30.2741.
		paramList.add(lastQueryCenter.getLatitudeE6() / 1E6);

		paramList.add("longitude");
		paramList.add(lastQueryCenter.getLongitudeE6() / 1E6);

		paramList.add("dist");
		// Half of getScrDis divided by 1000, e.g. 4000 gives 2.0.
		paramList.add((getScrDis() / 2.0f) / 1000);

		paramList.add("limit");
		paramList.add(PAGE_CAPACITY);

		paramList.add("index");
		paramList.add(index);

		return paramList;
	}

	/**
	 * 更新上一次的地图中心点
	 * 
	 * @param point
	 */
	private void updateLastQueryCenter(GeoPoint point) {
		lastQueryCenter.setLatitudeE6(point.getLatitudeE6());
		lastQueryCenter.setLongitudeE6(point.getLongitudeE6());
		// Any center change restarts paging from the first page.
		index = 0;
	}

	/**
	 * 添加中心点Marker
	 * 
	 * @param point
	 */
	private void addCenter(GeoPoint point) {
		// Laid out by the pixel position computed now rather than by a GeoPoint.
		mapCenterMarker = new MapCenterMarker(getActivity());
		Projection projection = mapView.getProjection();
		Point p = new Point();
		projection.toPixels(point, p);
		MapView.LayoutParams lp = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, p.x, p.y, 81);
		mapView.addView(mapCenterMarker, lp);
	}

	@Override
	public void onMapMoveFinish() {
		Log.d(TAG, "onMapMoveFinish");
		// Moves made while the pop is open, including showPop's recentering, never trigger a
		// query.
		if (!isPopViewVisible()) {
			GeoPoint newCenter = mapView.getMapCenter();
			if (shouldRefresh(lastQueryCenter, newCenter)) {
				Log.d(TAG, "onMapMoveFinish query data");
				updateLastQueryCenter(newCenter);
				queryNearbyActs();
			}
		}
	}

	/**
	 * 执行移动之后判断是否需要刷新地图
	 * 
	 * @param start
	 * @param end
	 * @return
	 */
	private boolean shouldRefresh(GeoPoint start, GeoPoint end) {
		// The map must move at least half of getScrDis, e.g. 2000 when getScrDis is 4000.
		return getDisBetween(start, end) >= getScrDis() / 2.0f;
	}

	@Override
	public void onZoomChange(MapView view, int newZoom, int oldZoom) {
		super.onZoomChange(view, newZoom, oldZoom);
		// 缩放时浮动点菜单位置更新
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
	protected void onRefBtnClicked(View v) {
		if (!ClickUtils.isFastDoubleClick()) {
			super.onRefBtnClicked(v);
			if (isPopViewVisible()) {
				popView.setVisibility(View.GONE);
			}
			// Refresh always asks for page 0 at the current map center.
			updateLastQueryCenter(mapView.getMapCenter());
			queryNearbyActs();
		}
	}

	/**
	 * Left empty; only the overlay's first fix is used.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch outside the pager hides the pop, and the event is still passed on as usual.
		if (isPopViewVisible()) {
			float x = ev.getX();
			float y = ev.getY();
			if (isOutOfPop((int) x, (int) y)) {
				hidePopView();
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	private boolean isOutOfPop(int x, int y) {
		int[] xy = new int[2];
		viewPager.getLocationOnScreen(xy);
		int width = viewPager.getWidth();
		int height = viewPager.getHeight();

		// The bounds are inclusive on all four edges.
		return x < xy[0] || x > xy[0] + width || y < xy[1]
				|| y > xy[1] + height;
	}

	/**
	 * 定点Action Pager适配器
	 * 
	 */
	private class PopPagerAdapter extends PagerAdapter {
		/**
		 * Views are cached by position. destroyItem only recycles a view and leaves it in the
		 * pager, so a cached view is reloaded rather than added again.
		 */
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

				popupView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent gotoIntent = new Intent();
						gotoIntent.setClass(context, GroupDetailActivity.class);
						gotoIntent.putExtra("groupActId",
								nearbyActResume.getId());
						// When logged out, the detail intent is stored with
						// setIntentIfLoginSucceed and the login screen is opened with request code
						// 8888.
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
			// Counts the shared currentPointActs list, which showPop refills before creating each
			// adapter.
			return data.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
