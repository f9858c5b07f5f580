/*
 * Shows the detail of one shop, identified by the "shopId" extra. onCreate binds the views, shows
 * a loading dialog and posts a detail query. onInitShopReult receives both result broadcasts: a
 * successful parse is stored in shopDetailInfo and copied into the text views, and any other
 * outcome shows a timeout popup anchored to the pictures view. The loading dialog closes in every
 * case. Click handlers offer a confirmed phone call, the shop's evaluations and its picture
 * gallery; the gallery opens only once detail data has arrived.
 */
package com.taobao.fario.activity.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.PopWinActivity;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.group.ShopDetail;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.DistanceUtils;
import com.taobao.fario.utils.ImageUtils;
import com.taobao.fario.utils.ParseJson;

import java.util.ArrayList;
import java.util.List;

public class PlaceDetailActivity extends PopWinActivity{
	private static final String TAG = "GroupPlaceDetailActivity";

	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog maps it to the progress dialog.
	 */
	private final static int LOADING_DIALOG = 0;

	private ImageButton back;

	private TextView discount, address, shopTitle, telno,perPrice, distance,loadDetailErrormsg,introduction, goodrate,comments, pictures;

	private String shopId;

	/** 加载详细数据的窗口 */
	private ProgressDialog loadingDialog;

	private ImageView shopPic;

	private Bitmap bitmap, editBitmap;
	/** 商家信息 */
	private ShopDetail shopDetailInfo;

