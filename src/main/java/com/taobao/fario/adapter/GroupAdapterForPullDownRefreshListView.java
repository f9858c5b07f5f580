/*
 * Binds ActivityBase items into group_list_item_layout rows, keeping the looked-up child views in
 * a ViewCache stored as each row's tag so recycled rows skip findViewById. setInflater must be
 * called before the first getView, and setImageLoader too whenever loadImage() is true, since both
 * are used without a null check. Each bind starts async avatar and picture loads, restarts or
 * stops the blinking count icons, and installs an avatar click that leads either to login or to
 * the creator's group page. Row clicks go through onItemClick, which opens GroupDetailActivity for
 * the tapped item.
 */
package com.taobao.fario.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.fario.R;
import com.taobao.fario.activity.group.GroupDetailActivity;
import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.activity.login.LoginOrRegisterActivity;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.group.ActivityBase;
import com.taobao.fario.utils.AsyncImageLoader;

import java.util.List;

public class GroupAdapterForPullDownRefreshListView extends FarioAdapter<ActivityBase> implements AdapterView.OnItemClickListener {
	/**
	 * These two colours alternate on the title by row parity, not by any field of the item.
	 */
	private static final int MALE_TEXE_COLOR = Color.parseColor("#406e8d");
	private static final int FEMALE_TEXE_COLOR = Color.parseColor("#b82929");
	
	protected AsyncImageLoader imageLoader;
	protected LayoutInflater inflater;
	public void setImageLoader(AsyncImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	protected List<ActivityBase> data;
	protected Context context;
	public GroupAdapterForPullDownRefreshListView(Context context,List<ActivityBase> data) {
		super(context, 0, data);
		this.data = data;
		this.context = context;
	}
	public List<ActivityBase> getData(){
		return data;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache holder;
		if (convertView == null) {
			// The inflated row has no parent, and the default picture is set only here, when the
			// row is created.
			convertView = inflater.inflate(R.layout.group_list_item_layout, null);
			convertView.setDrawingCacheEnabled(true);
			holder = new ViewCache();
			holder.creatorImageView = (ImageView) convertView.findViewById(R.id.group_creator_image);
			holder.title = (TextView) convertView.findViewById(R.id.group_main_title);
			holder.location = (TextView) convertView.findViewById(R.id.group_main_location);
			holder.time = (TextView) convertView.findViewById(R.id.group_main_time);
			holder.groupMainUploadImage = (ImageView) convertView.findViewById(R.id.group_main_pic);
			holder.groupMainUploadImage.setImageResource(R.drawable.group_default_image);
			holder.malePartnerCount = (TextView) convertView.findViewById(R.id.male_partner_count);
			holder.femalePartnerCount = (TextView) convertView.findViewById(R.id.female_partner_count);
			convertView.setTag(holder);
		}else {
			holder = (ViewCache) convertView.getTag();
			// reset clears the text fields it finds; the two image views are cleared further down
			// instead.
			holder.reset();
		}
		
		final ActivityBase itemInfo = getItem(position);
		String creatorImageUrl = itemInfo.getHeadImg();
		// The avatar is tagged with the item id, the same value handed to the loader as its last
		// argument.
		holder.creatorImageView.setTag(itemInfo.getId());
		// With loading off only the avatar is emptied; the main picture keeps whatever image and
		// visibility the recycled row had.
		if(loadImage()){
			//先将图片设为空，再异步加载
			holder.creatorImageView.setImageDrawable(null);
			imageLoader.loadDrawableFromFario(creatorImageUrl, holder.creatorImageView, itemInfo.getCreateUser().getDefaultPhoto(),itemInfo.getId());
			
			holder.groupMainUploadImage.setImageDrawable(null);
			// An empty or null URL hides the main picture with GONE so it takes no space in the
			// row.
			if(!TextUtils.isEmpty(itemInfo.getImageUrl())){
				imageLoader.loadDrawableFromFario(itemInfo.getImageUrl(), holder.groupMainUploadImage, R.drawable.group_default_image,itemInfo.getId());
				holder.groupMainUploadImage.setVisibility(View.VISIBLE);
			}else{
				holder.groupMainUploadImage.setVisibility(View.GONE);
			}
		}else{
			holder.creatorImageView.setImageDrawable(null);
		}			
		final ViewCache cache = holder;
		holder.creatorImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The login path is taken only when the adapter's context is a GroupListActivity
				// and nobody is logged in. The clicked avatar is remembered there, and the result
				// comes back with request code 8888. In any other context the creator's page opens
				// even without login.
				if(context instanceof GroupListActivity && !UserInfo.isLogin()) {
					Toast.makeText(context, R.string.no_login, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(context, LoginOrRegisterActivity.class);
					GroupListActivity.setCurrentClickedView(cache.creatorImageView);
					((GroupListActivity)context).startActivityForResult(intent, 8888);
				}else{
					Intent intent = new Intent();
					intent.setClass(context, UserGroupActivity.class);
					intent.putExtra("userId", itemInfo.getCreateUser().getId());
					intent.putExtra("nickname", itemInfo.getCreateUser().getNickname());
					context.startActivity(intent);
				}
			}});
		
