/*
 * Gallery that ignores fling speed and moves at most one item per fling, toward the swipe.
 */
package com.taobao.fario.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 每次滑动只翻一张的Gallery；翻页前把方向（-1上一张，1下一张）告诉OnFlingListener
 */
public class SlideGallery extends Gallery {

	private OnFlingListener onFlingListener;

	public SlideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnFlingListener(OnFlingListener onFlingListener) {
		this.onFlingListener = onFlingListener;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A rightward swipe means previous (-1), and any other swipe means next (1).
		int direction = e2.getX() > e1.getX() ? -1 : 1;
		// No listener counts as handled; the listener's answer is returned but never blocks the
		// move.
		boolean handled = onFlingListener == null || onFlingListener.scroll(direction);
		int next = getSelectedItemPosition() + direction;
		if (next >= 0 && next < getCount()) {
			setSelection(next, true);
		}
		return handled;
	}

	public interface OnFlingListener {
		boolean scroll(int direction);
	}
}
