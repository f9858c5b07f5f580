/*
 * Pool factory that returns a new PoiMarker built with the stored context on every call.
 */
package com.taobao.fario.view.map;

import android.content.Context;

import com.baidu.mapapi.MKPoiInfo;
import com.taobao.fario.viewpool.PoolView;
import com.taobao.fario.viewpool.PoolViewFactory;

public class PoiMarkerFactory implements PoolViewFactory<MKPoiInfo> {
	private Context context;

	public PoiMarkerFactory(Context context) {
		this.context = context;
	}

	@Override
	public PoolView<MKPoiInfo> createPoolView() {
		return new PoiMarker(context);
	}

}
