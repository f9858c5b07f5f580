/*
 * Opens GroupDetailActivity for a tapped row of a pull-to-refresh group list, passing that row's
 * id as groupActId.
 */
package com.taobao.fario.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.taobao.fario.R;
import com.taobao.fario.activity.group.GroupDetailActivity;
import com.taobao.fario.adapter.GroupAdapterForPullDownRefreshListView;
import com.taobao.fario.beans.group.ActivityBase;

import java.util.List;

public class GroupAdapter extends GroupAdapterForPullDownRefreshListView
		implements AdapterView.OnItemClickListener {

	public GroupAdapter(Context context, List<ActivityBase> data) {
		super(context, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(context, GroupDetailActivity.class);
		// Any exception while reading the row's id, such as a position beyond getData, shows the
		// common_tips dialog and skips navigation; the cast needs the context to be an Activity.
		try {
			intent.putExtra("groupActId", getData().get(position).getId());
		} catch (Exception e) {
			((Activity) context).showDialog(R.string.common_tips);
			return;
		}
		context.startActivity(intent);
	}

}
