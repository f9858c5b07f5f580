/*
 * Text view whose background alpha can be set from a layout attribute.
 */
package com.taobao.fario.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with background/alpha control
 */
public class AlphableTextView extends TextView{

	public AlphableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public AlphableTextView(Context context) {
		super(context);
	}
	
	public AlphableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads an un-namespaced "alpha" integer in the 0 to 255 range, defaulting to 255
		// (opaque). Only this constructor applies it.
		int alpha = attrs.getAttributeIntValue(null, "alpha", 255);
		getBackground().setAlpha(alpha);
	}

}
