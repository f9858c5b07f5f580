/*
 * Renders a feed of user activity entries. Each row shows the acting user's photo and nickname,
 * the entry's type and date text, the activity subject, an optional cover image, and a box of
 * likes and comments built at bind time. Like and comment widgets are created in code and appended
 * to the row's containers after those are emptied, because recycled rows still hold the previous
 * entry's children. Clicking the activity area opens the activity detail screen, and clicking a
 * liker or commenter name opens that user's page. The inflater and image loader come through
 * setters and must be set before the first getView.
 */
package com.taobao.fario.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.group.GroupDetailActivity;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.beans.user.SimpleComment;
import com.taobao.fario.beans.user.SimplePositive;
import com.taobao.fario.beans.user.UserActivityInfo;
import com.taobao.fario.usertrace.DeviceInfo;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.view.RoundImageView;

import java.util.List;

public class UserGroupNewAdapter extends ArrayAdapter<UserActivityInfo> implements AdapterView.OnItemClickListener {

	/**
	 * Running total of liker nickname characters, reset at the start of each row's like list in
	 * getView.
	 */
	private int length;
	private List<UserActivityInfo> data;
	private Context context;
	protected LayoutInflater inflater;
	protected AsyncImageLoader imageLoader;
	public UserGroupNewAdapter(Context context, List<UserActivityInfo> objects) {
		super(context, 0, objects);
		this.data = objects;
		this.context = context;
	}
	
