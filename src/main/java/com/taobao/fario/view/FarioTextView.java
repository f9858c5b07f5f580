/*
 * Text view that draws its content rotated by an angle read from a layout attribute.
 */
package com.taobao.fario.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A custom TextView to handle many ui element.
 */
public class FarioTextView extends TextView {
	/**
	 * Rotate degrees of TextView
	 */
	private float degrees;

	public FarioTextView(Context context) {
		super(context);
	}

	public FarioTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor reads attributes; the one-argument form keeps degrees at 0.
		initParameters(attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rotates the canvas about the view's centre before the normal draw, so the text is drawn
		// turned by degrees; 0 leaves it unchanged.
		canvas.rotate(degrees, getMeasuredWidth()/2, getMeasuredHeight()/2);
		super.onDraw(canvas);
	}

	/**
	 * 初始化控件属性
	 * 
	 * @param attrs
	 */
	private void initParameters(AttributeSet attrs) {
		String strVal;
		strVal = attrs.getAttributeValue(null, "degrees");
		if (!TextUtils.isEmpty(strVal)) {
			// A non-numeric value makes Float.valueOf throw, which fails view construction.
			this.degrees = Float.valueOf(strVal);
		}
	}

}
