/*
 * Plain image view that shows the map-center drawable and holds no other state.
 */
package com.taobao.fario.view.map;

import android.content.Context;
import android.widget.ImageView;

import com.taobao.fario.R;

public class MapCenterMarker extends ImageView {

	public MapCenterMarker(Context context) {
		super(context);
		setImageResource(R.drawable.map_center);
	}

}
