/*
 * Shows a shop's pictures in a large swipeable gallery with a thumbnail strip under it. The image
 * URLs arrive as a string-list extra. Each URL with "_100x100" rewritten to "_600x600" becomes the
 * large-image list, while the thumbnails keep the URLs as given. loadPictures links the two
 * galleries: tapping a thumbnail selects the large image, and selecting a large image moves the
 * strip, loads the full picture after a short delay and updates the "n of total" title.
 * onGetDetailSucceed can also replace both lists from a broadcast reply.
 */
package com.taobao.fario.activity.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.PopWinActivity;
import com.taobao.fario.adapter.GalleryAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.group.ActDetail;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.view.SlideGallery;

import java.util.ArrayList;
import java.util.List;

public class ShopImageActivity extends PopWinActivity {
	
	private ActDetail actDetail;
	private int actId;

	private ImageButton shopImageBack;//返回
	private TextView title;
	private String titleString;

	private SlideGallery groupBigImageGallery;
	private ProgressBar groupBigImageProgressbar;
	private Gallery groupSmallImageGallery;
	private GalleryAdapter bigGalleryAdapter;
	private int defaultResourceId = R.drawable.group_default_image;
	private List<String> imgUrlList;
	private List<String> oriImgUrlList;
	private String selectedUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_image_gallery_layout);
		
		// Enables both reading and writing of the image cache before any picture is requested.
		imageLoader.setCacheCanWrite(true);
		imageLoader.setCacheCanRead(true);
		
		initView();
		setViewActions();
		// bindExternalData writes the title and fills the galleries, so it runs after initView and
		// setViewActions.
		bindExternalData();
		queryInitData();
	}


	@Override
	protected void bindExternalData() {
		
		Bundle data = getIntent().getExtras();
		// Without extras nothing is loaded; with extras the URL list must be non-empty, because
		// get(0) is called on it.
		if(data != null){
			actDetail = new ActDetail();
			List<String> imageUrls = getIntent().getStringArrayListExtra("com.taobao.fario.activity.shop.imageurl");
			// selectedUrl holds the first URL exactly as given, before the size rewrite.
			selectedUrl = imageUrls.get(0);
			titleString = getString(R.string.shop_picturs_title);
			// Example: with 8 URLs the title is formatted with 1 and 8.
			title.setText(String.format(titleString, 1,imageUrls.size()));
			List<String> originalImages = new ArrayList<String>();
			for(String imageUrl:imageUrls){
				// For example, "a_100x100.jpg" becomes "a_600x600.jpg"; a URL without the marker
				// is copied unchanged.
				originalImages.add(imageUrl.replace("_100x100", "_600x600")); 
			}
			actDetail.setOriginalImages(originalImages);
			actDetail.setImages(imageUrls);
			
			loadPictures(actDetail); // 根据返回结果设置图片
		}
	}
	
	private void queryInitData(){
	}
	
	@Receiver(phase="on_resume",actions={"com.taobao.fario.ACTION_GET_OTHER_ACT_DETAIL_FOR_IMAGES","com.taobao.fario.ACTION_GET_OTHER_ACT_DETAIL_FOR_IMAGES"})
	public void onGetDetailSucceed(Context context, Intent intent){
		ParseJson parseJson = new ParseJson(intent);
		if(parseJson.isRequestSucceed()){
			actDetail = parseJson.readValue(ActDetail.class);
			loadPictures(actDetail); // 根据返回结果设置图片
		}else{
			displayToast(R.string.querying_timeout);
			// On failure a toast and a timeout popup are shown, anchored at the thumbnail strip;
			// tapping the popup goes through onPopupWindowClick.
			SimplePopupWindow dialog = createNetworkTimeoutDialog();
			dialog.show(groupSmallImageGallery);
		}
	}
	
	@Override
	protected boolean onPopupWindowClick(View view, MotionEvent event) {
		queryInitData();
		return super.onPopupWindowClick(view, event);
	}


	private void loadPictures(ActDetail actDetail){
		oriImgUrlList = actDetail.getOriginalImages();
		imgUrlList = actDetail.getImages();
		// The large-gallery adapter is built only on the first call, keeping its first lists,
		// whereas the thumbnail adapter is replaced on every call.
		if (bigGalleryAdapter == null) {
			bigGalleryAdapter = new GalleryAdapter(this, imageLoader,oriImgUrlList,imgUrlList,groupBigImageProgressbar);
			groupBigImageGallery.setAdapter(bigGalleryAdapter);
		}
		if(!TextUtils.isEmpty(selectedUrl)){ //若果有选择项
			// indexOf gives -1 when selectedUrl is not in the large-image list; this call passes
			// it on as is, and the second lookup below clamps it to 0.
			int selection = oriImgUrlList.indexOf(selectedUrl);
			setGallerySelection(selection);
		}
		groupSmallImageGallery.setAdapter(new SmallGalleryAdapter());
		if(!TextUtils.isEmpty(selectedUrl)){
			int selection = oriImgUrlList.indexOf(selectedUrl);
			if(selection <0) selection = 0;
			setGallerySelection(selection);
		}
		groupSmallImageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				groupBigImageGallery.setSelection(position);
			}
		});
		
		groupBigImageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view,
					final int position, long id) {
				groupSmallImageGallery.setSelection(position);
				// The full-size load and the title update run 300 ms after the selection; view and
				// position are final so the runnable can use them.
				view.postDelayed(new Runnable() {
					public void run() {
						imageLoader.loadDrawableFromFario(oriImgUrlList.get(position),
								(ImageView) view,
								R.drawable.group_default_image,
								oriImgUrlList.get(position), new AsyncImageLoader.CompleteNotify() {
									@Override
									public void onComplete(boolean isLocal) {
										// 只有进度条的tag仍是当前位置时才隐藏
										if (groupBigImageProgressbar.getTag()
												.equals(position)) { 
											groupBigImageProgressbar.setVisibility(View.INVISIBLE);
										}
									}
								});
						// position is zero-based, so 1 is added for display.
						title.setText(String.format(titleString, position+1,oriImgUrlList.size()));
					}
				}, 300);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		groupBigImageGallery.setOnFlingListener(new SlideGallery.OnFlingListener(){
			
			@Override
			public boolean scroll(int direction) {
				// Example: at position 0 with direction -1 the target is -1, and the "already
				// first" toast is shown; true is returned in every case.
				int targetPosition = groupBigImageGallery.getSelectedItemPosition() + direction;
				if(targetPosition<0 ){
					displayToast(R.string.already_first);
				}else if(targetPosition >=imgUrlList.size()){
					displayToast(R.string.already_last);
				}
				return true;
			}
		});
	}
	/**
	 * Moves both galleries to the same index.
	 */
	private void setGallerySelection(int position){
		groupBigImageGallery.setSelection(position);
		groupSmallImageGallery.setSelection(position);
	}
	
	@Override
	protected void setViewActions() {
		shopImageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();// 结束当前Activity
			}
		});
	}
	

	// 图片缩略图列表
	class SmallGalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The thumbnail count follows imgUrlList, the list of unresized URLs.
			return imgUrlList.size();
		}

		@Override
		public Object getItem(int position) {
			return imgUrlList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new item view is inflated on every call and convertView is ignored; the default
			// image shows until the loader finishes, and the view's tag holds the URL.
			convertView = inflater.inflate(R.layout.group_gallery_image_item_layout, null);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.group_image);
			imageView.setImageResource(defaultResourceId);
			String url = (String) getItem(position);
			imageView.setTag(url);
			imageLoader.loadDrawableFromFario(url, imageView, defaultResourceId,
					position);
			return convertView;
		}
	}

	static class ViewCache {
		ImageView groupImageView;
	}

}
