/*
 * Row view holder that builds its root view and binds a Message into it.
 */
package com.taobao.fario.beans.message;

import android.view.View;

public interface MessageViewCache{
	
	public void fillData(Message itemInfo);
	
	public View getConvertView();
	
	public View getRoot();
}
