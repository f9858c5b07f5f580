/*
 * Shows a shop's location on a map, with a tappable marker bubble, the user's own position and, on
 * request, driving or transit routes from the user to the shop. init builds the map view and reads
 * the shop's coordinates, title and address from the intent extras. It then places the marker and
 * the hidden bubble, and waits for the first location fix to centre the view between user and
 * shop. Each route button starts a fresh search; MySearchListener receives the result, hides the
 * progress bar and draws the first plan as an overlay. The map manager is started, stopped and
 * destroyed along with the activity lifecycle.
 */
package com.taobao.fario.activity.shop;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.taobao.fario.MyApp;
import com.taobao.fario.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShopLocationlActivity extends MapActivity {

	private static final String TAG = "ShopLocationlActivity";
	private BMapManager mBMapMan;
	private MapView mapView;
	protected ProgressBar initBar;
	private MapController mapController;

	// 所有图层
	private List<Overlay> mapOverlays;

	private MyLocationOverlay myLocationOverlay;// 定位图层

	/**
	 * Shop latitude in microdegrees, that is, the intent extra multiplied by 10 (see init);
	 * longitude below uses the same scale.
	 */
	private int latitude;// 纬度
	private int longitude;// 　经度

	private GeoPoint shopPoint;// 店铺位置
	/**
	 * Cached midpoint from getCenterPt; once set, later calls return it unchanged whatever points
	 * they pass.
	 */
	private GeoPoint center=null;//最佳位置
	
	private MyOverlay myOverlay; // 覆盖物

	/**
	 * Inflated once by setPopView, moved to a marker by MyOverlay.onTap, and hidden again when
	 * clicked.
	 */
	private View popView; // 点击地图标注显示的气泡
	private Drawable marker;

	private ImageButton backButton,byCarButton,byBusButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_location_layout);
		init();

	}

	/**
	 * Order matters here. initMapView runs first because addOverlay and setPopView use mapView and
	 * mapOverlays. shopPoint must also be set before addOverlay builds the marker item from it.
	 */
	private void init() {
		
		backButton=(ImageButton)findViewById(R.id.shop_loaction_back);
		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				ShopLocationlActivity.this.finish();
			}
			
		});
		
		initBar = (ProgressBar) findViewById(R.id.shop_locat_progressbar);
		initMapView();

		Bundle bundle = getIntent().getExtras();
		// The extras are scaled by 10 into the microdegree units GeoPoint works in; e.g. an extra
		// of 3023456 becomes 30234560, which is 30.23456 degrees.
		latitude = 10 * bundle.getInt("latitude");
		longitude = bundle.getInt("longitude") * 10;

		//设置店铺位置
		shopPoint = new GeoPoint(latitude, longitude);
		addOverlay();
		
		setPopView();
		
		// The startup bar is hidden once the marker and bubble are in place; the route buttons
		// show it again while a search runs.
		initBar.setVisibility(View.GONE);

		myLocationOverlay = new MyLocationOverlay(this, mapView);
		// The runnable runs when the first position fix arrives. Only then is the user's location
		// added to the map and the view moved to the midpoint from getCenterPt.
		myLocationOverlay.runOnFirstFix(new Runnable() {

			public void run() {
				mapOverlays.add(myLocationOverlay);
				mapController.animateTo(getCenterPt(myLocationOverlay.getMyLocation(), shopPoint));
			}
		});
		
		byCarButton=(ImageButton)findViewById(R.id.shop_loaction_car);
		byCarButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// Stays visible until onGetDrivingRouteResult hides it.
				initBar.setVisibility(View.VISIBLE);
				MKPlanNode startNode = new MKPlanNode();  
				// The start is the user's current position from the location overlay; the end is
				// the shop marker's point.
				startNode.pt=myLocationOverlay.getMyLocation();//起点坐标  
				MKPlanNode end = new MKPlanNode();//终点坐标  
				end.pt=shopPoint;

				// Each click makes a new MKSearch bound to the activity's map manager, with a
				// listener that reports back to this activity.
				MKSearch mMKSearch=new MKSearch();
				mMKSearch.init(mBMapMan, new MySearchListener());
				mMKSearch.setDrivingPolicy(0);
				mMKSearch.drivingSearch(null, startNode, null, end);
			}
			
		});
		
		byBusButton = (ImageButton) findViewById(R.id.shop_loaction_bus);
		byBusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initBar.setVisibility(View.VISIBLE);
				MKPlanNode startNode = new MKPlanNode();
				startNode.pt = myLocationOverlay.getMyLocation();// 起点坐标
				MKPlanNode end = new MKPlanNode();// 终点坐标
				end.pt = shopPoint;

				MKSearch mMKSearch = new MKSearch();
				mMKSearch.init(mBMapMan, new MySearchListener());
				mMKSearch.setTransitPolicy(4);
				// Transit search needs a city name, taken from the app-wide location info; without
				// one, no search is started.
				String city=MyApp.locationInfo.getCityName();
				if(city!=null)
				{
					mMKSearch.transitSearch(city, startNode, end);
				}
			}

		});
		
		
	}
	
	// 地图查询监听
	class MySearchListener implements MKSearchListener {

		/**
		 * Only the driving and transit callbacks act; the other search kinds are never requested
		 * by this activity.
		 */
		public void onGetAddrResult(MKAddrInfo result, int iError) {
		}

		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
			initBar.setVisibility(View.GONE);
			// A non-zero error code or a null result counts as no route: the user gets a toast and
			// nothing is drawn.
			if (error != 0 || res == null) {
				Toast.makeText(ShopLocationlActivity.this, "抱歉，未找到结果", Toast.LENGTH_LONG)
						.show();
				return;
			}

			RouteOverlay routeOverlay = new RouteOverlay(ShopLocationlActivity.this, mapView);
			// 此处仅展示第一个方案
			routeOverlay.setData(res.getPlan(0).getRoute(0));
			// The route joins the same overlay list as the marker, then the map zooms in one
			// level.
			mapView.getOverlays().add(routeOverlay);
			mapController.zoomIn();
		}

		public void onGetPoiDetailSearchResult(int type, int iError) {
		}

		public void onGetPoiResult(MKPoiResult res, int type, int error) {
		}

		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
			// 此回调为公交换乘搜索回调
			initBar.setVisibility(View.GONE);
			if (error != 0 || res == null) {
				Toast.makeText(ShopLocationlActivity.this, "抱歉，未找到结果", Toast.LENGTH_LONG)
						.show();
				return;
			}
			TransitOverlay routeOverlay = new TransitOverlay(ShopLocationlActivity.this, mapView);
			// 此处仅展示第一个方案
			routeOverlay.setData(res.getPlan(0));
			mapView.getOverlays().add(routeOverlay);
			// invalidate makes the map redraw with the new transit overlay before zooming in one
			// level.
			mapView.invalidate();
			mapController.zoomIn();
		}

		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int error) {
		}

		@Override
		public void onGetRGCShareUrlResult(String url, int error) {
		}
	}
	
	
	
	
	// 初始化MapView
	private void initMapView() {
		// The manager is created, initialised and passed to initMapActivity before the MapView is
		// fetched. The same instance is later used by the route searches and the lifecycle
		// methods.
		mBMapMan = new BMapManager(getApplication());
		mBMapMan.init("YOUR_BAIDU_MAP_KEY", null);
		super.initMapActivity(mBMapMan);

		// The MapView sits inside the location_view container, so it is looked up through that
		// view.
		mapView = (MapView) findViewById(R.id.location_view).findViewById(
				R.id.mapview);
		mapView.setBuiltInZoomControls(true);// 设置启用内置的缩放控件
		mapController = mapView.getController();
		// A reference to the map's own overlay list, so anything added through mapOverlays is
		// drawn on the map.
		mapOverlays = mapView.getOverlays();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected boolean isLocationDisplayed() {
		// Reports whether my-location tracking is on; onResume turns it on and onPause turns it
		// off.
		return myLocationOverlay.isMyLocationEnabled();
	}

	@Override
	protected void onResume() {
		// The null check matches onDestroy, which destroys the manager and clears this field.
		if (mBMapMan != null) {
			mBMapMan.start();
		}
		super.onResume();
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();// 设置指南针
	}

	@Override
	protected void onPause() {
		if (mBMapMan != null) {
			mBMapMan.stop();
		}
		super.onPause();
		myLocationOverlay.disableCompass(); // 关闭指南针更新
		myLocationOverlay.disableMyLocation();
	}

	@Override
	protected void onDestroy() {
		// Clearing the field after destroy makes the null checks in onResume and onPause skip the
		// manager.
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
		super.onDestroy();
	}

	/**
	 * Marker overlay for the shop. Items live in mOverlays, and the base class reads them through
	 * size and createItem.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private ShopLocationlActivity context;
		private TextView bubbleText;
		private TextView bubbleTitle;

		public MyOverlay(Drawable marker) {
			// boundCenterBottom anchors the marker image so that its bottom centre sits on the
			// item's geographic point.
			super(boundCenterBottom(marker));
			context = ShopLocationlActivity.this;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate must follow each add so the base class reads size and createItem again and
			// draws the new item.
			this.populate();
		}

		/**
		 * 在点击的标注处显示气泡
		 */
		@Override
		protected boolean onTap(int i) {
			Log.i(TAG, "onTap(" + i + ")");
			// The bubble's MapView.LayoutParams carry a geographic point. Setting it to the tapped
			// item's point and calling updateViewLayout moves the bubble there.
			MapView.LayoutParams geoLP = (MapView.LayoutParams) popView.getLayoutParams();
			geoLP.point = mOverlays.get(i).getPoint();
			mapView.updateViewLayout(popView, geoLP);
			popView.setVisibility(View.VISIBLE);
			bubbleTitle = ((TextView) popView.findViewById(R.id.map_bubbleTitle));
			bubbleText = ((TextView) popView.findViewById(R.id.map_bubbleText));

			// Shows the item's title and snippet, which addOverlay took from the intent's title
			// and address extras.
			bubbleTitle.setText(mOverlays.get(i).getTitle());
			bubbleText.setText(mOverlays.get(i).getSnippet());

			popView.setVisibility(View.VISIBLE);
			// Clicking the bubble hides it until the next marker tap.
			popView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					context.popView.setVisibility(View.GONE);
				}

			});
			// Returning true marks the tap as handled by this overlay.
			return true;
		}

	}

	/**
	 * 添加店铺覆盖物
	 * */
	private void addOverlay() {
		// Reads the title and address extras for the marker item; shopPoint must already be set.
		Bundle bundle = getIntent().getExtras();
		marker = getResources().getDrawable(R.drawable.map_des_src);
		myOverlay = new MyOverlay(marker);
		// 用经纬度(GeoPoint)、标题(String)、内容(String)构造OverlayItem对象
		OverlayItem overlayitem = new OverlayItem(shopPoint,bundle.getString("title"), bundle.getString("address"));
		// 把overlayItem添加至自定义的ItemizedOverlay对象myOverlay中
		myOverlay.addOverlay(overlayitem);
		// The marker is drawn only once its overlay is in the map's overlay list.
		mapOverlays.add(myOverlay);
	}

	/**
	 * 设置气泡
	 */
	private void setPopView() {
		// The bubble is inflated and added to the map only on the first call; later calls leave it
		// as it is.
		if (popView == null) {
			popView = super.getLayoutInflater().inflate(R.layout.pop_layout,
					null);
			// 气泡显示的位置
			// addView向MapView添加一个子View，即气泡图标显示
			mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null,
					81));
			// Hidden until a marker tap positions and shows it.
			popView.setVisibility(View.GONE);
		}
	}


	/**
	 * 设置最合适点：两个位置的中心点
	 */
	private GeoPoint getCenterPt(GeoPoint myPoint, GeoPoint shopPoint) {
		// Computes the centre of the two points' bounding box on the first call only, then returns
		// the cached value. Example: shop (30000000, 120000000) and user (30200000, 120400000)
		// give north 30200000, south 30000000, east 120400000 and west 120000000, so the centre is
		// (30100000, 120200000).
		if(center==null)
		{
			// Start values sit at the ends of the microdegree ranges (90 and 180 degrees) so the
			// points narrow them.
			int maxNX = -90000000; //北纬  
			int maxSX = 90000000;  //南纬  
			int maxEX = -180000000; //东经  
			int maxWX = 180000000; //西经  
			
			ArrayList<GeoPoint> arrayPoints=new ArrayList<GeoPoint>();
			arrayPoints.add(shopPoint);arrayPoints.add(myPoint);
			Iterator<GeoPoint> iterator=arrayPoints.iterator();
			while(iterator.hasNext())
			{
				GeoPoint pt=iterator.next();
				if(pt.getLatitudeE6()>maxNX)
				{
					maxNX=pt.getLatitudeE6();
				}
				if(pt.getLatitudeE6()<maxSX)
				{
					maxSX=pt.getLatitudeE6();
				}
				if(pt.getLongitudeE6()>maxEX)
				{
					maxEX=pt.getLongitudeE6();
				}
				if(pt.getLongitudeE6()<maxWX)
				{
					maxWX=pt.getLongitudeE6();
				}
				// Recomputed after each point, so the value after the last point is the one kept.
				// The sums fit in an int because each coordinate is at most 180000000 in
				// magnitude.
				center=new GeoPoint((maxNX+maxSX)/2, (maxWX+maxEX)/2);
			}
		}
		return center;
	}

}
