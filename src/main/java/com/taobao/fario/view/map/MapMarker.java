/*
 * Pooled map marker for a group of activities at one spot. initializeData shows the first
 * activity's head image, adds a count badge when there are several, and moves the marker's MapView
 * layout params to that activity's position. finalizeData drops the data and resets the point to
 * 0,0 so the object can be reused. setLoader must be called before initializeData.
 */
package com.taobao.fario.view.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.taobao.fario.R;
import com.taobao.fario.beans.map.NearbyActResume;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.UserUtils;
import com.taobao.fario.view.RoundImageView;
import com.taobao.fario.viewpool.PoolView;

import java.util.List;

public class MapMarker extends RelativeLayout implements
		PoolView<List<NearbyActResume>> {

	/**
	 * Created once, with its GeoPoint changed in place on every reuse, so anyone holding getMapLp
	 * sees the current position.
	 */
	private MapView.LayoutParams mapLp;

	private View marker;
	private RoundImageView headImg;
	private TextView actCount;
	
	private List<NearbyActResume> data;
	
	private AsyncImageLoader loader;
	
	public MapMarker(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		marker = LayoutInflater.from(getContext()).inflate(
				R.layout.group_map_marker_layout, null);
		headImg = (RoundImageView)marker.findViewById(R.id.group_map_marker_image);
		actCount = (TextView)marker.findViewById(R.id.group_act_count);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		addView(marker, lp);
		// anchored at the bottom center of the marker
		mapLp = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, new GeoPoint(0, 0),
				81);
	}

	public void setLoader(AsyncImageLoader loader) {
		this.loader = loader;
	}

	public View getMarker() {
		return marker;
	}

	public List<NearbyActResume> getData() {
		return data;
	}

	public MapView.LayoutParams getMapLp() {
		return mapLp;
	}

	@Override
	public void initializeData(List<NearbyActResume> data) {
		this.data = data;
		// The list must not be empty; only its first entry supplies the image, the gender-based
		// default photo and the location.
		NearbyActResume act = data.get(0);
		loader.loadDrawableFromFario(act.getHeadImg(), headImg,
			UserUtils.getDefaultPhoto(act.getGender()),act.getId());
		int count = data.size();
		if(count>1){
			actCount.setVisibility(View.VISIBLE);
			actCount.setText(String.valueOf(count));
		}else{
			actCount.setVisibility(View.GONE);
		}
		
		// Degrees become integer microdegrees by truncation toward zero; for example, latitude
		// 30.5 gives 30500000.
		mapLp.point.setLatitudeE6((int) (act.getLatitude() * 1E6));
		mapLp.point.setLongitudeE6((int) (act.getLongitude() * 1E6));
	}

	@Override
	public void finalizeData() {
		data = null;
		mapLp.point.setLatitudeE6(0);
		mapLp.point.setLongitudeE6(0);
	}
}
