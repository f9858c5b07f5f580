/*
 * Pool factory that builds a new MapMarker on every call and gives it the shared image loader, so
 * initializeData can load head images.
 */
package com.taobao.fario.view.map;

import android.content.Context;

import com.taobao.fario.beans.map.NearbyActResume;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.viewpool.PoolView;
import com.taobao.fario.viewpool.PoolViewFactory;

import java.util.List;

public class MapMarkerFactory implements
		PoolViewFactory<List<NearbyActResume>> {
	private Context context;
	private AsyncImageLoader loader;
	
	public MapMarkerFactory(Context context,AsyncImageLoader loader) {
		this.context=context;
		this.loader = loader;
	}

	@Override
	public PoolView<List<NearbyActResume>> createPoolView() {
		MapMarker mapMarker = new MapMarker(context);
		mapMarker.setLoader(loader);
		return mapMarker;
	}
}
