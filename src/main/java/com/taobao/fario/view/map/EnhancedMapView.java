/*
 * Map view that reports zoom changes once they settle, and hides the soft keyboard on touch.
 * computeScroll restarts a 500 ms timer each time the zoom differs from lastZoom. When the timer
 * fires, it calls the listener with the new and old levels and then updates lastZoom. init must
 * run once after construction so that lastZoom and the view passed to the listener are set.
 */
package com.taobao.fario.view.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.baidu.mapapi.MapView;

import java.util.Timer;
import java.util.TimerTask;

public class EnhancedMapView extends MapView {
	private long eventsTimeout = 500;
	private Timer zoomEventDelayTimer = new Timer();
	private EnhancedMapView _this;
	private int lastZoom;
	
	public EnhancedMapView(Context context) {
		super(context);
	}

	public EnhancedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnhancedMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init() {
		_this = this;
		lastZoom = getZoomLevel();
	}

	public void setOnZoomChangeListener(OnZoomChangeListener l) {
		this.zoomChangeListener = l;
	}

	public void removeOnZoomChangeListener() {
		this.zoomChangeListener = null;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (isZoomChange()) {
			// A cancelled Timer cannot be reused, so a new one replaces it. Repeated calls during
			// a zoom keep pushing the callback back, so a change from 12 to 14 is reported once as
			// (14, 12).
			zoomEventDelayTimer.cancel();
			zoomEventDelayTimer = new Timer();
			zoomEventDelayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// This runs on the Timer's background thread, not the UI thread.
					if (zoomChangeListener != null) {
						zoomChangeListener.onZoomChange(_this, getZoomLevel(),
								lastZoom);
					}
					lastZoom = getZoomLevel();
				}
			}, eventsTimeout);
		}
	}

	private boolean isZoomChange() {
		return lastZoom != getZoomLevel();
	}

	public interface OnZoomChangeListener {
		void onZoomChange(MapView view, int newZoom, int oldZoom);
	}

	private OnZoomChangeListener zoomChangeListener;

	private InputMethodManager imm;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This does nothing until setImm supplies a manager.
		if (imm!=null && imm.isActive()) { // 隐藏软键盘
			this.imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}

	public void setImm(InputMethodManager imm) {
		this.imm = imm;
	}
}
