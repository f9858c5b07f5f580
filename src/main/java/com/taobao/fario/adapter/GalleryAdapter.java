/*
 * Feeds a Gallery with one full-size ImageView per URL. It counts items from bigImageUrl but loads
 * each picture from smallImageUrl at the same position, so the second list must be at least as
 * long as the first. getView remembers the last position and view it returned, and hands that view
 * back untouched when asked for the same position again. A single shared ProgressBar is made
 * visible and tagged with the position of each new load.
 */
package com.taobao.fario.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.taobao.fario.R;
import com.taobao.fario.utils.AsyncImageLoader;

import java.util.List;

/**
 * 画廊的适配器
 * 
 *
 */
public class GalleryAdapter extends android.widget.BaseAdapter{

	/** 适配器持有的图片列表 */
	private List<String> bigImageUrl,smallImageUrl;
	/** 上下文对象 */
	private Context context;
	/** 异步加载图片组件 */
	private AsyncImageLoader imageLoader;
	/** 上次显示的图片的位置 */
	private int lastPosition;
	/** 上次显示的图片 控件*/
	private View lastView;

	private ProgressBar progressBar;
		/**
		 * 构造函数
		 * 
		 * @param context
		 * @param imageLoader
		 * @param bigImageUrl 原始图片地址列表。用于适配器要显示的图片内容是什么
		 * @param smallImageUrl 缩略图地址列表。用于适配器要显示的图片内容是什么
		 * @param progressBar
		 */
		public GalleryAdapter(Context context, AsyncImageLoader imageLoader, List<String> bigImageUrl,List<String> smallImageUrl,ProgressBar progressBar) {
			this.imageLoader = imageLoader;
			this.bigImageUrl = bigImageUrl;
			this.smallImageUrl = smallImageUrl;
			this.context = context;
			this.progressBar = progressBar;
		}
		
		@Override
		public int getCount() {
			return bigImageUrl.size();
		}
	
		@Override
		public Object getItem(int position) {
		
			return bigImageUrl.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// lastPosition starts at 0 and lastView at null, so the first request for position 0
			// still builds and loads a view.
			if(lastPosition == position && lastView != null ){
				return lastView;
			}else{
				View ret;
				progressBar.setVisibility(View.INVISIBLE);
				progressBar.setTag(position);
				
				ImageView imageView;
				if (convertView == null){ // if it's not recycled, initialize some
					imageView = new ImageView(context);
					ret = imageView;
				}
				else {
					imageView = (ImageView) convertView;
					ret = convertView;
				}
				lastPosition = position;   //记录当前图片的位置
				lastView = ret;
				imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				progressBar.setVisibility(View.VISIBLE);
				
				// The loader gets the stored view, the small URL twice and group_default_image as
				// the placeholder.
				imageLoader.loadDrawableFromFario(smallImageUrl.get(position), lastView, R.drawable.group_default_image,smallImageUrl.get(position),null,false,500);
	
				return ret;
			}
		}
	}
