/*
 * Binds a list of UserInfo records to rows showing a round head photo, a nickname, a
 * profession-and-age line and an optional mutual-follow label, and opens a user's page when a row
 * is clicked. getView uses both the inflater and the image loader, which come through setters, so
 * both must be set before the list first draws. Rows are recycled through a ViewCache kept in each
 * row's tag.
 */
package com.taobao.fario.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.view.RoundImageView;

import java.util.List;

public class RelationAdapter extends FarioAdapter<UserInfo> implements AdapterView.OnItemClickListener {
	
	/**
	 * The list given to the constructor, returned by getData.
	 */
	private List<UserInfo> data;
	private Context context;
	protected LayoutInflater inflater;
	protected AsyncImageLoader imageLoader;
	
	public RelationAdapter(Context context, List<UserInfo> objects) {
		super(context, 0, objects);
		this.data = objects;
		this.context = context;
	}
	
	public List<UserInfo> getData() {
		return data;
	}
	
	public void setImageLoader(AsyncImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_relation_item_layout, null);
			holder = new ViewCache();
			holder.headImageView = (RoundImageView) convertView.findViewById(R.id.head_image_view);
			holder.nicknameTextView = (TextView) convertView.findViewById(R.id.nickname_text_view);
			holder.infoTextView = (TextView) convertView.findViewById(R.id.info_text_view);
			holder.relationInfoTextView = (TextView) convertView.findViewById(R.id.relation_info_text_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewCache) convertView.getTag();
		}
		
		UserInfo userInfo = getItem(position);
		String imageUrl = userInfo.getHeadImgUrl();
		// Tags the photo view with the URL requested for this row, so a recycled view carries the
		// URL of the row it now shows.
		holder.headImageView.setTag(imageUrl);
		imageLoader.loadDrawableFromFario(imageUrl, holder.headImageView, userInfo.getDefaultPhoto());
		holder.nicknameTextView.setText(userInfo.getNickname());
		
		// Gives e.g. "Designer•" followed by the age text from getAge; an empty or null profession
		// leaves only the age text, with no separator.
		StringBuilder info = new StringBuilder();
		if(!TextUtils.isEmpty(userInfo.getProfession())){
			info.append(userInfo.getProfession().trim()).append("•");
		}
		
		//互相关注字样设定
		if(userInfo.getStatus() == 9){
			holder.relationInfoTextView.setText(R.string.mutual_follow);
			holder.relationInfoTextView.setVisibility(View.VISIBLE);
		}
		else{
			holder.relationInfoTextView.setVisibility(View.GONE);
		}
		info.append(userInfo.getAge(context));
		holder.infoTextView.setText(info.toString());
		return convertView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Ignores clicks whose position has no item in this adapter.
		if (position >= getCount()) return;
		UserInfo userInfo = getItem(position);
		Intent intent = new Intent();
		intent.setClass(context, UserGroupActivity.class);
		// The user's id and nickname reach UserGroupActivity as the "userId" and "nickname"
		// extras.
		intent.putExtra("userId", userInfo.getId());
		intent.putExtra("nickname", userInfo.getNickname());
		context.startActivity(intent);
	}
	
	class ViewCache {
		RoundImageView headImageView;
		TextView nicknameTextView;
		TextView infoTextView;
		TextView relationInfoTextView;
	}
}
