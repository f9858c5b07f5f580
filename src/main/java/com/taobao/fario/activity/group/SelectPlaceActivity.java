/*
 * Lets the user pick a place by keyword search in the current city through Baidu MKSearch, and
 * returns it to the caller as a PlaceInfo result. A start address comes from the intent or the
 * last known location and is put into the search box, whose text watcher starts a city POI search.
 * Each result page arrives in onGetPoiResult, where it is appended to a page cache, shown in the
 * list adapter and drawn as pooled markers by showPoi. The paging buttons either replay cached
 * pages or request new ones, and share currentPage, maxIndex and the cache. Tapping a marker opens
 * a confirm dialog that sets the result intent and finishes.
 */
package com.taobao.fario.activity.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapView;
import com.slidingmenu.lib.SlidingMenu;
import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.activity.BaseMapActivity;
import com.taobao.fario.adapter.GroupMapAdapter;
import com.taobao.fario.beans.group.PlaceInfo;
import com.taobao.fario.location.LocationInfo;
import com.taobao.fario.utils.ClickUtils;
import com.taobao.fario.view.CustomDialog;
import com.taobao.fario.view.map.MyLocationMarker;
import com.taobao.fario.view.map.PoiMarker;
import com.taobao.fario.view.map.PoiMarkerFactory;
import com.taobao.fario.viewpool.ViewPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SelectPlaceActivity extends BaseMapActivity implements MKSearchListener, AbsListView.OnScrollListener {
    private final static String TAG = "SelectPlaceActivity";
    /**
     * This size is shared by MKSearch paging, the marker pool, the marker list and the range text
     * in showPageInfo.
     */
    private final static int PAGE_CAPACITY = 10;
    private MKSearch mMKSearch;
    private ListView groupMapSearchList;
    private GroupMapAdapter groupMapAdapter;
    private MyLocationMarker myLocationMarker;
    private InputMethodManager imm;
    private PoiMarkerFactory poiMarkerFactory;
    private ViewPool<MKPoiInfo> poiMarkerPool;
    /**
     * Markers currently on the map, kept so removeAllPoiMarkers can detach each one and hand it
     * back to the pool before the next page is drawn.
     */
    private List<PoiMarker> poiMarkers = new ArrayList<PoiMarker>(PAGE_CAPACITY);
    /**
     * Zero-based index of the page on screen, which is also its index in the cache list.
     */
    private int currentPage;
    /**
     * Total POI count for the search, taken only from page 0 in initPageInfo.
     */
    private int totalPoiNum;
    private int maxPage;
    /**
     * Last valid page index, maxPage - 1; for example 35 results in pages of 10 give maxPage 4 and
     * maxIndex 3.
     */
    private int maxIndex;
    /**
     * Format patterns read from string resources in initTools and filled with String.format in
     * obtainMsg.
     */
    private String telStatic;
    private String addressStatic;
    // caching
    private List<MKPoiResult> cache = new ArrayList<MKPoiResult>();
    // initial address passed in with the intent
    private String initAddress;

    @Override
    protected void bindExternalData() {
        // The start address falls back in order: the intent's "address" extra, then
        // MyApp.locationInfo, then a LocationInfo rebuilt from the "lastLocation" preferences when
        // the app has none in memory.
        Intent incomeIntent = getIntent();
        initAddress = incomeIntent.getStringExtra("address");
        if (TextUtils.isEmpty(initAddress)) {
            LocationInfo locationInfo = MyApp.locationInfo;
            if (locationInfo == null) {
                SharedPreferences sp = getSharedPreferences("lastLocation",
                        MODE_PRIVATE);
                locationInfo = new LocationInfo(sp);
            }
            initAddress = locationInfo.getAddress();
        }
    }

    @Override
    protected void initMap() {
        // Uses imm, so initTools must already have run by the time this is called.
        super.initMap();
        mapView.setImm(imm);

        // The page size is set before the MKSearch is created, so every search and goToPoiPage
        // call returns at most PAGE_CAPACITY POIs, matching the page arithmetic in showPageInfo.
        MKSearch.setPoiPageCapacity(PAGE_CAPACITY);
        mMKSearch = new MKSearch();
        // Registers this activity as the listener, so every search result comes back through the
        // onGet... callbacks below.
        mMKSearch.init(MyApp.mBMapMan, this);
    }

    @Override
    protected boolean isEnableMapCenter() {
        return false;
    }

    @Override
    protected int getMapZoom() {
        return 15;
    }

    @Override
    protected boolean isEnableSearchLayout() {
        return true;
    }

    @Override
    protected int getTitleGravity() {
        return TITLE_LEFT;
    }

    @Override
    protected int getTitleTextRes() {
        return R.string.select_act_place;
    }

    @Override
    protected boolean isEnableLeftBtn() {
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
    protected void initView() {
        super.initView();
        searchEditText.setHint(R.string.enter_place_to_search);
        // Both paging buttons start disabled; showPageInfo enables next only when page 0 reports
        // more than one page.
        backspacingBtn.setEnabled(false);
        nextBtn.setEnabled(false);

        groupMapSearchList = (ListView) findViewById(R.id.group_map_search_list);
        groupMapSearchList.setVisibility(View.VISIBLE);

        searchLayout.setBackgroundColor(Color.parseColor("#cdcdcd"));

        myLocationMarker = new MyLocationMarker(this);

        setBehindContentView(R.layout.user_index_layout);
        // the sliding menu cannot be dragged open
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    @Override
    protected void initTools() {
        super.initTools();
        addressStatic = getString(R.string.address);
        telStatic = getString(R.string.telephone);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        poiMarkerFactory = new PoiMarkerFactory(this);
        // The pool is sized to one page, the most markers showPoi draws at once.
        poiMarkerPool = new ViewPool<MKPoiInfo>(poiMarkerFactory, PAGE_CAPACITY);

    }

    @Override
    protected void setViewActions() {
        setLeftBtnSrc(R.drawable.group_back_src);
        setLeftBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏输入法
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                            0);
                }
                // 返回 or 显示搜索结果
                if (groupMapSearchList.getVisibility() == View.VISIBLE) {
                    finish();
                    overridePendingTransition(
                            R.anim.activity_enter_left_to_right,
                            R.anim.activity_exit_left_to_right);
                } else {
                    setMapListVisibility(true);
                }
            }
        });

        // The watcher is added before the start address is set a few lines below, so that setText
        // also fires a search when the list is visible.
        searchEditText.addTextChangedListener(watcher);

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Any key event with the Enter code starts a search and is consumed, so Enter
                // never reaches the EditText itself.
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    doSearch(v);
                    handled = true;
                }
                return handled;
            }
        });

        if (!TextUtils.isEmpty(initAddress)) {
            searchEditText.setText(initAddress);
            searchEditText.setSelection(searchEditText.getEditableText()
                    .length());
        }

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch(v);
            }
        });

        searchEditText.setFocusable(true);
        searchEditText.requestFocus();

        searchDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.getEditableText().clear();
                // The Timer runs its task on a background thread after 300 ms, so the keyboard is
                // reopened only after the clear has been processed.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchEditText,
                                InputMethodManager.SHOW_FORCED);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }, 300);
            }
        });

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs once on the first location fix; the marker is added in a runnable posted to
                // mapView so the view change happens on the UI thread.
                final GeoPoint point = myLocationOverlay.getMyLocation();
                mapController.animateTo(point);
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MapView.LayoutParams lParams = new MapView.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT, point, Gravity.CENTER
                                | Gravity.BOTTOM);
                        mapView.addView(myLocationMarker, lParams);
                        // 点击抬高的图标可获得当前的地址
                        myLocationMarker.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!ClickUtils.isFastDoubleClick()) {
                                    // A reverse geocode of the fix point; a return of 0 means the
                                    // request was sent, and the address arrives in
                                    // onGetAddrResult, which hides the loading bar.
                                    int reVal = mMKSearch.reverseGeocode(point);
                                    if (reVal == 0) {
                                        showLoadingBar();
                                    }
                                }
                            }
                        });
                        myLocationMarker.startAnimation(popupAnimation);
                    }
                }, 0);
            }
        };

        myLocationOverlay.runOnFirstFix(runnable);

        // Consuming the long press stops the map from showing its default long-press response.
        mapView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 禁止长按弹出干扰项
                return true;
            }
        });

        backspacingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    if (currentPage > 0) {
                        // previous pages are always in the cache
                        currentPage--;
                        // Earlier pages are already cached, so going back never queries. For
                        // example with maxIndex 3, stepping from page 3 to 2 re-enables next, and
                        // reaching page 0 disables back.
                        int lastPage = currentPage;
                        Log.d(TAG, "previous page is " + String.valueOf(lastPage));
                        loadFromCache(lastPage);
                        if (lastPage == 0) {
                            backspacingBtn.setEnabled(false);
                        }
                        if (lastPage == maxIndex - 1) {
                            nextBtn.setEnabled(true);
                        }
                    }
                }
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    // The currentPage >= 0 check keeps the button inert when no search has set the
                    // page fields.
                    if (currentPage < maxIndex && currentPage >= 0) {
                        currentPage++;
                        int nextPage = currentPage;
                        Log.d(TAG, "next page is " + String.valueOf(nextPage));
                        int cacheSize = cache.size();
                        // Pages are fetched in order and appended, so the cache size equals the
                        // next page still to fetch. Example: pages 0 and 1 cached (size 2) and on
                        // page 1, next makes page 2, which is greater than 1, so it is queried.
                        if (nextPage > cacheSize - 1) {
                            // fetch next page
                            queryPoi(nextPage);
                        } else {
                            // load from cache
                            loadFromCache(nextPage);
                        }
                        // Buttons are updated right away, before a queried page arrives, based
                        // only on the index being moved to.
                        if (nextPage == maxIndex) {
                            nextBtn.setEnabled(false);
                        }
                        // Back is enabled when first leaving page 0; from later pages it is
                        // already on.
                        if (nextPage == 1 && maxPage > 1) {
                            backspacingBtn.setEnabled(true);
                        }
                    }
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The non-empty search box is searched again each time the activity resumes; the new page
        // 0 then resets the cache and buttons in adjustCache.
        String inputWord = searchEditText.getEditableText().toString();
        if (!TextUtils.isEmpty(inputWord)) {
            mMKSearch.poiSearchInCity(currentCity, inputWord);
        }
    }

    /**
     * Replays a cached page with no network call: showPoi redraws markers and page text, and the
     * adapter list is refilled from the same result.
     */
    private void loadFromCache(int pageIndex) {
        Log.d(TAG, "load from cache, index is " + String.valueOf(pageIndex) + "cache size is " +
                String.valueOf(cache.size()));
        // Passing 0 always shows the loading bar, which is hidden again at the end of this method.
        showLoadingIfPoiSucceed(0);
        showPoi(cache.get(pageIndex));
        groupMapAdapter.getData().clear();
        groupMapAdapter.getData().addAll(cache.get(pageIndex).getAllPoi());
        groupMapAdapter.notifyDataSetChanged();
        hideLoadingBar();
    }

    @Override
    protected void onRefBtnClicked(View v) {
        if (!ClickUtils.isFastDoubleClick()) {
            doSearch(v);
        }
    }

    private void queryPoi(int pageIndex) {
        // Asks MKSearch for another page of the last search; the page comes back through
        // onGetPoiResult and is appended to the cache.
        int reVal = mMKSearch.goToPoiPage(pageIndex);
        showLoadingIfPoiSucceed(reVal);
    }

    private void doSearch(View v) {
        String inputWord = searchEditText.getEditableText().toString();
        if (!TextUtils.isEmpty(inputWord)) {
            // The search is sent before the keyboard is hidden; the loading bar appears only if
            // the call returned 0, meaning it was sent.
            int reVal = mMKSearch.poiSearchInCity(currentCity, inputWord);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
            showLoadingIfPoiSucceed(reVal);
        }
    }

    private void showLoadingIfPoiSucceed(int reVal) {
        // Zero is the return value meaning the request was sent; the result callbacks hide the bar
        // again.
        if (reVal == 0) {
            showLoadingBar();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null && myLocationMarker.getParent() != null) {
            MapView.LayoutParams lParams = (MapView.LayoutParams) myLocationMarker.getLayoutParams();
            // The fix is in degrees, while GeoPoint takes integer microdegrees, so latitude 30.25
            // becomes 30250000.
            lParams.point = new GeoPoint((int) (location.getLatitude() * 1E6),
                    (int) (location.getLongitude() * 1E6));
            mapView.updateViewLayout(myLocationMarker, lParams);
        }
    }

    @Override
    public void onGetAddrResult(MKAddrInfo mkAddrInfo, int iError) {
        // 点击抬高的图标可获得当前的地址
        hideLoadingBar();
        // A missing or empty address is reported as nothing found before the error code is
        // checked.
        if (mkAddrInfo == null || TextUtils.isEmpty(mkAddrInfo.strAddr)) {
            onNothingFound();
            return;
        }
        if (iError != 0) {
            onError();
        } else {
            // Setting the text fires the watcher, which runs a POI search for this address when
            // the list is visible.
            searchEditText.setText(mkAddrInfo.strAddr);
        }
    }

    @Override
    public void onGetDrivingRouteResult(MKDrivingRouteResult mkDrivingRouteResult,
                                        int error) {

    }

    @Override
    public void onGetPoiResult(MKPoiResult mkPoiResult, int type, int iError) {
        hideLoadingBar();
        // Empty results are checked before the error code, so an empty result always shows the
        // no-result toast, never the timeout one.
        if (mkPoiResult == null || mkPoiResult.getAllPoi() == null
                || mkPoiResult.getAllPoi().isEmpty() ||
                mkPoiResult.getNumPois() == 0) {
            onNothingFound();
            return;
        }
        if (iError != 0) {
            onError();
        } else {
            // reset cache for refreshing
            adjustCache(mkPoiResult);
            // 地图信息列表
            if (groupMapAdapter == null) {
                // The adapter, list listeners and scroll callback are created only on the first
                // result; later results replace the adapter's data in place.
                groupMapAdapter = new GroupMapAdapter(
                        this,
                        new ArrayList<MKPoiInfo>(mkPoiResult.getAllPoi()));
                groupMapAdapter.setInflater(inflater);
                groupMapSearchList.setAdapter(groupMapAdapter);
                groupMapSearchList.setOnItemClickListener(groupMapAdapter);
                groupMapSearchList.setOnScrollListener(this);
            } else {
                groupMapAdapter.getData().clear();
                groupMapAdapter.getData().addAll(mkPoiResult.getAllPoi());
                groupMapAdapter.notifyDataSetChanged();
            }
            // Runs after adjustCache, so the page just shown is already the last cache entry.
            showPoi(mkPoiResult);
        }
    }

    private void showPoi(MKPoiResult mkPoiResult) {
        addPoiMarkers(mkPoiResult.getAllPoi());
        showPageInfo(mkPoiResult);
        if (mkPoiResult.getNumPois() >= 0) {
            // The map centres on the first POI of the page; callers only pass results that hold at
            // least one POI.
            mapController.setCenter(mkPoiResult.getPoi(0).pt);
        }
    }

    private void adjustCache(MKPoiResult mkPoiResult) {
        // A page-0 result starts a new search, so earlier pages are dropped and the buttons reset
        // before it is stored at cache index 0.
        if (isNewData(mkPoiResult)) { // new data will clear the cache,
            cache.clear();
            resetPageBtn();
        }
        cache.add(mkPoiResult);
    }

    private boolean isNewData(MKPoiResult mkPoiResult) {
        // Any page-0 result counts as new data, even a repeat of the same keyword from onResume.
        return mkPoiResult.getPageIndex() == 0;
    }

    private void onNothingFound() {
        // Only the toast, title and buttons change; the cache, list and markers of the earlier
        // search stay as they were.
        displayToast(R.string.no_result_try_another_keyword);
        setCurrentDisplayText(getString(R.string.app_name));
        resetPageBtn();
    }

    private void onError() {
        // Shows the timeout toast for any non-zero error code on a non-empty result.
        displayToast(R.string.querying_timeout);
        setCurrentDisplayText(getString(R.string.app_name));
        resetPageBtn();
    }

    /**
     * Ranges use PAGE_CAPACITY (10) results per page. Example: 35 results over 4 pages (maxIndex 3) show 1–10,
     * then 11–20, 21–30 and 31–35 of 35. A single page shows only the total.
     */
    private void showPageInfo(MKPoiResult mkPoiResult) {
        // The page index is taken from the result itself, so currentPage also follows pages
        // replayed from the cache.
        currentPage = mkPoiResult.getPageIndex();
        if (currentPage == 0) {
            initPageInfo(mkPoiResult);
            if (maxPage > 1) {
                nextBtn.setEnabled(true);
                setCurrentDisplayText(1, PAGE_CAPACITY, totalPoiNum);
            } else {
                setDisplayAllCount(totalPoiNum);
            }
        } else {
            // Middle pages show a full range; for example page 1 of 35 shows 11 to 20 of 35.
            if (currentPage > 0 && currentPage < maxIndex) {
                setCurrentDisplayText(currentPage * PAGE_CAPACITY + 1, (currentPage + 1) * PAGE_CAPACITY, totalPoiNum);
            } else if (currentPage == maxIndex) {
                // The last page ends at the total; page 3 of 35 shows 31 to 35.
                setCurrentDisplayText(currentPage * PAGE_CAPACITY + 1, totalPoiNum, totalPoiNum);
            }
        }
    }

    private void initPageInfo(MKPoiResult mkPoiResult) {
        // Called only for page 0, so totals and maxIndex stay fixed while paging through one
        // search.
        totalPoiNum = mkPoiResult.getNumPois();
        maxPage = mkPoiResult.getNumPages();
        maxIndex = maxPage - 1;
    }

    private void addPoiMarkers(List<MKPoiInfo> mkPoiInfos) {
        removeAllPoiMarkers();
        for (MKPoiInfo mkPoiInfo : mkPoiInfos) {
            addPoiMarker(mkPoiInfo);
        }
    }

    private void addPoiMarker(MKPoiInfo mkPoiInfo) {
        // The POI is handed to the pool before getView, and the marker's own getMkPoiInfo is then
        // read for its position and, on click, for the dialog.
        poiMarkerPool.setData(mkPoiInfo);
        final PoiMarker poiMarker = (PoiMarker) poiMarkerPool.getView();
        poiMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MKPoiInfo mkPoiInfo = poiMarker.getMkPoiInfo();
                showPoiDialog(mkPoiInfo.pt, obtainMsg(mkPoiInfo), obtainAddress(mkPoiInfo));
            }
        });
        // Anchoring at CENTER | BOTTOM puts the bottom centre of the marker on the POI point.
        MapView.LayoutParams markerLp = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, poiMarker.getMkPoiInfo().pt, Gravity.CENTER | Gravity.BOTTOM);
        mapView.addView(poiMarker, markerLp);
        poiMarker.startAnimation(popupAnimation);
        // Each added marker is recorded so the next page or cache replay removes it.
        poiMarkers.add(poiMarker);
    }

    public void showPoiDialog(final GeoPoint point, String msg, final String address) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.select_this_place);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result is set and the activity finished before the dialog is dismissed.
                onConfirmClicked(point, address);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void onConfirmClicked(GeoPoint point, String address) {
        PlaceInfo placeInfo = new PlaceInfo();
        placeInfo.setAddress(address);
        // Converts microdegrees back to degrees, so 30250000 becomes 30.25.
        placeInfo.setLati(point.getLatitudeE6() / 1E6);
        placeInfo.setLongi(point.getLongitudeE6() / 1E6);
        Intent data = new Intent();
        // The parent reads the chosen place from the "content" extra.
        data.putExtra("content", placeInfo);
        // 返回intent数据给父activity
        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.activity_enter_left_to_right,
                R.anim.activity_exit_left_to_right);
    }

    public String obtainMsg(MKPoiInfo poiInfo) {
        StringBuilder msg = new StringBuilder();
        // The message is the name, then after a blank line the formatted address, then on the next
        // line the formatted phone; each optional part is left out when empty.
        msg.append(poiInfo.name);
        String address = poiInfo.address;
        if (!TextUtils.isEmpty(address)) {
            msg.append("\n");
            msg.append("\n");
            msg.append(String.format(addressStatic, address));
        }
        String phoneNum = poiInfo.phoneNum;
        if (!TextUtils.isEmpty(phoneNum)) {
            msg.append("\n");
            msg.append(String.format(telStatic, phoneNum));
        }
        return msg.toString();
    }

    public String obtainAddress(MKPoiInfo poiInfo) {
        // Produces the returned address text as name followed by the address in parentheses.
        return poiInfo.name + "(" + poiInfo.address + ")";
    }


    private void resetPageBtn() {
        // Disables both paging buttons and restores the app name as the title text.
        backspacingBtn.setEnabled(false);
        nextBtn.setEnabled(false);
        setCurrentDisplayText(getString(R.string.app_name));
    }

    @Override
    public void onGetBusDetailResult(MKBusLineResult mkBusLineResult, int error) {

    }

    @Override
    public void onGetSuggestionResult(MKSuggestionResult mkSuggestionResult,
                                      int error) {

    }

    @Override
    public void onGetPoiDetailSearchResult(int type, int error) {

    }

    @Override
    public void onGetTransitRouteResult(MKTransitRouteResult mkTransitRouteResult, int error) {
    }

    @Override
    public void onGetWalkingRouteResult(MKWalkingRouteResult mkWalkingRouteResult, int error) {
    }

    @Override
    public void onGetRGCShareUrlResult(String url, int error) {
    }

    @Override
    public void onBackPressed() {
        // Back goes through the left button, so the hardware key and the title button behave the
        // same.
        leftBtn.performClick();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    public void setMapListVisibility(boolean status) {
        if (!status) {
            // INVISIBLE keeps the list's layout space, unlike GONE.
            groupMapSearchList.setVisibility(View.INVISIBLE);
        } else {
            groupMapSearchList.setVisibility(View.VISIBLE);
        }
    }

    public void setMapCenter(MKPoiInfo mkPoiInfo) {
        mapController.setCenter(mkPoiInfo.pt);
    }

    public void hideSoftInput(View view) {
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    private void removeAllPoiMarkers() {
        for (PoiMarker poiMarker : poiMarkers) {
            // Each marker is detached from the map before going back to the pool, so a reused view
            // has no parent when addPoiMarker adds it again.
            mapView.removeView(poiMarker);
            poiMarkerPool.freeView(poiMarker);
        }
        // Cleared after the loop so iteration is never disturbed.
        poiMarkers.clear();
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text swaps the delete button for the search icon; non-empty text swaps them
            // back.
            if (TextUtils.isEmpty(s.toString())) {
                searchDeleteBtn.setVisibility(View.GONE);
                searchImage.setVisibility(View.VISIBLE);
            } else {
                searchDeleteBtn.setVisibility(View.VISIBLE);
                searchImage.setVisibility(View.GONE);
                // Every edit starts a new city search while the list is showing, with no loading
                // bar; the result still goes through onGetPoiResult.
                if (groupMapSearchList.getVisibility() == View.VISIBLE) {
                    String inputWord = searchEditText.getEditableText()
                            .toString();
                    if (!TextUtils.isEmpty(inputWord)) {
                        mMKSearch.poiSearchInCity(currentCity,
                                inputWord);
                    }
                }
            }
        }
    };
}
