/*
 * Pooled marker for a point of interest: a fixed destination image plus its MKPoiInfo.
 * initializeData sets the MKPoiInfo and finalizeData clears it, so a reused view never carries an
 * old entry.
 */
package com.taobao.fario.view.map;

import android.content.Context;
import android.widget.ImageView;

import com.baidu.mapapi.MKPoiInfo;
import com.taobao.fario.R;
import com.taobao.fario.viewpool.PoolView;

public class PoiMarker extends ImageView implements PoolView<MKPoiInfo> {

	private MKPoiInfo mkPoiInfo=null;
	
	public PoiMarker(Context context) {
		super(context);
		setImageResource(R.drawable.map_des_src);
	}

	public MKPoiInfo getMkPoiInfo() {
		return mkPoiInfo;
	}

	@Override
	public void initializeData(MKPoiInfo data) {
		this.mkPoiInfo = data;
	}

	@Override
	public void finalizeData() {
		this.mkPoiInfo = null;
	}

}
