/*
 * Serves as the abstract base for map screens. It builds a title bar, optional search, paging and
 * share panels, and a map view with a my-location overlay, all driven by boolean and resource
 * hooks that subclasses override. onCreate runs a fixed sequence: tools, activity registration, a
 * reflective scan for @Receiver methods, broadcast registration, external data, views, and finally
 * the subclass's setViewActions. onResume and onPause start and stop location updates on the
 * shared map manager and register and unregister resume-phase receivers. Annotated handlers are
 * kept in methodCache, keyed by action and phase, and are invoked reflectively when a matching
 * broadcast arrives.
 */
package com.taobao.fario.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKOfflineMap;
import com.baidu.mapapi.MKOfflineMapListener;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.connection.action.LocationRequester;
import com.taobao.fario.exception.OneMethodRegistTooManyActionException;
import com.taobao.fario.usertrace.DeviceInfo;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.ErrorHandlerUtils;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.view.CustomDialog;
import com.taobao.fario.view.map.EnhancedMapView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own location listener (onResume), offline-map listener (initMap) and zoom listener
 * (onResume), so all three callbacks arrive on this instance.
 */
abstract public class BaseMapActivity extends MapSlidingActivity implements LocationListener, MKOfflineMapListener,
        EnhancedMapView.OnZoomChangeListener {

    private static final String TAG = "BaseMapActivity";

    protected static final int TITLE_CENTER = 0;

    protected static final int TITLE_LEFT = 1;

    protected static final int TYPE_TEXT = 0;

    protected static final int TYPE_VIEW = 1;

    /**
     * Id assigned at runtime to whatever view fills the title slot; the pop button and loading bar
     * anchor to it with RIGHT_OF rules.
     */
    private static final int TITLE_LAYOUT_ID = 100;

    /**
     * Id of the generated pop button; setLoadingBar anchors the loading bar to it when the pop
     * button is enabled, and to TITLE_LAYOUT_ID otherwise.
     */
    private static final int POPBTN_ID = 101;

    /**
     * 地图的缩放等级
     * 
     * @return
     */
    protected abstract int getMapZoom();

    /**
     * 是否显示标题栏
     * 
     * @return
     */
    protected boolean isShowTitleLayout() {
        return true;
    }

    /**
     * 是否显示搜索布局
     * 
     * @return
     */
    protected abstract boolean isEnableSearchLayout();

    /**
     * 设置标题布局的类型
     * 
     * @return
     *         <li>{@link #TYPE_TEXT}
     *         <li>{@link #TYPE_VIEW}
     */
    protected int setTitleType() {
        return TYPE_TEXT;
    }

    /**
     * 这个方法在标题布局类型设置为 {@link #TYPE_TEXT} 时生效
     * 
     * @return 标题文字的资源id
     */
    protected int getTitleTextRes() {
        return R.string.group;
    }

    /**
     * 这个方法在标题布局类型设置为 {@link #TYPE_VIEW} 时生效
     * 
     * @return 标题布局中的View
     */
    protected View setTitleView() {
        return null;
    }

    protected boolean isEnableLeftBtn() {
        return false;
    }

    protected boolean isEnableRightBtn() {
        return false;
    }

    /**
     * 设置左上角的图标,不显示字符
     * 
     * @param res 图片资源id
     */
    protected final void setLeftBtnSrc(int res) {
        // setCompoundDrawables uses the drawable's current bounds, so they are set to its minimum
        // size first; text size 0 hides any label, leaving only the left icon.
        Drawable d = getResources().getDrawable(res);
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        leftBtn.setTextSize(0);
        leftBtn.setCompoundDrawables(d, null, null, null);
    }

    /**
     * 设置左上角的字符
     * 
     * @param res 字符id
     */
    protected final void setLeftBtnText(int res) {
        leftBtn.setText(res);
    }

    /**
     * 设置左上角的监听事件
     * 
     * @param listener
     */
    protected final void setLeftBtnListener(View.OnClickListener listener) {
        leftBtn.setOnClickListener(listener);
    }

    /**
     * 设置右上角的图标,不显示字符,图标显示在按钮上方
     * 
     * @param res 图片资源id
     */
    protected final void setRightBtnSrc(int res) {
        Drawable d = getResources().getDrawable(res);
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        rightBtn.setTextSize(0);
        // Same bounds setup as the left button, but the icon is placed in the top slot instead of
        // the left.
        rightBtn.setCompoundDrawables(null, d, null, null);
    }

    /**
     * 设置右上角的字符
     * 
     * @param res 字符id
     */
    protected final void setRightBtnText(int res) {
        rightBtn.setText(res);
    }

    /**
     * 设置右上角的监听事件
     * 
     * @param listener
     */
    protected final void setRightBtnListener(View.OnClickListener listener) {
        rightBtn.setOnClickListener(listener);
    }

    private static final int DEFAULT_LOADINGBAR_MARGIN = 1;

    /**
     * loading进度条距离左边控件的距离（dp）
     * 
     * @return
     */
    protected int getLoadingBarMarginLeft() {
        // Value in dp; setLoadingBar multiplies it by density and truncates to whole pixels.
        return DEFAULT_LOADINGBAR_MARGIN;
    }

    /**
     * loadingBar is created only when isShowTitleLayout() returns true, so this relies on the
     * title bar being shown; it also opens the modal loading dialog with the default querying
     * text.
     */
    protected final void showLoadingBar() {
        loadingBar.setVisibility(View.VISIBLE);
        showLoadingDialog();
    }

    /**
     * Same as showLoadingBar(), but the dialog shows the text of the given string resource.
     */
    protected final void showLoadingBar(int resId) {
        loadingBar.setVisibility(View.VISIBLE);
        showLoadingDialog(resId);
    }

    protected final void hideLoadingBar() {
        loadingBar.setVisibility(View.GONE);
        dismissLoadingDialog();
    }

    protected boolean isEnablePopBtn() {
        return true;
    }

    protected void setPopBtnSrc(int source) {
        if ( popBtn != null )
            popBtn.setImageResource(source);

        return;
    }

    /**
     * 标题的位置，默认在中间{@link #TITLE_CENTER}
     * 
     * @return
     */
    protected int getTitleGravity() {
        return TITLE_CENTER;
    }

    /**
     * 刷新按钮被按下
     * 
     * @param v
     */
    protected void onRefBtnClicked(View v) {
    }

    /**
     * 新增marker按钮被按下
     */
    protected void onAddMarkerBtnClicked() {
    }

    private static final int TITLE_MARGIN_LEFT = 20;

    /**
     * Width of the visible map in metres, measured along the top edge: pixel (0,0) and pixel
     * (screenWidth,0) are projected to geo points and their distance is returned. Float.MAX_VALUE
     * is returned when the map has no projection yet.
     */
    protected final float getScrDis() {

        float disInMetre = Float.MAX_VALUE;

        Projection projection = mapView.getProjection();

        if ( projection != null ) {

            int w = DeviceInfo.getInstance().getScreenWidth();

            GeoPoint point1 = projection.fromPixels(0, 0);
            GeoPoint point2 = projection.fromPixels(0 + w, 0);

            disInMetre = getDisBetween(point1, point2);
        }

        return disInMetre;
    }

    /**
     * 返回两点之间的距离
     * 
     * @param point1
     * @param point2
     * @return
     */
    protected final float getDisBetween(GeoPoint point1, GeoPoint point2) {
        float disInMetre;
        float[] dis = new float[3];
        // GeoPoint stores microdegrees as ints, so each value is divided by 1e6, e.g. 39915000
        // becomes 39.915 degrees. distanceBetween writes the distance in metres to dis[0]; the
        // array needs room for the bearings it may also write.
        Location.distanceBetween((float) (point1.getLatitudeE6() / 1e6), (float) (point1.getLongitudeE6() / 1e6),
                (float) (point2.getLatitudeE6() / 1e6), (float) (point2.getLongitudeE6() / 1e6), dis);
        disInMetre = dis[0];
        return disInMetre;
    }

    /*
     * mapview
     */
    protected EnhancedMapView mapView;

    /**
     * Taken from mapView in initMap; used for zoom, centring and the animate-to-my-location call.
     */
    protected MapController mapController;

    /** 地图图层 */
    protected List<Overlay> mapOverlays;

    protected RelativeLayout titleBarLayout;

    protected Button leftBtn, rightBtn;

    protected Button searchBtn, inviteShareBtn;

    private ViewStub shareStub;

    protected ImageButton myLocBtn;

    private ImageButton refreshBtn;

    private Dialog loadingDialog;

    private TextView loadingTextView;

    private String loadingText;

    protected ImageView searchImage, searchDeleteBtn;

    protected AutoCompleteTextView searchEditText;

    protected ViewGroup searchLayout;

    protected ImageButton backspacingBtn;

    protected ImageButton nextBtn;

    protected TextView currentDisplay;

    private String currentDisplayString;

    private String displayAllAlready;

    protected TextView title;

    protected AsyncImageLoader imageLoader;

    /**
     * 显示在地图上的当前位置
     */
    protected MyLocationOverlay myLocationOverlay;

    protected MKLocationManager locationManager;

    protected LocationRequester locationRequester;

    protected LayoutInflater inflater;

    private View titleLayout;

    protected ImageView popBtn;

    /**
     * Screen density set in initTools; dp constants are multiplied by it, so initTools must run
     * before initView builds the title bar.
     */
    protected float density;

    /**
     * Static, so one pending post-login intent is shared by every instance of every subclass;
     * onLoginComplete starts it and clears it.
     */
    private static Intent intent;

    private MKOfflineMap mOffline;

    private ProgressBar loadingBar;

    protected String currentCity;

    protected SharedPreferences preferences;

    protected Animation popupAnimation;

    private BroadcastReceiver onCreateReceiver;
    private BroadcastReceiver onResumeReceiver;

    private Map<RegisterInfo, Method> methodCache = new HashMap<RegisterInfo, Method>();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_map_layout);

        // initTools must come first because density and inflater are read later while building
        // views and the dialog.
        initTools();
        addActivityToList();
        // methodCache must be filled before registerOnCreateReceiver reads the on_create actions
        // from it.
        initReceivers();
        // 注册on create阶段的接收器
        registerOnCreateReceiver();
        // Runs before initView, so subclasses can read intent data before the title and layout
        // hooks are queried.
        bindExternalData();
        initView();
        // Called last, after every view and the map exist, so subclasses can attach listeners to
        // non-null widgets.
        setViewActions();
    }

    /**
     * 绑定外部数据，如intent、bundle等
     */
    protected void bindExternalData() {
    }

    /**
     * 在 {@link #setContentView(int)}, {@link #initTitleBar()}
     * ,{@link #initSearchLayout()},
     * {@link #initMap()}等方法调用之后调用。
     * 
     * 在此方法里，可设置btn、图片、mapview的显示设置以及监听事件
     */
    abstract protected void setViewActions();

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is normally non-null here because initMap creates it during onCreate.
        // locationManager is fetched on every resume and is later reused by onPause.
        if ( MyApp.mBMapMan != null ) {
            MyApp.mBMapMan.start();
            locationManager = MyApp.mBMapMan.getLocationManager();
            // The provider indices are passed as the library expects; onPause disables the same
            // two in reverse order.
            locationManager.requestLocationUpdates(BaseMapActivity.this);
            locationManager.enableProvider(1);
            locationManager.enableProvider(0);
            myLocationOverlay.enableMyLocation();
        }

        // 地图级别改变监听
        mapView.setOnZoomChangeListener(this);

        // 在on resume和on pause之间，可以注册接收器
        registerOnResumeReceiver();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume with the same null guard, so locationManager is only touched if
        // onResume assigned it. The manager is stopped after the updates and the overlay are
        // turned off.
        if ( MyApp.mBMapMan != null ) {
            locationManager.disableProvider(0);
            locationManager.disableProvider(1);
            myLocationOverlay.disableMyLocation();
            locationManager.removeUpdates(BaseMapActivity.this);
            mapView.removeOnZoomChangeListener();
            MyApp.mBMapMan.stop();
        }
        super.onPause();
        // A fresh receiver is built on each resume, so each one is unregistered here to pair with
        // that registration.
        if (onResumeReceiver != null) {
            this.unregisterReceiver(onResumeReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the list it joined in addActivityToList during onCreate.
        removeActivity();
        // Only set when on_create actions existed, so activities without such handlers skip the
        // unregister.
        if (onCreateReceiver != null) {
            this.unregisterReceiver(onCreateReceiver);
        }
    }

    protected final Activity getActivity() {
        return this;
    }

    /**
     * 是否在地图左下角显示分页布局
     */
    protected boolean isEnablePageLayout() {
        return true;
    }

    /**
     * 是否在地图左下角显示分享布局
     * 
     * @return
     */
    protected boolean isEnableShareLayout() {
        return false;
    }

    protected boolean isEnableMapCenter() {
        return true;
    }

    /**
     * 是否启用自带的缩放按钮
     */
    protected boolean isEnableZoomControls() {
        return false;
    }

    /**
     * 是否显示当前位置按钮
     */
    protected boolean isEnableMyLocBtn() {
        return true;
    }

    /**
     * 在地图转到用户当前位置动画执行完后会调用此方法，如果需要在地图动画后执行一些操作，那么继承此方法 Subclass
     * can use this method to do thing after map animation is finished, which
     * from map to my location
     */
    protected void onAnimateToMyLocFinished() {
    }

    /**
     * 初始化View及listener
     */
    protected void initView() {
        // 标题栏
        initTitleBar(isShowTitleLayout(), isEnableLeftBtn(), isEnableRightBtn(), setTitleType());

        // 搜索布局
        initSearchLayout(isEnableSearchLayout());

        // 地图
        initMap();

        // 当前位置按钮
        initMyLocBtn();

        // The refresh button is always made visible; what it does is left to onRefBtnClicked.
        initRefBtn();

        // When this hook returns false, backspacingBtn, nextBtn and currentDisplay stay null, and
        // the setCurrentDisplayText and setDisplayAllCount helpers cannot be used.
        boolean isEnablePageLayout = isEnablePageLayout();
        if (isEnablePageLayout) {

            initPageLayout();
        }
        boolean isEnableShareLayout = isEnableShareLayout();
        // Share mode inflates the stub and then hides the page menu, so the two panels never show
        // together.
        if (isEnableShareLayout) {
            initShareLayout();
            // 分享的时候地图上没有分页布局，将其隐藏
            hidePageLayout();
        }
    }

    private void hidePageLayout() {
        findViewById(R.id.group_map_menu_layout).setVisibility(View.GONE);
    }

    private void initShareLayout() {
        shareStub = (ViewStub) findViewById(R.id.share_location_stub);
        // A ViewStub can be inflated only once, so initShareLayout must run at most once per
        // activity.
        shareStub.inflate();
        inviteShareBtn = (Button) findViewById(R.id.share_location_add_btn);
    }

    /**
     * 分页布局也就是最左下角的一个带有上下箭头的布局
     */
    private void initPageLayout() {
        backspacingBtn = (ImageButton) findViewById(R.id.group_map_backspacing_btn);
        nextBtn = (ImageButton) findViewById(R.id.group_map_next_btn);
        currentDisplay = (TextView) findViewById(R.id.group_map_current_display);
        // A format string filled with start, end and total by setCurrentDisplayText.
        currentDisplayString = getString(R.string.current_total);
        displayAllAlready = getString(R.string.display_all_already);
    }

    /**
     * 设置分页控制的文本
     * 
     * @param start 显示范围的起始
     * @param end 显示范围的结束
     * @param total 总数
     */
    protected final void setCurrentDisplayText( Object start, Object end, Object total ) {
        // Fills the three values, in order, into the format read in initPageLayout; any Object is
        // accepted and rendered by String.format.
        currentDisplay.setText(String.format(currentDisplayString, start, end, total));
    }

    protected final void setCurrentDisplayText( CharSequence text ) {
        currentDisplay.setText(text);
    }

    /**
     * 显示所有信息分页状态
     */
    protected final void setDisplayAllCount( Object total ) {
        // Uses the display_all_already format with a single total argument.
        currentDisplay.setText(String.format(displayAllAlready, total));
    }

    /**
     * represents the refresh button
     */
    private void initRefBtn() {

        // Always made visible, whatever the subclass hooks return; clicks are forwarded to
        // onRefBtnClicked.
        refreshBtn = (ImageButton) findViewById(R.id.group_map_refresh_btn);
        refreshBtn.setVisibility(View.VISIBLE);

        refreshBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                onRefBtnClicked(v);
            }
        });
    }

    /**
     * 初始化地图
     */
    protected void initMap() {
        String key = "YOUR_BAIDU_MAP_KEY";
        // The manager is a static on MyApp, created and initialised only when absent, so later map
        // screens reuse it. It is handed to initMapActivity before the MapView is looked up.
        if ( MyApp.mBMapMan == null ) {
            MyApp.mBMapMan = new BMapManager(this);
            MyApp.mBMapMan.init(key, null);
        }
        super.initMapActivity(MyApp.mBMapMan);

        // 初始化离线地图功能
        mOffline = new MKOfflineMap();
        // The offline map is initialised before the scanning thread starts, because that thread
        // calls scan() on it.
        mOffline.init(MyApp.mBMapMan, BaseMapActivity.this);

        // 扫描本地离线包
        OfflineMapRunnable runnable = new OfflineMapRunnable();
        // Scanning runs on a plain background thread so onCreate is not blocked; any result is
        // posted back to the UI thread.
        new Thread(runnable).start();

        mapView = (EnhancedMapView) findViewById(R.id.group_map_view);
        mapView.init();
        mapView.setBuiltInZoomControls(isEnableZoomControls());
        // Overlays stay drawn during zoom animations instead of disappearing until the zoom
        // settles.
        mapView.setDrawOverlayWhenZooming(true);
        // 开启双击放大功能
        mapView.setDoubleClickZooming(true);

        // The live overlay list of the view; adding to it puts layers on the map.
        mapOverlays = mapView.getOverlays();
        mapController = mapView.getController();

        // getMapZoom is abstract, so every subclass decides the starting zoom.
        mapController.setZoom(getMapZoom()); // 设置地图zoom级别

        // 当前位置图层
        myLocationOverlay = new MyLocationOverlay(this, mapView);
        // The overlay starts tracking only when onResume calls enableMyLocation.
        mapOverlays.add(myLocationOverlay);

        // Runs after mapController exists, since it may call setCenter.
        initMapCenter();
    }

    /**
     * 初始化显示当前所在位置的按钮
     */
    private void initMyLocBtn() {

        myLocBtn = (ImageButton) findViewById(R.id.group_map_mylocation_btn);

        boolean isEnableMyLocBtn = isEnableMyLocBtn();
        if (isEnableMyLocBtn) {

            myLocBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    // The overlay returns its last fix, which is null until a location has
                    // arrived.
                    GeoPoint geoPoint = myLocationOverlay.getMyLocation();
                    /*
                     * 如果myLocationOverlay有位置，那么地图移动到该位置
                     * 如果没有位置，那么提示"正在定位当前位置"
                     */
                    if ( geoPoint != null ) {

                        // The Runnable runs after the pan animation ends, which is where
                        // subclasses get the onAnimateToMyLocFinished hook.
                        mapController.animateTo(geoPoint, new Runnable() {

                            @Override
                            public void run() {
                                onAnimateToMyLocFinished();
                            }
                        });
                    } else {
                        displayToast(R.string.getting_location);
                    }
                }
            });
        } else {
            // The button is hidden but still assigned, so myLocBtn is never null after initView.
            myLocBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 从上次保存的位置读取当前城市，并设置地图中心
     */
    protected void initMapCenter() {

        // Reads the "lastLocation" preferences; currentCity becomes "" when no city was saved.
        preferences = getSharedPreferences("lastLocation", Context.MODE_PRIVATE);

        // 设置常用城市为当前城市
        currentCity = preferences.getString("city", "");

        String latiStr = preferences.getString("latitude", "");
        String longStr = preferences.getString("longitude", "");

        // The map is centred only when both coordinates were saved. They are stored as
        // decimal-degree strings, e.g. "30.25" times 1e6 gives 30250000 microdegrees. A
        // non-numeric string would make parseDouble throw.
        if ( !TextUtils.isEmpty(latiStr) && !TextUtils.isEmpty(longStr) ) {

            mapController.setCenter(new GeoPoint((int) (Double.parseDouble(latiStr) * 1e6),
                    (int) (Double.parseDouble(longStr) * 1e6)));
        }
    }

    private void initSearchLayout( boolean isEnable ) {
        searchLayout = (ViewGroup) findViewById(R.id.group_map_search_layout);
        // When search is disabled, the layout is hidden and searchEditText, searchBtn and the
        // image fields stay null.
        if ( !isEnable )
            searchLayout.setVisibility(View.GONE);
        else {
            searchLayout.setBackgroundColor(getResources().getColor(R.color.select_place_bg_color));

            View entity = searchLayout.findViewById(R.id.search_layout_entity);
            entity.setBackgroundResource(R.drawable.map_search_layout_border);

            searchEditText = (AutoCompleteTextView) searchLayout.findViewById(R.id.search_edittext);

            searchDeleteBtn = (ImageView) searchLayout.findViewById(R.id.search_edit_delete);
            searchImage = (ImageView) searchLayout.findViewById(R.id.search_image);

            searchBtn = (Button) searchLayout.findViewById(R.id.search_btn);
        }
    }

    /**
     * 初始化标题文字、按钮以及布局
     */
    private void initTitleBar( boolean isShowTitleBar, boolean isEnableLB, boolean isEnableRB, int titleType ) {

        titleBarLayout = (RelativeLayout) findViewById(R.id.gorup_map_title_layout);

        // With the title bar hidden, none of the title views, popBtn or loadingBar are created.
        if ( !isShowTitleBar )
            titleBarLayout.setVisibility(View.GONE);
        else {

            // 设置左右按钮
            initLeftBtn(isEnableLB);
            // The buttons are always looked up, so leftBtn and rightBtn are non-null even when
            // hidden.
            initRightBtn(isEnableRB);

            // 设置标题的位置
            setTitleGravity();

            setTitleLayout(titleType);

            // The pop button is created before the loading bar, which may anchor to its id.
            setTitlePopBtn(isEnablePopBtn());

            // It takes the pop-button flag because the loading bar sits to the right of the pop
            // button when that exists, and to the right of the title otherwise.
            setLoadingBar(isEnablePopBtn());
        }
    }

    /**
     * 初始化加载控件
     */
    private void setLoadingBar( boolean isEnable ) {
        loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        RelativeLayout.LayoutParams loadingBarLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With the pop button enabled the anchor is 101 (POPBTN_ID); without it, 100
        // (TITLE_LAYOUT_ID).
        int id = isEnable ? POPBTN_ID : TITLE_LAYOUT_ID;
        loadingBarLP.addRule(RelativeLayout.RIGHT_OF, id);

        loadingBarLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // 1 dp at density 1.5 gives 1.5, which the int cast truncates to 1 px.
        loadingBarLP.leftMargin = (int) (getLoadingBarMarginLeft() * density);
        // Starts hidden; showLoadingBar and hideLoadingBar toggle it.
        loadingBar.setVisibility(View.GONE);
        titleBarLayout.addView(loadingBar, loadingBarLP);
    }

    /**
     * 初始化title中popbtn
     */
    private void setTitlePopBtn( boolean isEnable ) {

        if ( isEnable ) {
            popBtn = new ImageButton(this);

            // 10 dp at density 1.5 becomes 15 px on every side.
            int padding = (int) (POPBTN_PADDING * density);
            popBtn.setPadding(padding, padding, padding, padding);

            popBtn.setId(POPBTN_ID);
            popBtn.setImageResource(R.drawable.group_list_filter_button);
            // A transparent background leaves only the filter icon visible.
            popBtn.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            RelativeLayout.LayoutParams popBtnLP = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            popBtnLP.addRule(RelativeLayout.RIGHT_OF, TITLE_LAYOUT_ID);
            popBtnLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            // Sits 5 dp to the right of the title view.
            popBtnLP.leftMargin = (int) (5 * density);
            titleBarLayout.addView(popBtn, popBtnLP);
        }
    }

    /**
     * 初始化标题中的文本或者布局
     * 
     * @param type
     *            <li>{@link #TYPE_TEXT}
     *            <li>{@link #TYPE_VIEW}
     */
    private void setTitleLayout( int type ) {
        // For TYPE_VIEW, setTitleView must return a view, because setId is called on the result.
        switch (type) {
            case TYPE_TEXT:
                initTextView();

                title.setText(getTitleTextRes());
                titleLayout = title;

                break;
            case TYPE_VIEW:
                titleLayout = setTitleView();
                break;
            default:
                break;
        }

        titleLayout.setId(TITLE_LAYOUT_ID);
        // lp comes from setTitleGravity, which initTitleBar calls first; without it lp would be
        // null.
        titleBarLayout.addView(titleLayout, lp);
    }

    /**
     * 初始化标题
     */
    private void initTextView() {
        // Text size 20 is in scaled pixels, and the shadow is offset 2 px downward.
        title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setShadowLayer(2, 0, 2, Color.BLACK);
        title.setTextSize(TITLE_TEXT_SIZE);
        title.setGravity(Gravity.CENTER);
    }

    /**
     * Shared between setTitleGravity, which builds it, and setTitleLayout, which attaches the
     * title with it.
     */
    private RelativeLayout.LayoutParams lp;

    private static final float TITLE_TEXT_SIZE = 20f;
    
    private static final int POPBTN_PADDING = 10;
    
    private static final int POPBTN_MARGIN = 15;

    /**
     * 设置title的layoutparam，居中还是靠左放
     */
    private void setTitleGravity() {
        // Full height lets the title fill the bar vertically, while its width wraps the content.
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.FILL_PARENT);

        switch (getTitleGravity()) {
            case TITLE_CENTER:
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                break;
            case TITLE_LEFT:
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.group_map_left_line);
                // This margin is in raw pixels and is not multiplied by density, unlike the other
                // title spacings.
                lp.leftMargin = TITLE_MARGIN_LEFT;
                break;
            default:
                break;
        }
    }

    private void initRightBtn( boolean isEnable ) {
        rightBtn = (Button) findViewById(R.id.map_right_btn);
        // The divider line is hidden together with the button, so no stray separator remains.
        if ( !isEnable ) {
            rightBtn.setVisibility(View.GONE);

            View view = findViewById(R.id.group_map_right_line);
            view.setVisibility(View.GONE);
        }
    }

    private void initLeftBtn( boolean isEnable ) {
        leftBtn = (Button) findViewById(R.id.map_left_btn);
        if ( !isEnable ) {
            leftBtn.setVisibility(View.GONE);

            View view = findViewById(R.id.group_map_left_line);
            view.setVisibility(View.GONE);
        }
    }

    protected void initTools() {
        // Creates helpers used by subclasses and by the loading dialog; it runs before any view is
        // built.
        locationRequester = new LocationRequester(this);
        imageLoader = new AsyncImageLoader();
        inflater = getLayoutInflater();
        // Read once here and used for every dp-to-pixel conversion in the title bar.
        density = DeviceInfo.getInstance().getDeviceDensity();

        // Loaded once and kept for subclasses to start on popups.
        popupAnimation = AnimationUtils.loadAnimation(this, R.anim.map_overlay_anim_show);
    }

    @Override
    public void onZoomChange( MapView view, int newZoom, int oldZoom ) {
        // Only reaching the maximum zoom triggers a toast. It is posted with runOnUiThread so it
        // shows on the UI thread whatever thread delivered the callback.
        if ( newZoom == mapView.getMaxZoomLevel() ) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    displayToast(R.string.max_zoom_level_already);
                }
            });
        }
    }

    @Override
    public void onGetOfflineMapState( int type, int state ) {
        // Only the two state types below are logged; every other type is ignored.
        switch (type) {
            case 4: {

                Log.d(TAG, "new offlinemap ver");
            }
                break;
            case 6: {

                Log.d(TAG, String.format("add offlinemap num:%d", state));
            }
                break;
            default:
                break;
        }
    }

    /**
     * 扫描本地离线包
     */
    private class OfflineMapRunnable implements Runnable {

        @Override
        public void run() {
            // scan() runs on the worker thread and returns how many local packages were found.
            final int num = mOffline.scan();
            // A count of zero shows nothing; otherwise the count is formatted into the
            // import_offline_map message on the UI thread.
            if ( num != 0 ) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // 提示用户有离线包
                        displayToast(String.format(getString(R.string.import_offline_map), num));
                    }
                });
            }
        }
    }

    /**
     * 出错时进行数据层处理，简单的将Toast出send或者receive等信息
     * 
     * @param throwable
     *            捕捉到的从send或者receive中发生的异常
     */
    protected void handle( Throwable throwable ) {
        // Delegates all error reporting to ErrorHandlerUtils so subclasses share one policy.
        ErrorHandlerUtils.handle(throwable);
    }

    /**
     * 显示字符串的Toast信息
     * 
     * @param message
     */
    protected void displayToast( String message ) {
        // The application context is used for the toast; the message is shown briefly.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示文字资源id的TOAST
     * 
     * @param id
     */
    protected void displayToast( int id ) {
        Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        // The dialog is built once and cached in loadingDialog. Later showDialog calls reuse the
        // managed dialog, so text changes must go through loadingTextView rather than this method.
        Dialog dialog = null;
        switch (id) {
            case LOADING_DIALOG:
                if ( loadingDialog == null ) {
                    View v = inflater.inflate(R.layout.fario_progress_dialog, null);
                    loadingTextView = (TextView) v.findViewById(R.id.loading_text);
                    // loadingText was set by showLoadingDialog before showDialog, so the first
                    // build already shows the requested text.
                    loadingTextView.setText(loadingText);

                    CustomDialog.Builder builder = new CustomDialog.Builder(this);
                    builder.setInProgressMode(true);
                    builder.setContentView(v);
                    loadingDialog = builder.create();
                }
                loadingDialog.show();
                dialog = loadingDialog;
                break;
            default:
                // Other ids fall through to the default handling.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * 加载对话框
     */
    protected static final int LOADING_DIALOG = 0;

    /**
     * 显示loading对话框
     */
    protected void showLoadingDialog() {
        // When the dialog already exists, its text view is updated directly, since onCreateDialog
        // will not run again for this id.
        loadingText = getString(R.string.querying);
        if ( loadingTextView != null )
            loadingTextView.setText(loadingText);
        showDialog(LOADING_DIALOG);
    }

    protected void showLoadingDialog(int resId) {
        loadingText = getString(resId);
        if ( loadingTextView != null )
            loadingTextView.setText(loadingText);
        showDialog(LOADING_DIALOG);
    }

    /**
     * 取消loading状态对话框
     */
    protected void dismissLoadingDialog() {
        // Safe to call when no dialog was ever created or it is already hidden.
        if ( loadingDialog != null && loadingDialog.isShowing() )
            loadingDialog.dismiss();
    }

    protected void updateLoadingDialogText(String text) {
        // Before the first showLoadingDialog nothing has been built, so the call changes nothing;
        // afterwards loadingTextView is set together with loadingDialog.
        if  ( loadingDialog != null ) {
            loadingTextView.setText(text);
        }
    }
    
    protected void updateLoadingDialogText(int resid) {
        // Resolves the resource and reuses the String overload.
        updateLoadingDialogText(getString(resid));
    }

    /**
     * 注册on create这个阶段执行相关的代码块
     */
    private void registerOnCreateReceiver() {
        List<String> actions = getOnCreateActions();
        // getOnCreateActions returns an empty list, never null, so an activity with no on_create
        // handlers registers no receiver.
        if (actions != null && actions.size() > 0) {
            onCreateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    
                    if (action != null) {
                        Method method = getMethod(action, PHASE_ON_CREATE);
                        if (method != null) {
                            try {
                                // Handlers are called with (Context, Intent), so annotated methods
                                // need exactly those parameters. getThis() supplies the activity,
                                // because `this` here is the anonymous receiver.
                                method.invoke(getThis(), context, intent);
                            } catch (Exception e) {
                                // Any failure, including an exception thrown inside the handler,
                                // is rethrown wrapped in RuntimeException on the receiver's
                                // thread.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            };
            // Uses the private overload below, which turns the action list into one IntentFilter.
            this.registerReceiver(onCreateReceiver, actions);
        }
    }

    private List<String> getOnCreateActions() {
        // Collects the actions whose phase is on_create; the order follows HashMap iteration and
        // has no meaning.
        Set<RegisterInfo> keySet = methodCache.keySet();
        List<String> results = new ArrayList<String>();
        for (RegisterInfo ri : keySet) {
            if (PHASE_ON_CREATE.equals(ri.phase)) {
                results.add(ri.action);
            }
        }
        return results;
    }
    
    /**
     * 注册on resume阶段运行的代码
     */
    private void registerOnResumeReceiver() {
        List<String> actions = getOnResumeActions();
        
        if (actions != null && actions.size() > 0) {
            // A new receiver is made on each onResume and unregistered in onPause, so only one is
            // registered at a time.
            onResumeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    
                    if (action != null) {
                        // Looks up the on_resume entry only, so an action annotated solely for
                        // on_create is not dispatched here.
                        Method method = getMethod(action, PHASE_ON_RESUME);
                        
                        if (method != null) {
                            try {
                                method.invoke(getThis(), context, intent);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            };
            
            this.registerReceiver(onResumeReceiver, actions);
        }
    }
    
    private List<String> getOnResumeActions() {
        Set<RegisterInfo> keySet = methodCache.keySet();
        List<String> results = new ArrayList<String>();
        for (RegisterInfo ri : keySet) {
            if (PHASE_ON_RESUME.equals(ri.phase)) {
                results.add(ri.action);
            }
        }
        return results;
    }
    
    private void registerReceiver(BroadcastReceiver receiver, List<String> actions) {
        if (actions != null) {
            IntentFilter intentFilter = new IntentFilter();
            for (String action : actions) {
                intentFilter.addAction(action);
            }
            // On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so
            // broadcasts from other apps are not delivered to it; older levels use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.registerReceiver(receiver, intentFilter);
            }
        }
    }

    private void initReceivers() {
        // getDeclaredMethods on the runtime class sees only methods declared directly on the
        // concrete subclass, not ones inherited from intermediate classes.
        Method[] methods = this.getClass().getDeclaredMethods();
        
        for (Method method: methods) {
            boolean isReceiver = method.isAnnotationPresent(Receiver.class);
            
            if (isReceiver) {
                Receiver annotation = method.getAnnotation(Receiver.class);
                String[] actions = annotation.actions();
                
                // A method may list at most two actions; three or more throws during onCreate.
                if (actions.length > 2) {
                    throw new OneMethodRegistTooManyActionException(getString(R.string.not_allow_to_handle_more_than_tow_action_tips));
                }
                
                String phase = annotation.phase();
                
                for (int i = 0; i < actions.length; i++) {
                    // One entry per action. A second method annotated with the same action and
                    // phase replaces the earlier method, because keys compare only action and
                    // phase.
                    methodCache.put(new RegisterInfo(actions[i], phase, method.getName()), method);
                }
            }
        }
    
    }
    
    private Method getMethod(String action, String phase) {
        // The key is built with a null methodName, which equals() and hashCode() ignore, so it
        // matches the stored entry.
        return methodCache.get(new RegisterInfo(action, phase, null));
    }


    /**
     * Gives anonymous inner classes a reference to the activity for Method.invoke.
     */
    private BaseMapActivity getThis() {
        return this;
    }
    
    
    /**
     * Map key for methodCache. methodName is kept only for toString and takes no part in equality.
     */
    private static class RegisterInfo {
        String action;
        String phase;
        String methodName;
        
        public String toString() {
            return "action: " + action + ";phase: " + phase + "; method name: " + methodName;
        }
        
        public RegisterInfo(String action, String phase, String methodName) {
            this.action = action;
            this.phase = phase;
            this.methodName = methodName;
        }

        @Override
        public int hashCode() {
            // The usual 31-multiplier hash over action and phase only, matching equals so the
            // null-methodName lookup key lands in the same bucket.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((action == null) ? 0 : action.hashCode());
            result = prime * result + ((phase == null) ? 0 : phase.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Nulls are handled field by field, so two keys with null actions compare equal when
            // their phases match.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RegisterInfo other = (RegisterInfo) obj;
            if (action == null) {
                if (other.action != null)
                    return false;
            } else if (!action.equals(other.action))
                return false;
            if (phase == null) {
                if (other.phase != null)
                    return false;
            } else if (!phase.equals(other.phase))
                return false;
            return true;
        }
    }

    private static final String PHASE_ON_CREATE = "on_create";
    private static final String PHASE_ON_RESUME = "on_resume";

    public UserInfo getCurrentUser() {
        UserInfo currentUser = null;
        // A cached user is returned at once. Otherwise the stored telephone and password are
        // posted synchronously on the calling thread to the user_encrypt_login address, and a
        // parsed user is cached for later calls. null is returned when credentials are missing,
        // the request fails or parsing yields nothing.
        if ((currentUser = UserInfo.getCurrentUser()) == null) {
            SharedPreferences preferences = this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            String telephone = preferences.getString("telephone", "");
            String password = preferences.getString("password", "");

            if (!TextUtils.isEmpty(telephone) && !TextUtils.isEmpty(password)) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("username", telephone);
                params.put("password", password);
                String httpPost = ClientRequest.httpPost(getString(R.string.user_encrypt_login), params);
                ParseJson parseJson = new ParseJson(httpPost);
                
                if (parseJson.isRequestSucceed()) {
                    currentUser = parseJson.readValue(UserInfo.class);
                    if (currentUser != null) {
                        UserInfo.setCurrentUser(currentUser);
                    }
                }
            }
        }
        return currentUser;
    }

    @Override
    public int getUserId() {
        // isLogin and the id read each call getCurrentUser, which may trigger the login request
        // when no user is cached. -1 is returned when no user is found.
        return isLogin() ? this.getCurrentUser().getId() : -1;
    }
    
    public boolean isLogin() {
        return this.getCurrentUser() == null ? false : true;
    }

    public void setIntentIfLoginSucceed(Intent intent) {
        // Writes the static field, so the intent applies to whichever subclass instance next
        // receives a successful login result.
        BaseMapActivity.intent = intent;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode 8888 is routed to onLoginComplete; every result is still passed to the
        // superclass first.
        switch (requestCode) {
            case 8888:
                onLoginComplete(resultCode, data);
                break;
        }
    }

    private void onLoginComplete(int resultCode, Intent data) {
        // The pending intent is started only on RESULT_OK and is cleared afterwards, so it runs
        // once; on cancel it stays stored for a later login.
        if (resultCode == Activity.RESULT_OK) { // 登陆成功
            if (intent != null) {
                startActivity(intent);
                this.setIntentIfLoginSucceed(null);
            }
        }
    }
    
    private void addActivityToList() {
        // Joins the activity list that BaseActivity keeps; removeActivity undoes this in
        // onDestroy.
        BaseActivity.addActivityToList(this);
    }
    
    private void removeActivity() {
        BaseActivity.removeActivity(this);
    }
    
}
