/*
 * Shows a fixed first row supplied through setFirstCell, followed by one row per ActivityComment,
 * so every list position p from 1 on maps to comment p-1. Comment rows are inflated from
 * group_detail_comment_item and reuse their ViewCache tag. Each bind formats the text from one of
 * four string resources, prints the creation time and starts an async avatar load. setInflater,
 * setImageLoader and setFirstCell must all be called before the list draws.
 */
package com.taobao.fario.adapter;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.group.GroupDetailActivity;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.beans.group.ActivityComment;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.UserUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class GroupDetailAdapter extends FarioAdapter<ActivityComment> implements AdapterView.OnItemClickListener {
	protected AsyncImageLoader imageLoader;
	protected LayoutInflater inflater;
	/**
	 * Formats creation times as month, day, hour and minute.
	 */
	private SimpleDateFormat dfDateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
	private View firstCell;
	
	public void setFirstCell(View firstCell){
		this.firstCell = firstCell;
	}
	public void setImageLoader(AsyncImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	@Override
	public int getCount() {
		// One extra row for the first cell: 3 comments give 4 rows, and a null list still gives 1.
		return data==null?1:data.size()+1;
	}
	protected List<ActivityComment> data;
	protected GroupDetailActivity context;
	public GroupDetailAdapter(GroupDetailActivity context,List<ActivityComment> data) {
		super(context, 0, data);
		this.data = data;
		this.context = context;
	}
	public List<ActivityComment> getData(){
		return data;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		if(position == 0){
			// Position 0 always returns firstCell and ignores convertView.
			ret = firstCell;
		}
		else{
			ViewCache holder;
			// A recycled firstCell has no ViewCache tag, so it is never reused for a comment and a
			// fresh row is inflated instead.
			if (convertView == null || convertView==firstCell) {
				convertView = inflater.inflate(R.layout.group_detail_comment_item, null);
				holder = new ViewCache();
				holder.userHeadImg = (ImageView) convertView.findViewById(R.id.user_head_img);
				holder.commentContent = (TextView) convertView.findViewById(R.id.comment_content);
				holder.commentInfo = (TextView) convertView.findViewById(R.id.comment_info);
				holder.commentSeparator = convertView.findViewById(R.id.comment_separator);
				
				convertView.setTag(holder);
			}else {
				holder = (ViewCache) convertView.getTag();
			}
			// Example: position 1 binds comment 0, and position 4 binds comment 3.
			int index = position-1;
			final ActivityComment aComment = getItem(index);
			// A new listener is set on every bind so a recycled row opens the page of its current
			// commenter.
			holder.userHeadImg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(GroupDetailAdapter.this.context, UserGroupActivity.class);
					intent.putExtra("userId", aComment.getUserId());
					intent.putExtra("nickname", aComment.getNickName());
					GroupDetailAdapter.this.context.startActivity(intent);
				}});
			// Private or public picks the resource family, and a non-null reply target picks the
			// two-name form. The comment content is appended before Html.fromHtml, so markup
			// inside it is rendered too.
			if(aComment.isPrivate()){
				if(aComment.getReplyToUserId()!=null){
					holder.commentContent.setText(Html.fromHtml(context.getString(R.string.private_reply_to, aComment.getNickName(),aComment.getReplyToNickName()) + aComment.getContent()));
				}else{
					holder.commentContent.setText(Html.fromHtml(context.getString(R.string.private_say, aComment.getNickName()) + aComment.getContent()));
				}
			}else{
				if(aComment.getReplyToUserId()!=null){
					holder.commentContent.setText(Html.fromHtml(context.getString(R.string.reply_to, aComment.getNickName(),aComment.getReplyToNickName()) + aComment.getContent()));
				}else{
					holder.commentContent.setText(Html.fromHtml(context.getString(R.string.say, aComment.getNickName()) + aComment.getContent()));
				}
			}
			holder.commentInfo.setText(dfDateFormat.format(aComment.getGmtCreated()));
			
			// The placeholder depends on the commenter's gender, and the comment index is passed
			// as the last argument.
			imageLoader.loadDrawableFromFario(aComment.getHeadImg(), holder.userHeadImg, UserUtils.getDefaultPhoto(aComment.getGender()), index);
			ret = convertView;
		}
		return ret;
	}
	private static class ViewCache{
		ImageView userHeadImg;
		TextView commentContent;
		TextView commentInfo;
		View commentSeparator;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Click positions are offset by two, not one: position 2 maps to comment 0; positions 0
		// and 1 and the footer row after the last comment are ignored.
		if(position>1&&position<=getCount()){
			int index = position-2;
			final ActivityComment aComment = getItem(index);
			context.onCommentItemClick(aComment,v);
		}
	}
}
