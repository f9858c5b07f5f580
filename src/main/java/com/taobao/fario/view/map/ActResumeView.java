/*
 * One page of the nearby-activity popup: the constructor inflates a fixed item layout once, then
 * setData fills the image, title, time, address and female and male counts from one
 * NearbyActResume and keeps that record for getData. setImageLoader must be called before setData
 * whenever the record has an image URL.
 */
package com.taobao.fario.view.map;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.beans.map.NearbyActResume;
import com.taobao.fario.utils.AsyncImageLoader;

public class ActResumeView extends FrameLayout {

	private NearbyActResume data;

	private ImageView popImg;
	private TextView popTitle, popTime, popAddr, popFemaleCount, popMaleCount;
	private AsyncImageLoader loader;

	public ActResumeView(Context context) {
		super(context);
		initView();
	}

	private void initView() {

		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.group_nearby_act_pop_item_layout, null);
		popImg = (ImageView) view.findViewById(R.id.group_nearby_act_pop_img);
		popTitle = (TextView) view
				.findViewById(R.id.group_nearby_act_pop_title);
		popTime = (TextView) view.findViewById(R.id.group_nearby_act_pop_time);
		popAddr = (TextView) view
				.findViewById(R.id.group_nearby_act_pop_address);
		popFemaleCount = (TextView) view
				.findViewById(R.id.group_nearby_act_pop_female);
		popMaleCount = (TextView) view
				.findViewById(R.id.group_nearby_act_pop_male);

		addView(view);
	}

	public void setImageLoader(AsyncImageLoader loader) {
		this.loader = loader;
	}

	public void setData(NearbyActResume data) {
		this.data = data;
		// The image is shown only when the URL is non-empty and is not the literal text "null" in
		// any letter case; otherwise the image view is set to GONE so it takes no space.
		if(!TextUtils.isEmpty(data.getActImg())&&!data.getActImg().equalsIgnoreCase("null")){
			popImg.setVisibility(View.VISIBLE);
			loader.loadDrawableFromFario(data.getActImg(), popImg,
				R.drawable.group_default_image,data.getId());
		}else{
			popImg.setVisibility(View.GONE);
		}
		
		// The title is parsed as HTML, so any markup in it is rendered rather than shown as plain
		// text.
		popTitle.setText(Html.fromHtml(data.getTitle()));
		popTime.setText(data.getTime());
		popAddr.setText(data.getAddress());
		// String.valueOf is needed because passing an int straight to setText would be read as a
		// string resource id.
		popFemaleCount.setText(String.valueOf(data.getFemaleNum()));
		popMaleCount.setText(String.valueOf(data.getMaleNum()));
	}

	public NearbyActResume getData() {
		return data;
	}
	
	public void recycle() {
		
	}
	
	public void reload() {
		
	}

}