	public List<UserActivityInfo> getData() {
		return data;
	}
	
	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	public void setImageLoader(AsyncImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCache holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_group_item_layout, null);
			holder = new ViewCache();
			holder.userHeadPhoto = (RoundImageView) convertView.findViewById(R.id.user_head_photo);
			holder.underPic = (ImageView) convertView.findViewById(R.id.under_pic);
			holder.userGroupImage = (ImageView) convertView.findViewById(R.id.user_group_image);
			holder.userContent = (TextView) convertView.findViewById(R.id.user_content);
			holder.adviceContent = (TextView) convertView.findViewById(R.id.advice_content);
			holder.timeContent = (TextView) convertView.findViewById(R.id.time_content);
			holder.subjectContent = (TextView) convertView.findViewById(R.id.subject_content);
			holder.interactionLayout = (LinearLayout) convertView.findViewById(R.id.interaction_layout);
			holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.comment_layout);
			holder.positiveLayout = (LinearLayout) convertView.findViewById(R.id.positive_layout);
			holder.positiveUserLayout = (LinearLayout) convertView.findViewById(R.id.positive_user_layout);
			holder.divideLine = (View) convertView.findViewById(R.id.divide_line);
			holder.activityLayout = (LinearLayout) convertView.findViewById(R.id.activity_layout);
		
			convertView.setTag(holder);
		} else {
			holder = (ViewCache) convertView.getTag();
		}
		
		final UserActivityInfo userActivityInfo = getItem(position);
		// getActionUser and getActivity are read without null checks, so every entry must carry
		// both.
		imageLoader.loadDrawableFromFario(userActivityInfo.getActionUser().getHeadImg(), holder.userHeadPhoto, userActivityInfo.getActionUser().getDefaultPhoto());
		
		// The cover image and its backing pattern show only when the face image URL is non-null
		// and non-empty; otherwise both are hidden so a recycled row does not keep an old picture.
		if(userActivityInfo.getActivity().getFaceImg() != null && !userActivityInfo.getActivity().getFaceImg().equals("")){
			holder.userGroupImage.setVisibility(View.VISIBLE);
			holder.underPic.setVisibility(View.VISIBLE);
			imageLoader.loadDrawableFromFario(userActivityInfo.getActivity().getFaceImg(), holder.userGroupImage, R.drawable.group_default_image);
		}
		else{
			holder.userGroupImage.setVisibility(View.GONE);
			holder.underPic.setVisibility(View.GONE);
		}
		
		holder.userContent.setText(userActivityInfo.getActionUser().getNickname());
		holder.adviceContent.setText(userActivityInfo.getTypeStr());
		holder.timeContent.setText(userActivityInfo.getDateStr());
		// The subject is parsed as HTML, so markup in it is rendered rather than shown as text.
		holder.subjectContent.setText(Html.fromHtml(userActivityInfo.getActivity().getSubject()));
		
		// The four branches cover every mix of empty and non-empty comment and like lists, and the
		// divider shows only when both are present. When both are empty only the outer box is
		// hidden, and the inner parts keep whatever state they had.
		if(userActivityInfo.getComments().size() == 0 && userActivityInfo.getPositives().size() == 0){
			holder.interactionLayout.setVisibility(View.GONE);
		}
		else if(userActivityInfo.getPositives().size() == 0 && userActivityInfo.getComments().size() > 0){
			holder.interactionLayout.setVisibility(View.VISIBLE);
			holder.commentLayout.setVisibility(View.VISIBLE);
			holder.positiveLayout.setVisibility(View.GONE);
			holder.divideLine.setVisibility(View.GONE);
		}
		else if(userActivityInfo.getComments().size() == 0 && userActivityInfo.getPositives().size() > 0){
			holder.interactionLayout.setVisibility(View.VISIBLE);
			holder.positiveLayout.setVisibility(View.VISIBLE);
			holder.divideLine.setVisibility(View.GONE);
			holder.commentLayout.setVisibility(View.GONE);
		}
		else if(userActivityInfo.getComments().size() > 0 && userActivityInfo.getPositives().size() > 0){
			holder.interactionLayout.setVisibility(View.VISIBLE);
			holder.positiveLayout.setVisibility(View.VISIBLE);
			holder.divideLine.setVisibility(View.VISIBLE);
			holder.commentLayout.setVisibility(View.VISIBLE);
		}
		
		// Clears children left from the previously bound entry before this entry's names and
		// comments are added.
		holder.positiveUserLayout.removeAllViews();
		holder.commentLayout.removeAllViews();
		length = 0;
		
		// Adds liker names while their summed length stays at most 15 characters; a name that
		// would pass the limit is skipped and its length taken back, so later shorter names can
		// still fit. For lengths 10, 8, 4 the totals go 10 (added), 18 (skipped, back to 10), 14
		// (added). When the loop ends on the last index with the total at 0, that last name is
		// added as well, so a lone 20-character name, first skipped, still shows, cut with an
		// ellipsis.
		for(int i = 0; i < userActivityInfo.getPositives().size(); i++){
			length += userActivityInfo.getPositives().get(i).getNickname().length();
			if(length <= 15){
				addPositiveUser(holder, userActivityInfo.getPositives().get(i));
			}
			else{
				length = length - userActivityInfo.getPositives().get(i).getNickname().length();
			}
			if(i == userActivityInfo.getPositives().size() - 1 && length == 0){
				addPositiveUser(holder, userActivityInfo.getPositives().get(i));
			}
		}
		
		// Every comment is added, with no limit on count, in the order of getComments.
		for(int j = 0; j < userActivityInfo.getComments().size(); j++){
			addComment(holder, userActivityInfo.getComments().get(j));
		}
		
		// A new listener is set on each bind so the click opens the activity of the entry this row
		// now shows, passed as the "groupActId" extra.
		holder.activityLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, GroupDetailActivity.class);
				intent.putExtra("groupActId", userActivityInfo.getActivity().getActivityId());
				context.startActivity(intent);
			}
		});
			return convertView;
	}
	
	/**
	 * Builds one liker name as a 12sp single-line label in a fixed color, ending in an ellipsis
	 * past 15 ems, and links it to that user's page.
	 */
	private void addPositiveUser(ViewCache holder, final SimplePositive sp){
		TextView textView = new TextView(context);
		textView.setText(sp.getNickname());
		textView.setTextSize((float) 12);
		textView.setTextColor(Color.parseColor("#286ca2"));
		textView.setMaxEms(15);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		// The 5dp left margin is turned into pixels with the device density, e.g. density 2.0
		// gives 10 pixels; the int cast drops any fraction.
		float density = DeviceInfo.getInstance().getDeviceDensity();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = (int) (5.0f * density);
		holder.positiveUserLayout.addView(textView, lp);
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserGroupActivity.class);
				intent.putExtra("userId", sp.getUserId());
				intent.putExtra("nickname", sp.getNickname());
				context.startActivity(intent);
			}
		});
	}
	
	//动态增加Comment
	private void addComment(ViewCache holder, final SimpleComment sc){
		// Each comment row is inflated fresh, never recycled, since commentLayout is emptied on
		// every bind.
		View commentView;
		commentView = inflater.inflate(R.layout.user_group_comment_layout, null);
		TextView user = (TextView) commentView.findViewById(R.id.user_name);
		TextView reply = (TextView) commentView.findViewById(R.id.reply);
		TextView replyToUser = (TextView) commentView.findViewById(R.id.reply_to_user);
		TextView commentContent = (TextView) commentView.findViewById(R.id.comment_content);
		commentContent.setText(sc.getContent());
		
		// A reply target id above 0 marks a reply: the target's name is shown and opens that
		// user's page. At 0 or below, both the reply label and the target name are hidden.
		if(sc.getReplyToUserId() > 0){
			replyToUser.setText(sc.getReplyToNickname());
			replyToUser.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, UserGroupActivity.class);
					intent.putExtra("userId", sc.getReplyToUserId());
					intent.putExtra("nickname", sc.getReplyToNickname());
					context.startActivity(intent);
				}
			});
		}
		else{
			reply.setVisibility(View.GONE);
			replyToUser.setVisibility(View.GONE);
		}
		
		user.setText(sc.getNickname());
		// The commenter's name opens that commenter's page with their id and nickname as extras.
		user.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, UserGroupActivity.class);
					intent.putExtra("userId", sc.getUserId());
					intent.putExtra("nickname", sc.getNickname());
					context.startActivity(intent);
			}
		});
		
		holder.commentLayout.addView(commentView);
	}
	
	/**
	 * Holds the row's child views, found once at inflation and kept in the row's tag.
	 */
	class ViewCache {
		RoundImageView userHeadPhoto;//用户头像
		ImageView underPic;//底纹样式图片
		ImageView userGroupImage;//活动的图片
		TextView userContent;//用户名
		TextView adviceContent;//活动动态
		TextView timeContent;//活动动态时间
		TextView subjectContent;//活动标题
		LinearLayout interactionLayout;//互动内容
		LinearLayout commentLayout;//评论内容
		LinearLayout positiveLayout;//点赞内容
		LinearLayout positiveUserLayout;//点赞用户列表
		View divideLine;//分割线
		LinearLayout activityLayout;//整个活动布局
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
}
