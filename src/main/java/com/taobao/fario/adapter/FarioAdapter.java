/*
 * Keeps a per-adapter switch, on by default, that setLoadImageAble changes and loadImage reports,
 * so subclasses can skip starting image loads.
 */
package com.taobao.fario.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 定义基本的Adapter
 */
public abstract class FarioAdapter<T> extends ArrayAdapter<T> {
	private boolean loadImageAble = true;

	public FarioAdapter(Context context, int textViewResourceId,
			List<T> objects) {
		super(context, textViewResourceId, objects);
	}
	
	/**
	 * 设置加载图片的启用状态
	 * @param enabled
	 */
	public void setLoadImageAble(boolean enabled){
		loadImageAble = enabled;
	}
	
	public boolean loadImage(){
		return loadImageAble;
	}
}
