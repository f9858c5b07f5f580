/*
 * Lets each Message build and fill its own row: getView asks the item for a MessageViewCache,
 * given the context, image loader, inflater and current user, then returns that cache's view after
 * fillData. The three setters must run before the first getView, since their fields are passed
 * along unchecked. A row tap hands the message to its own onClick on a new thread.
 */
package com.taobao.fario.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.message.Message;
import com.taobao.fario.beans.message.MessageViewCache;
import com.taobao.fario.utils.AsyncImageLoader;

import java.util.List;

 public class MessageAdapter extends ArrayAdapter<Message> implements AdapterView.OnItemClickListener{
	 protected AsyncImageLoader imageLoader;
	 protected LayoutInflater inflater;
	 private Context context;
	 protected ListView listView;
		public void setImageLoader(AsyncImageLoader imageLoader) {
			this.imageLoader = imageLoader;
		}
		public void setInflater(LayoutInflater inflater) {
			this.inflater = inflater;
		}
	
		private List<Message> data;
		public MessageAdapter(Context context,List<Message> data,ListView listView) {
			super(context, 0, data);
			this.data = data;
			this.context = context;
			this.listView = listView;
		}
		public List<Message> getData(){
			return data;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Message itemInfo = getItem(position);
			
			// convertView is ignored; any view reuse is up to the message's own cache.
			MessageViewCache viewCache = itemInfo.getViewCache(context, imageLoader, inflater, userInfo);
			View convertviw = viewCache.getConvertView();
			viewCache.fillData(itemInfo);
			return convertviw;
		}
		
		@Override
		public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id) {
			final Message message = (Message) parent.getItemAtPosition(position);
			// onClick reports to the server synchronously, so it runs off the UI thread.
			new Thread(new Runnable() {
				public void run() {
					// This runs off the main thread, so any view changes inside onClick must be
					// posted back to it.
					message.onClick(context, parent, position, id);
				}
			}).start();
		}
		
		private UserInfo userInfo;
		public void setUserInfo(UserInfo userInfo) {
			this.userInfo = userInfo;
		}
	}
