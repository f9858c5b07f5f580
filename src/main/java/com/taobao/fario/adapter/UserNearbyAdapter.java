/*
 * Binds UserInfo records to nearby-user rows showing a round head photo, a nickname, a
 * profession-and-age line and a distance, and opens the user's page on click. Rows are recycled
 * through a ViewCache kept in each row's tag, and getView needs the inflater and image loader set
 * through their setters first.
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
import com.taobao.fario.utils.DistanceUtils;
import com.taobao.fario.view.RoundImageView;

import java.util.List;

public class UserNearbyAdapter extends FarioAdapter<UserInfo> implements AdapterView.OnItemClickListener {

	private List<UserInfo> data;
	private Context context;
	protected LayoutInflater inflater;
	protected AsyncImageLoader imageLoader;
	
	public UserNearbyAdapter(Context context, List<UserInfo> objects) {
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
			convertView = inflater.inflate(R.layout.user_nearby_item_layout, null);
			holder = new ViewCache();
			holder.headImageView = (RoundImageView) convertView.findViewById(R.id.head_image_view);
			holder.nicknameTextView = (TextView) convertView.findViewById(R.id.nickname_text_view);
			holder.infoTextView = (TextView) convertView.findViewById(R.id.info_text_view);
			holder.distanceTextView = (TextView) convertView.findViewById(R.id.distance_text_view);
			convertView.setTag(holder);
        } else {
			holder = (ViewCache) convertView.getTag();
        }
        UserInfo userInfo = getItem(position);
        String imageUrl = userInfo.getHeadImgUrl();
        // Tags the photo view with this row's URL so a recycled view carries the URL of the row it
        // now shows.
        holder.headImageView.setTag(imageUrl);
        imageLoader.loadDrawableFromFario(imageUrl, holder.headImageView, userInfo.getDefaultPhoto());
        holder.nicknameTextView.setText(userInfo.getNickname());
        // Gives e.g. "Designer•" followed by the age text from getAge; an empty or null profession
        // leaves only the age text, with no separator.
        StringBuilder info = new StringBuilder();
        if(!TextUtils.isEmpty(userInfo.getProfession())){
        	info.append(userInfo.getProfession().trim()).append("•");
        }
        info.append(userInfo.getAge(context));
        holder.infoTextView.setText(info.toString());
        // The distance value is turned into display text by DistanceUtils.formatDouble.
        holder.distanceTextView.setText(DistanceUtils.formatDouble(userInfo.getDistance()));
        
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
		// Passes the user's id and nickname to UserGroupActivity as the "userId" and "nickname"
		// extras.
		intent.putExtra("userId", userInfo.getId());
		intent.putExtra("nickname", userInfo.getNickname());
		context.startActivity(intent);
	}
	
	class ViewCache {
		RoundImageView headImageView;
		TextView nicknameTextView;
		TextView infoTextView;
		TextView distanceTextView;
	}
}
