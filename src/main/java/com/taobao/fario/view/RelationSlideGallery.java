/*
 * Gallery that, when enabled with setCanSlide, turns each fling into opening UserRelationActivity
 * for the shown user. setUserInfo must supply a user before any fling while sliding is enabled,
 * because onFling reads its id and nickname.
 */
package com.taobao.fario.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.taobao.fario.activity.user.UserRelationActivity;
import com.taobao.fario.beans.UserInfo;

public class RelationSlideGallery extends Gallery{

	private Context context;

	/**
	 * 是否可滑动进入
	 */
	private boolean canSlide;

	/**
	 * 当前显示的用户
	 */
	private UserInfo userInfo;

	public RelationSlideGallery(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public RelationSlideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public RelationSlideGallery(Context context) {
		super(context);
		this.context = context;
	}

	void trackMotionScroll(int deltaX) {
	}

	/**
	 * Always returns true without calling the Gallery's own fling handling, so the fling is
	 * consumed here whether or not sliding is enabled.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		/**
		 * 对滑动手势进行跳转
		 */
		if (canSlide) {
			// The fling direction only picks the relation_range extra, 10 or 8; the id and
			// nickname are passed either way.
			boolean isLeft = isScrollingLeft(e1, e2);
			if (isLeft) {
				Intent next = new Intent();
				next.setClass(context, UserRelationActivity.class);
				next.putExtra("userId", userInfo.getId());
				next.putExtra("nickname", userInfo.getNickname());
				next.putExtra("relation_range", 10);
				context.startActivity(next);
			} else {
				Intent next = new Intent();
				next.setClass(context, UserRelationActivity.class);
				next.putExtra("userId", userInfo.getId());
				next.putExtra("nickname", userInfo.getNickname());
				next.putExtra("relation_range", 8);
				context.startActivity(next);
			}
		}
		return true;
	}
	
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public void setCanSlide(boolean canSlide) {
		this.canSlide = canSlide;
	}

	/**
	 * True when the gesture ended to the right of where it started.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}
}