	/**
	 * Copied from the detail response in fillDate.
	 */
	int shopLatitude, shopLongitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_place_detail_layout);
		initView();
		// Must follow initView, since the view fields it uses are set there.
		init();
		setViewActions();
		
	}

	private void init() {
		// The launching intent must carry extras; getExtras() returning null would throw here.
		showDialog(LOADING_DIALOG);
		// 从地点列表获取地点id
		shopId = this.getIntent().getExtras().getString("shopId");
		queryInitData(shopId);
	}

	@Override
	protected void setViewActions() {
		this.back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaceDetailActivity.this.finish();
			}
		});
		
		this.introduction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
			}
		});
		
		this.address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		discount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		this.telno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the number from the view at click time, so it is whatever fillDate last
				// set.
				final String telNum = telno.getText().toString();
				AlertDialog.Builder builder = new AlertDialog.Builder(PlaceDetailActivity.this).setTitle(R.string.confirm_call);
				
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// ACTION_CALL starts the call without the dialer's own confirmation, so
						// this dialog is the only confirmation step.
						Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNum));
						startActivity(call);
					}
				
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                        dialog.dismiss();
                    }
                });
				
				builder.setMessage(telNum).create().show();
			}
		});
		
		this.comments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PlaceDetailActivity.this, ShopEvaluteActivity.class);
				intent.putExtra("shopId", shopId);
				startActivity(intent);
			}
		});
		
		this.pictures.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// shopDetailInfo is filled only by a successful detail response; before that there
				// is nothing to show.
				if(shopDetailInfo == null){
					return;
				}
				// Assumes the detail always carries a URL list, even an empty one.
				if(shopDetailInfo.getPictureUrlList().size() == 0){
					displayToast("商家暂未上传图片呢~",true);
					
				}else {
					Intent intent = new Intent();
					intent.setClass(PlaceDetailActivity.this, ShopImageActivity.class);
					// The cast requires the list to actually be an ArrayList, otherwise it throws
					// ClassCastException.
					intent.putStringArrayListExtra("com.taobao.fario.activity.shop.imageurl", (ArrayList<String>) shopDetailInfo.getPictureUrlList());
					startActivity(intent);
				}
				
			}
		});
	}

	private void queryInitData(String id) {
		ClientRequest.httpPost(this, locationRequester, R.string.speak_query_detail,
				"com.taobao.fario.QUERY_DETAIL_SUCCEED", "com.taobao.fario.QUERY_DETAIL_FAILED", "id", id);
	}

	/**
	 * One method handles both outcomes and tells them apart by the intent action.
	 */
	@Receiver(actions = { "com.taobao.fario.QUERY_DETAIL_FAILED", "com.taobao.fario.QUERY_DETAIL_SUCCEED" }, phase = "on_create")
	public void onInitShopReult(Context context, Intent intent) {

		String action = intent.getAction();
		if(action.equalsIgnoreCase("com.taobao.fario.QUERY_DETAIL_FAILED")){
			SimplePopupWindow dialog = createNetworkTimeoutDialog();
			dialog.show(pictures);
		}
		else if(action.equalsIgnoreCase("com.taobao.fario.QUERY_DETAIL_SUCCEED")){
			ParseJson parseJson = new ParseJson(intent);
			// A successful HTTP broadcast can still carry a failed response, which gets the same
			// popup as a network failure.
			if(parseJson.isRequestSucceed()){
				shopDetailInfo = parseJson.readValue(ShopDetail.class);
				fillDate();
			}
			else{
				SimplePopupWindow dialog = createNetworkTimeoutDialog();
				dialog.show(pictures);
			}
		}

		// Runs on every path, so the loading dialog never stays open after a response.
		dismissDialog(LOADING_DIALOG);
	}

	private void fillDate() {

		// Every field is copied directly from shopDetailInfo. The distance is cast to int before
		// DistanceUtils.format, so any fractional part is dropped.
		shopLatitude = shopDetailInfo.getLatitude();
		shopLongitude = shopDetailInfo.getLongitude();

		// 赋值
		// 标题
		shopTitle.setText(shopDetailInfo.getTitle());

		// 距离
		distance.setText(Html.fromHtml(String.format(this.getString(R.string.diatance_static),DistanceUtils.format(String.valueOf((int) shopDetailInfo.getDistance())))));
		
		// 好评
		goodrate.setText(shopDetailInfo.getJpmGoodrate()+ "%");

		// 人均
		perPrice.setText("￥"+shopDetailInfo.getPerPrice());

		address.setText(shopDetailInfo.getAddress());

		telno.setText(shopDetailInfo.getTelno());

		comments.setText(String.format(this.getString(R.string.eva_count_static), shopDetailInfo.getReviewCount()));
		
		// The picture count shown is the size of the URL list that the gallery button checks.
		pictures.setText(String.format(this.getString(R.string.shop_picturs_text), shopDetailInfo.getPictureUrlList().size()));
	}

	private void initImages() {
		List<String> shopEnvImageUrls = shopDetailInfo.getPicEnvStores();
		if (shopEnvImageUrls != null && shopEnvImageUrls.size() > 0) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
		case LOADING_DIALOG:
			// Built once and reused; the last two arguments make it indeterminate and cancelable.
			if (loadingDialog == null) {
				loadingDialog = ProgressDialog.show(this, null,
						getString(R.string.loading), true, true);
			}
			dialog = loadingDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	// 设置图片并切圆角
	class CompleteNotifyImpl implements AsyncImageLoader.CompleteNotify {
		/**
		 * Ignores the success flag and uses whatever drawable shopPic holds, scaling it to 100×100
		 * and rounding its corners with radius 10.
		 */
		@Override
		public void onComplete(boolean success) {
			// 设置图片
			Drawable drawable = shopPic.getDrawable();
			Bitmap original = ImageUtils.drawableToBitmap(drawable);
			Bitmap picture = ImageUtils.getRoundedCornerBitmap(ImageUtils.zoomBitmap(original, 100, 100),10.0f);
			shopPic.setImageBitmap(picture);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 释放位图资源
		if (bitmap != null) {

			// Recycled after super.onDestroy, once the page no longer draws them.
			bitmap.recycle();
		}
		if (editBitmap != null) {
			editBitmap.recycle();
		}
	}
	
	@Override
	protected void bindExternalData() {
		
	}


}