		holder.malePartnerCount.setText(String.valueOf(itemInfo.getMaleCount()));
		holder.femalePartnerCount.setText(String.valueOf(itemInfo.getFemaleCount()));
		
		//人数为0的时候，图标闪烁
		final Drawable[] male_drawables;
		final Drawable[] female_drawables;
		// The left compound drawable of each count view must be an AnimationDrawable, or the cast
		// throws. stop() comes before start() because start() does nothing on an animation already
		// running; a non-zero count stops and shows frame 0 so a recycled row does not keep
		// blinking.
		if(itemInfo.getMaleCount() == 0){
			male_drawables = holder.malePartnerCount.getCompoundDrawables(); 
			((AnimationDrawable)male_drawables[0]).stop(); 
			((AnimationDrawable)male_drawables[0]).start(); 
		}else{
			male_drawables = holder.malePartnerCount.getCompoundDrawables(); 
			((AnimationDrawable)male_drawables[0]).stop(); 
			((AnimationDrawable)male_drawables[0]).selectDrawable(0);
		}
		if(itemInfo.getFemaleCount() == 0){
			female_drawables = holder.femalePartnerCount.getCompoundDrawables(); 
			((AnimationDrawable)female_drawables[0]).stop(); 
			((AnimationDrawable)female_drawables[0]).start(); 
		}else{
			female_drawables = holder.femalePartnerCount.getCompoundDrawables(); 
			((AnimationDrawable)female_drawables[0]).stop(); 
			((AnimationDrawable)female_drawables[0]).selectDrawable(0);
		}
		
		holder.title.setText(Html.fromHtml(itemInfo.getSubject()));
		// Example: position 0 gets #406e8d, position 1 gets #b82929, and position 2 gets #406e8d
		// again.
		int labelContentColor = position % 2 == 0 ? MALE_TEXE_COLOR : FEMALE_TEXE_COLOR;
		holder.title.setTextColor(labelContentColor);
		holder.location.setText(itemInfo.getPlace());
		holder.time.setText(itemInfo.getStartDateStr());
		return convertView;
	}
	
	/**
	 * Holds the child views of one row; fields that getView never assigns stay null, and reset's
	 * null checks skip them.
	 */
	private static class ViewCache{
		private TextView distance, creator, time, groupPositiveCount;
		private ImageView creatorImageView;
		private LinearLayout groupParticipantImages;
		private TextView location;
		private TextView title;
		private TextView malePartnerCount,femalePartnerCount;
		private ImageView groupMainUploadImage;

		
		public void reset(){
			if(creatorImageView != null){
			}
			if(groupPositiveCount != null){
				groupPositiveCount.setText(null);
			}
			if(title != null){
				title.setText(null);
			}
			if(location != null){
				location.setText(null);
			}
			if(distance != null){
				distance.setText(null);
			}
			if(creator != null){
				creator.setText(null);
			}
			if(time != null){
				time.setText(null);
			}
			if(groupParticipantImages != null){
				groupParticipantImages.removeAllViews();
			}
		}
	}
	
	/**
	 * The item is read through the parent's adapter, so positions follow the list's own numbering.
	 * Any exception, for instance on a header row with no ActivityBase behind it, shows the
	 * common_tips dialog instead, which needs the context to be an Activity.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Intent intent = new Intent();
		intent.setClass(context, GroupDetailActivity.class);
		try{
			ActivityBase aBase = (ActivityBase)parent.getAdapter().getItem(position);
			intent.putExtra("groupActId", aBase.getId());
		}catch(Exception e){
			((Activity)context).showDialog(R.string.common_tips);
			return;
		}
		context.startActivity(intent);
	}
}
