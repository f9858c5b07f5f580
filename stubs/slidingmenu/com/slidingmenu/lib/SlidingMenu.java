// Stand-in for the SlidingMenu library's SlidingMenu: the content slides aside on toggle() to show the menu behind it.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout above;
	private final FrameLayout behind;
	private final Runnable hideBehind = new Runnable() {
		public void run() {
			behind.setVisibility(INVISIBLE);
		}
	};
	private int behindOffset;
	private float fadeDegree;
	private int touchMode = TOUCHMODE_MARGIN;
	private boolean showing;
	private boolean tapToClose;
	private float downX;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
		behind = new FrameLayout(context);
		behind.setVisibility(INVISIBLE);
		// The content comes first, so the activity's findViewById finds content views before menu views.
		addView(above);
		addView(behind);
	}

	/** Puts the layout in the menu, in place of any earlier one. */
	public void setMenu(int layoutResID) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResID, behind, true);
	}

	/** Moves the activity's content into the sliding layer and puts this view in its place. */
	public void attachToActivity(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View view = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(view);
		}
		content.addView(this);
	}

	public void setShadowWidth(int width) {
		// No shadow drawable is ever set, so the width has nothing to size.
	}

	/** Width in pixels of the content that stays in view while the menu shows. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		((LayoutParams) behind.getLayoutParams()).rightMargin = offset;
		behind.requestLayout();
	}

	/** How far the menu fades (0..1) while it slides out. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void toggle() {
		showing = !showing;
		int distance = getWidth() - behindOffset;
		if (showing) {
			behind.setAlpha(1 - fadeDegree);
			behind.setVisibility(VISIBLE);
		}
		above.animate().translationX(showing ? distance : 0);
		behind.animate().translationX(showing ? 0 : -distance).alpha(showing ? 1 : 1 - fadeDegree)
				.withEndAction(showing ? null : hideBehind);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		above.setTranslationX(showing ? w - behindOffset : 0);
		behind.setTranslationX(showing ? 0 : behindOffset - w);
	}

	/**
	 * A tap on the content beside the open menu, or a swipe left, closes it; a swipe right opens it
	 * when it starts in the left margin (TOUCHMODE_MARGIN) or anywhere (TOUCHMODE_FULLSCREEN).
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			tapToClose = showing && x >= above.getTranslationX();
			return tapToClose;
		case MotionEvent.ACTION_MOVE:
			float dx = x - downX;
			if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				tapToClose = false;
				if (showing == dx < 0 && (showing || touchMode == TOUCHMODE_FULLSCREEN || touchMode == TOUCHMODE_MARGIN
						&& downX < 48 * getResources().getDisplayMetrics().density)) {
					toggle();
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (tapToClose) {
				tapToClose = false;
				toggle();
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		onInterceptTouchEvent(event);
		return true;
	}
}
