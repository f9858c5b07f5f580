/*
 * Lists users in user_relation_item_layout rows: a round head image loaded asynchronously, the
 * nickname, a profession and age line, and a relation label driven by the user's status. Tapping a
 * follow label sends the com.taobao.fario.ACTION_FOLLOW broadcast, while tapping the row opens
 * that user's UserGroupActivity page. setInflater and setImageLoader must be called before the
 * first getView.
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

public class RecommendAdapter extends FarioAdapter<UserInfo> implements AdapterView.OnItemClickListener{
		protected AsyncImageLoader imageLoader;
		protected LayoutInflater inflater;
		
		private List<UserInfo> data;
		private Context context;
		public RecommendAdapter(Context context,List<UserInfo> data) {
			super(context, 0, data);
			this.data = data;
			this.context = context;
			
		}
		public List<UserInfo> getData(){
			return data;
		}
		public void setImageLoader(AsyncImageLoader imageLoader) {
			this.imageLoader = imageLoader;
		}

		public void setInflater(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_relation_item_layout, null);
				holder = new ViewCache();
				holder.headImageView = (RoundImageView) convertView.findViewById(R.id.head_image_view);
				holder.nicknameTextView = (TextView) convertView.findViewById(R.id.nickname_text_view);
				holder.infoTextView = (TextView) convertView.findViewById(R.id.info_text_view);
				holder.relationInfoTextView = (TextView) convertView.findViewById(R.id.relation_info_text_view);
				convertView.setTag(holder);
			}else {
				holder = (ViewCache) convertView.getTag();
			}
			
			final UserInfo userInfo = getItem(position);
			String imageUrl = userInfo.getHeadImgUrl();
			// The head view is tagged with its image URL before the load starts, so a recycled row
			// carries its current URL.
			holder.headImageView.setTag(imageUrl);
			imageLoader.loadDrawableFromFario(imageUrl, holder.headImageView, userInfo.getDefaultPhoto());
			holder.nicknameTextView.setText(userInfo.getNickname());
			// The info line is the trimmed profession, a bullet, then the age. A profession of "
			// Teacher " gives "Teacher•" followed by the age text, and an empty or null profession
			// leaves only the age.
			StringBuilder info = new StringBuilder();
			if(!TextUtils.isEmpty(userInfo.getProfession())){
				info.append(userInfo.getProfession().trim());
				info.append("•");
			}
			// Status 9 shows the mutual-follow label and 10 the followed label. Any other status
			// shows follow and gets a click listener; the others have none, so a reused row drops its own.
			holder.relationInfoTextView.setOnClickListener(null);
			// setOnClickListener also makes a view clickable, so clickability is switched off
			// explicitly along with the old listener.
			holder.relationInfoTextView.setClickable(false);
			if(userInfo.getStatus() == 9){
				holder.relationInfoTextView.setText(R.string.mutual_follow);
				holder.relationInfoTextView.setVisibility(View.VISIBLE);
			}
			else if(userInfo.getStatus() == 10){
				holder.relationInfoTextView.setText(R.string.followed);
				holder.relationInfoTextView.setVisibility(View.VISIBLE);
			}
			else{
				holder.relationInfoTextView.setText(R.string.follow);
				holder.relationInfoTextView.setVisibility(View.VISIBLE);
				holder.relationInfoTextView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						//发出关注广播
						Intent broadcast = new Intent("com.taobao.fario.ACTION_FOLLOW");
						broadcast.putExtra("followederId", userInfo.getId());
						// position is the row's adapter position at bind time, not at click time.
						broadcast.putExtra("position", position);
						broadcast.putExtra("remark", userInfo.getNickname());
						context.sendBroadcast(broadcast);
					}
				});
			}
			// Appended after the relation handling, which does not touch the builder.
			info.append(userInfo.getAge(context));
			
			holder.infoTextView.setText(info.toString());
			
			return convertView;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row taps ignore the relation label's state and always open the user's page with the
			// id and nickname.
			UserInfo userInfo = getItem(position);
			Intent intent = new Intent();
			intent.setClass(context, UserGroupActivity.class);
			intent.putExtra("userId", userInfo.getId());
			intent.putExtra("nickname", userInfo.getNickname());
			context.startActivity(intent);
		}
		
		class ViewCache{
			RoundImageView headImageView;
			TextView nicknameTextView;
			TextView infoTextView;
			TextView relationInfoTextView; //显示关系状态：互相关注、已关注或关注
		}
}
