/*
 * ListView whose header is hidden above its first row by a negative top padding. While the first
 * item is visible, a downward drag reveals the header at half the finger distance, and each state
 * change updates the tip text, arrow and progress bar. Lifting once pulled past the header height
 * shows the header fully, enters the refreshing state and calls the listener, and
 * onRefreshComplete hides it again. firstItem changes only when the owner forwards its scroll
 * callbacks to onScroll.
 */
package com.taobao.fario.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.fario.R;

/**
 * 下拉刷新列表：自带一个下拉头（位置0），拉过头部高度后松开即调用OnRefreshListener.onRefresh()。
 * 使用者需把自己的onScroll转给本类的onScroll，刷新结束后调用onRefreshComplete()。
 */
public class PullDownRefreshListView extends ListView {

	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	protected View head;
	private TextView tips;
	private View arrow, progress;
	private int headHeight;
	private int state = DONE;
	/**
	 * -1 means no drag is being tracked.
	 */
	private int startY = -1;
	private int firstItem;
	private OnRefreshListener onRefreshListener;

	public PullDownRefreshListView(Context context, AttributeSet attrs) {
		this(context, attrs, R.layout.list_view_head, R.id.head_tipsTextView);
	}

	protected PullDownRefreshListView(Context context, AttributeSet attrs, int headLayout, int tipsId) {
		super(context, attrs);
		head = LayoutInflater.from(context).inflate(headLayout, this, false);
		tips = (TextView) head.findViewById(tipsId);
		arrow = head.findViewById(R.id.head_arrowImageView);
		progress = head.findViewById(R.id.head_progressBar);
		// Unspecified measure specs give the header's natural height before any layout.
		head.measure(0, 0);
		headHeight = head.getMeasuredHeight();
		addHeaderView(head, null, false);
		setState(DONE, -headHeight);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItem = firstVisibleItem;
	}

	public void onRefreshComplete() {
		setState(DONE, -headHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While refreshing, touches go straight to the list and the header stays put.
		if (state != REFRESHING) {
			int y = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = firstItem == 0 ? y : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that began mid-list starts tracking once the top item comes into view.
				if (startY < 0 && firstItem == 0) {
					startY = y;
				}
				if (startY >= 0) {
					// Example: with an 80 px header, a finger moved 300 px down gives a pull of
					// 150, which is over 80, so the state is RELEASE with top padding 70.
					int pull = Math.max((y - startY) / 2, 0);
					setState(pull == 0 ? DONE : pull > headHeight ? RELEASE : PULL, pull - headHeight);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				// A cancel never refreshes, even past the threshold.
				boolean refresh = state == RELEASE && ev.getAction() == MotionEvent.ACTION_UP;
				setState(refresh ? REFRESHING : DONE, refresh ? 0 : -headHeight);
				if (refresh && onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void setState(int newState, int top) {
		head.setPadding(0, top, 0, 0);
		// Padding follows every move, but texts and icons change only when the state changes.
		if (newState == state) {
			return;
		}
		state = newState;
		tips.setText(state == RELEASE ? R.string.release_to_refresh
				: state == REFRESHING ? R.string.refreshing : R.string.pull_down_to_refresh);
		arrow.setVisibility(state == REFRESHING ? GONE : VISIBLE);
		arrow.setRotation(state == RELEASE ? 180 : 0);
		progress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
