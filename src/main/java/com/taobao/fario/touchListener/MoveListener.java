/*
 * Drags a view by placing it at each ACTION_MOVE from raw screen coordinates, on both axes or on
 * only the one chosen by the setters. ACTION_DOWN records the finger's offset within the view and
 * the view's start position, and later moves reuse both. The onTouchUp hook runs on every
 * ACTION_UP and, in X-only mode, on moves past callbackDistance. The event is reported consumed
 * only on an up that follows a drag of more than 15 pixels.
 */
package com.taobao.fario.touchListener;

import android.view.MotionEvent;
import android.view.View;

/**
 * 允许移动后回调touchUP
 */
public class MoveListener implements View.OnTouchListener {
	/**
	 * touchOffset is the finger's offset from the view's top-left at ACTION_DOWN. oldPosition is the
	 * view's left/top at that moment.
	 */
	private int[] touchOffset = { 0, 0 };
	private int[] oldPosition = { 0, 0 };
	private boolean moveOnY = true;
	private boolean moveOnX = true;

	private int callbackDistance = 50000;

	public void setCallbackDistance(int callbackDistance) {
		this.callbackDistance = callbackDistance;
	}
	public void setMoveOnY(boolean moveOnY) {
		this.moveOnY = moveOnY;
	}

	public void setMoveOnX(boolean moveOnX) {
		this.moveOnX = moveOnX;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean consumed = false;
		int eventaction = event.getAction();

		int eventX = (int) event.getRawX();
		int eventY = (int) event.getRawY();

		switch (eventaction) {
		case MotionEvent.ACTION_DOWN: // 按下

			// For example, raw x 120 on a view at left 100 gives an offset of 20, so a move to raw
			// 150 then lays the view out at left 130.
			touchOffset[0] = eventX - view.getLeft();
			touchOffset[1] = eventY - view.getTop();
			oldPosition[0] = view.getLeft();
			oldPosition[1] = view.getTop();
			break;

		case MotionEvent.ACTION_MOVE:
			if (moveOnX && moveOnY) {
				view.layout(eventX - touchOffset[0], eventY - touchOffset[1], eventX - touchOffset[0]
						+ view.getWidth(), eventY - touchOffset[1] + view.getHeight());
			} else if (moveOnX) {
				view.layout(eventX - touchOffset[0], oldPosition[1], eventX - touchOffset[0]
						+ view.getWidth(), oldPosition[1] + view.getHeight());
				// 满足距离回调
				if ((Math.abs(eventX - touchOffset[0]) >= callbackDistance)&&moveOnX ||( eventY
						- touchOffset[1] >= callbackDistance )&&moveOnY) {
					// Only reached with moveOnY false, so the test reduces to abs(new left) >=
					// callbackDistance, and it fires again on each move past that point.
					synchronized (this) {
						onTouchUp();
					}
				}
			} else if (moveOnY) {
				view.layout(oldPosition[0], eventY - touchOffset[1], oldPosition[0]
						+ view.getWidth(), eventY - touchOffset[1] + view.getHeight());
			}

			view.invalidate();
			break;
		case MotionEvent.ACTION_UP:

			// 移动超过15像素时消费该事件
			if (Math.abs(oldPosition[0] - view.getLeft()) > 15
					|| Math.abs(oldPosition[1] - view.getTop()) > 15) {
				consumed = true;
			}
			onTouchUp();
			break;
		}
		return consumed;
	}

	/**
	 * touch up 事件/ move 回调前置
	 */
	protected void onTouchUp() {

	}
}
