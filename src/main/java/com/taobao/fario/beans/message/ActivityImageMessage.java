/*
 * Binds an ActivityImageMessage item to a list-row view and lays its image URLs out as a grid,
 * with the class acting as its own view holder. getConvertView inflates and caches the row, and
 * fillData needs that root. fillData shows the uploadU photo and nickname, a line with the image
 * count, the subject and the time, then arranges the images. One image fills
 * pictureContainerLayout, two share pictureContainerLayout1, and three or more fill up to three
 * rows of three through addActImage. drawBackGroundLayout resizes backgroundLayout to match the
 * count.
 */
package com.taobao.fario.beans.message;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.group.GroupDetailActivity;
import com.taobao.fario.activity.group.GroupImageGalleryActivity;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.usertrace.DeviceInfo;
import com.taobao.fario.view.RoundImageView;

import java.util.List;

public class ActivityImageMessage extends BaseMessage{

	@Override
	public void onClick(Context context, AdapterView<?> parent, int position, long id) {
		super.onClick(context, parent, position, id);
	}

	@Override
	public Class<? extends MessageViewCache> getViewCacheClass() {
		return ActivityImageMessage.class;
	}
	/**
	 * Row view inflated once by getConvertView; fillData dereferences it without a null check.
	 */
	private ViewGroup root;
	//动态提供者头像
	protected RoundImageView userHeadPhoto;
	// 用户性别
	private int gender;
	//用户名称
	private TextView userContent; 
	//消息内容
	private TextView adviceContent;
	//主题
	private TextView subjectContent;
	//日期
	private TextView timeContent;
	//活动Id
	private int activityId;
	//图片地址
	private List<String> images;
	//活动描述  主题
	private String subject;
	
	/**
	 * The uploadU id, nickname and photo URL feed the avatar and name, and the id and nickname are
	 * passed to UserGroupActivity.
	 */
	private int uploadUId;
	
	private String uploadUNick;
	
	private String uploadUPicUrl;
	
	/**
	 * Holds the image when there is exactly one; the three numbered containers are the rows used
	 * for two or more.
	 */
	private ViewGroup pictureContainerLayout;
	private ViewGroup pictureContainerLayout1;
	private ViewGroup pictureContainerLayout2;
	private ViewGroup pictureContainerLayout3;
	// images per row
	private static final int MAX_SIZE = 3;
	
	
	/**
	 * Its id anchors backgroundLayout, which setBackGroundLayout places below it.
	 */
	private RelativeLayout contentLayout;
	
	/**
	 * Resized by drawBackGroundLayout to suit the image count; with no images it keeps whatever
	 * params it had.
	 */
	private RelativeLayout backgroundLayout;
	
	
    public static final int DEFAULT_GROUP_IMAGE = R.drawable.group_default_image;
    

