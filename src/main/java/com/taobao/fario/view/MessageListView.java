/*
 * Pull-down refresh list that uses the message page's header layout and writes the local time into
 * the header whenever a refresh completes.
 */
package com.taobao.fario.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.taobao.fario.R;

/**
 * 消息页的下拉刷新列表，下拉头用message_list_view_head，刷新完成后显示刷新时间
 */
public class MessageListView extends PullDownRefreshListView {

	private TextView lastUpdated;

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.message_list_view_head, R.id.message_head_tipsTextView);
		// The superclass constructor has already inflated head at this point.
		lastUpdated = (TextView) head.findViewById(R.id.message_head_lastUpdatedTextView);
	}

	@Override
	public void onRefreshComplete() {
		super.onRefreshComplete();
		lastUpdated.setText(DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis()));
	}
}
