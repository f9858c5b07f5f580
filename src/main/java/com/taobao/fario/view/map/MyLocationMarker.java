/*
 * Plain image view that shows the my-location drawable, set once in the constructor.
 */
package com.taobao.fario.view.map;

import android.content.Context;
import android.widget.ImageView;

import com.taobao.fario.R;

public class MyLocationMarker extends ImageView {

	public MyLocationMarker(Context context) {
		super(context);
		setImageResource(R.drawable.map_my_loc_src);
	}

}