	/**
	 * Needs root from getConvertView, and the argument must be an ActivityImageMessage; listeners
	 * capture the argument, so clicks use the item bound last.
	 */
	@Override
	public void fillData(Message itemInfo) {
		root.setTag(this);
		// Runs before any view field is read; none is assigned in this class.
		BaseActivity.initView(this, root);
		final ActivityImageMessage cache = (ActivityImageMessage) itemInfo;
		imageLoader.loadDrawableFromFario(cache.getUploadUPicUrl(), userHeadPhoto, getDefualtPhoto(cache.getGender()),cache.getMsgId());
		// Each branch below shows only the containers it fills, so all four start hidden. A null or
		// empty image list leaves the grid hidden and the background layout as it was.
		pictureContainerLayout.setVisibility(View.GONE);
		pictureContainerLayout1.setVisibility(View.GONE);
		pictureContainerLayout2.setVisibility(View.GONE);
		pictureContainerLayout3.setVisibility(View.GONE);
		if(cache.getImages() != null && cache.getImages().size() > 0){
			int size = cache.getImages().size();
			// Resizes the background before images are added; the heights per count are in
			// drawBackGroundLayout.
			drawBackGroundLayout(size);
			// Sizes are unscaled units multiplied by density inside addActImage; a lone image is
			// 303.5 by 225 with no margins.
			if(size == 1){
				pictureContainerLayout.setVisibility(View.VISIBLE);
				pictureContainerLayout.removeAllViews();
				addActImage(pictureContainerLayout, cache.getImages().get(0), cache.getMsgId(),cache.getActivityId(),303.5f,225f,0,0);
			}else if(size == 2){
				// Two images share one row at 148 by 111 each, with a 7.5 right margin that only
				// the first gets.
				pictureContainerLayout1.setVisibility(View.VISIBLE);
				pictureContainerLayout1.removeAllViews();
				addActImage(pictureContainerLayout1, cache.getImages().get(0), cache.getMsgId(),cache.getActivityId(),148f,111f,7.5f,0);
				addActImage(pictureContainerLayout1, cache.getImages().get(1), cache.getMsgId(),cache.getActivityId(),148f,111f,0,0);
			}else if(size > 2){
				// up to three rows of three images; rows followed by another row get a bottom margin
				pictureContainerLayout1.setVisibility(View.VISIBLE);
				pictureContainerLayout1.removeAllViews();
				// i is the list index across all three loops, while size counts images not yet
				// placed; since size is at least 3 here, the first row is always full.
				int i = 0;
				for(i=0;i<MAX_SIZE;i++){
					if(size<=0){
						break;
					}
					// The bottom margin is chosen per image: 4 while more than three images remain
					// counting this one, else 0. With seven images, indexes 0 to 3 get 4 and 4 to
					// 6 get 0.
					if(size > MAX_SIZE){
						addActImage(pictureContainerLayout1, cache.getImages().get(i), cache.getMsgId(),cache.getActivityId(),98.667f,72.628f,4,4);
					}else{
						addActImage(pictureContainerLayout1, cache.getImages().get(i), cache.getMsgId(),cache.getActivityId(),98.667f,72.628f,4,0);
					}
					size--;
				}
				// Reached only with four or more images; this row takes list indexes 3 to 5.
				if(size > 0){
					pictureContainerLayout2.setVisibility(View.VISIBLE);
					pictureContainerLayout2.removeAllViews();
					for(i=MAX_SIZE;i<MAX_SIZE*2;i++){
						if(size<=0){
							break;
						}
						if(size > MAX_SIZE){
							addActImage(pictureContainerLayout2, cache.getImages().get(i), cache.getMsgId(),cache.getActivityId(),98.667f,72.628f,4,4);
						}else{
							addActImage(pictureContainerLayout2, cache.getImages().get(i), cache.getMsgId(),cache.getActivityId(),98.667f,72.628f,4,0);
						}
						size--;
					}
					// This row takes indexes 6 to 8; indexes from 9 on are never placed, so at
					// most nine images appear.
					if(size > 0){
						pictureContainerLayout3.setVisibility(View.VISIBLE);
						pictureContainerLayout3.removeAllViews();
						for(i=MAX_SIZE*2;i<MAX_SIZE*3;i++){
							if(size<=0){
								break;
							}
							addActImage(pictureContainerLayout3, cache.getImages().get(i), cache.getMsgId(),cache.getActivityId(),98.667f,72.628f,4,0);
							size--;
						}
					}
				}
			}
		}
		
		userContent.setText(cache.getUploadUNick());
		// Counts the whole list, so the text can exceed the nine images shown; a null list gives 0
		// instead of an exception.
		int imageCount = cache.getImages() == null ? 0 : cache.getImages().size();
		adviceContent.setText("上传了"+ imageCount + "张图片至结伴");
		subjectContent.setText(cache.getSubject());
		timeContent.setText(cache.getCreateTime());
		
		// The photo and the nickname get identical listeners opening UserGroupActivity with the
		// uploadU id and nickname.
		userHeadPhoto.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserGroupActivity.class);
				intent.putExtra("userId",cache.getUploadUId());
				intent.putExtra("nickname", cache.getUploadUNick());
				context.startActivity(intent);
			}
		});
		userContent.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserGroupActivity.class);
				intent.putExtra("userId",cache.getUploadUId());
				intent.putExtra("nickname", cache.getUploadUNick());
				context.startActivity(intent);
			}
		});
		// Clicking the subject opens GroupDetailActivity with the activity id as "groupActId".
		subjectContent.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, GroupDetailActivity.class);
				intent.putExtra("groupActId",cache.getActivityId());
				context.startActivity(intent);
			}
		});
	}
	
	@Override
	public View getRoot() {
		return root;
	}

	/**
	 * Inflates on the first call only; if inflation throws, the trace is printed, null is returned
	 * and the next call retries.
	 */
	@Override
	public View getConvertView() {
		if (root == null) {
			try {
				root = (ViewGroup) inflater.inflate(R.layout.activity_image_message_item_view, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return root;
	}
	
	/**
	 * Adds one centre-cropped image, multiplying width, height and margins by the density from
	 * DeviceInfo and truncating to int: at 2.0, 98.667 by 72.628 becomes 197 by 145 pixels. A
	 * click opens GroupImageGalleryActivity with the activity id, am_i_in_Activity set to true and
	 * the URL as selectedUrl.
	 */
	private void addActImage(ViewGroup layout, final String imageUrl , int msgId,final int groupActId,float width, float height,float marginRight,float marginBottom) {
		// Skips the image once the layout holds three children, which relies on fillData calling
		// removeAllViews before filling it.
		if (layout.getChildCount() < MAX_SIZE) {
			ImageView imageView = new ImageView(context);
			float ratio = DeviceInfo.getInstance().getDeviceDensity();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (width * ratio), (int) (height * ratio));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			lp.gravity = Gravity.LEFT;
			lp.rightMargin = (int) (marginRight*ratio);
			lp.bottomMargin = (int)(marginBottom*ratio);
			imageLoader.loadDrawableFromFario(imageUrl, imageView, DEFAULT_GROUP_IMAGE, msgId);
			layout.addView(imageView, lp);
			
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, GroupImageGalleryActivity.class);
					intent.putExtra("groupActId",groupActId);
					intent.putExtra("am_i_in_Activity",true);
					intent.putExtra("selectedUrl", imageUrl);
					context.startActivity(intent);
				}
			});
		}
	}
	
	
	
	/**
	 * Replaces backgroundLayout's params with full parent width and density-scaled height, plus
	 * margins of 5 left, 2.67 bottom, 2 right and -11 top; the negative top margin pulls it up
	 * toward contentLayout. The BELOW rule is added each call because the old params are
	 * discarded.
	 */
	private void setBackGroundLayout(int width,int height){
		float screenRatio = DeviceInfo.getInstance().getDeviceDensity();
		RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				(int)(height*screenRatio));
		layParams.leftMargin = (int)(5*screenRatio);
		layParams.bottomMargin = (int)(2.67*screenRatio);
		layParams.topMargin=(int)(-11*screenRatio);
		layParams.rightMargin = (int)(2*screenRatio);
		layParams.addRule(RelativeLayout.BELOW, this.contentLayout.getId());
		backgroundLayout.setLayoutParams(layParams);
	}
	
	/**
	 * Picks a height per image count: 1 gives 233, 2 gives 119, 3 gives 80, 4 to 6 give 156 and 7
	 * or more give 232; five images, two grid rows, take 156. A count of 0 or less matches no
	 * branch and changes nothing.
	 */
	private void drawBackGroundLayout(int size){
		int width = 310;
		int height;
		if(size == 1){
			height = 233;
			setBackGroundLayout(width, height);
		}else if(size == 2){
			height = 119;
			setBackGroundLayout(width, height);
		}else if(size == 3){
			height = 80;
			setBackGroundLayout(width, height);
		}else if(size >3 &&size<7){
			height = 156;
			setBackGroundLayout(width, height);
		}else if(size > 6){
			height = 232;
			setBackGroundLayout(width, height);
		}
	}

	public int getActivityId() {
		return activityId;
	}
	

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}
	

	public String getSubject() {
		return subject;
	}
	

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getUploadUNick() {
		return uploadUNick;
	}


	public void setUploadUNick(String uploadUNick) {
		this.uploadUNick = uploadUNick;
	}


	public int getUploadUId() {
		return uploadUId;
	}


	public void setUploadUId(int uploadUId) {
		this.uploadUId = uploadUId;
	}

	public String getUploadUPicUrl() {
		return uploadUPicUrl;
	}


	public void setUploadUPicUrl(String uploadUPicUrl) {
		this.uploadUPicUrl = uploadUPicUrl;
	}


	public int getGender() {
		return gender;
	}
	

	public void setGender(int gender) {
		this.gender = gender;
	}
	/**
	 * May be null; fillData checks for that both before the grid and in the count text.
	 */
	public List<String> getImages() {
		return images;
	}


	public void setImages(List<String> images) {
		this.images = images;
	}
	
}
