/*
 * Vertical A–Z index bar that draws each letter in an equal-height cell and maps a touch's y
 * position to a letter. The listener hears only when the touched letter changes; lifting or
 * cancelling resets the bar, so the next touch reports again.
 */
package com.taobao.fario.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖排A-Z索引条，按下或滑到某个字母时通知监听者
 */
public class SideLetterBar extends View {

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private OnTouchingLetterChangedListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int touched = -1;

	public SideLetterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = (float) getHeight() / LETTERS.length();
		paint.setTextSize(cell * 0.8f);
		for (int i = 0; i < LETTERS.length(); i++) {
			// The baseline sits at 0.8 of each cell, matching the text size of 0.8 cell height.
			canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, cell * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touched = -1;
			return true;
		}
		// Example: a height of 520 gives 20 px cells, so y 45 maps to index 2, "C".
		int i = (int) (event.getY() / getHeight() * LETTERS.length());
		// Drags above or below the bar clamp to A or Z.
		i = Math.max(0, Math.min(LETTERS.length() - 1, i));
		if (i != touched) {
			touched = i;
			if (listener != null) {
				listener.onTouchingLetterChanged(LETTERS.substring(i, i + 1));
			}
		}
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
