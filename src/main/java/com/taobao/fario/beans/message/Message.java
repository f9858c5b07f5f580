/*
 * Contract for a message item that can produce the view holder that renders it and can react to a
 * list click. @JsonIgnore keeps Jackson from treating the two view accessors as JSON properties.
 */
package com.taobao.fario.beans.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.AdapterView;

import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.utils.AsyncImageLoader;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public interface Message extends Serializable {

	@JsonIgnore
	public Class<? extends MessageViewCache> getViewCacheClass();

	@JsonIgnore
	public MessageViewCache getViewCache(Context context, AsyncImageLoader imageLoader, LayoutInflater inflater, UserInfo userInfo);

	public void onClick(Context context, AdapterView<?> parent, int position, long id);
}
