package com.taobao.fario.activity;

import android.os.Bundle;

import com.baidu.mapapi.MapActivity;
import com.slidingmenu.lib.SlidingMenu;
import com.taobao.fario.R;

/**
 * The map SDK's MapActivity with the side menu that SlidingFragmentActivity gives BaseActivity.
 */
public abstract class MapSlidingActivity extends MapActivity {

	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(layoutResID);
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSlidingMenu().attachToActivity(this);
	}

	/**
	 * Sets the side menu and wires its entries as BaseActivity.menuFragment does.
	 */
	protected void menuFragment() {
		setBehindContentView(R.layout.user_index_layout);
		BaseActivity.menuFragment(this, getSlidingMenu());
	}
}
