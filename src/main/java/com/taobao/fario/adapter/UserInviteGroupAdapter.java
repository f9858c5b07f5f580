/*
 * Shows a checklist of activities, each row a subject and a checkbox image, and keeps which ones
 * are checked in a map from item to Boolean. Clicking a row flips its entry and redraws only that
 * row's checkbox. Callers read the result through isSelectActivityBase and getSelectActivityBases,
 * or preload it with setActivityBaseStatus. The inflater must be set before the list first draws.
 */
package com.taobao.fario.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.beans.group.ActivityBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class UserInviteGroupAdapter extends ArrayAdapter<ActivityBase> implements
		AdapterView.OnItemClickListener {

	private List<ActivityBase> data;
	private Context context;
	protected LayoutInflater inflater;
	/**
	 * Keyed by the item objects, so lookups depend on how ActivityBase defines equality; an item
	 * with no entry counts as unchecked.
	 */
	private HashMap<ActivityBase, Boolean> activityBaseStatus = new HashMap<ActivityBase, Boolean>();

	public UserInviteGroupAdapter(Context context, List<ActivityBase> objects) {
		super(context, 0, objects);
		this.data = objects;
		this.context = context;
	}

	/**
	 * Replaces the whole map rather than merging, so clicks recorded in the old map no longer
	 * count here.
	 */
	public void setActivityBaseStatus(HashMap<ActivityBase, Boolean> activityBaseStatus) {
		this.activityBaseStatus = activityBaseStatus;
	}
	
	public List<ActivityBase> getData() {
		return data;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	/**
	 * True as soon as any entry is true; an empty map, or one holding only false, gives false.
	 */
	public boolean isSelectActivityBase() {
		Collection<Boolean> status = activityBaseStatus.values();
		for (Boolean bool : status) {
			if (bool) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a new list of the items mapped to true, in the map's iteration order rather than
	 * list order; with nothing checked the list is empty.
	 */
	public List<ActivityBase> getSelectActivityBases() {
		List<ActivityBase> list = new ArrayList<ActivityBase>();

		if (isSelectActivityBase()) {

			Set<ActivityBase> activityBases = activityBaseStatus.keySet();

			for (ActivityBase activityBase : activityBases) {
				if (activityBaseStatus.get(activityBase)) {
					list.add(activityBase);
				}
			}
		}
		return list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_invite_group_list_item_layout, null);
			holder = new ViewCache();
			holder.statusImageView = (ImageView) convertView.findViewById(R.id.status_image_view);
			holder.subjectTextView = (TextView) convertView.findViewById(R.id.subject_text_view);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewCache) convertView.getTag();
		}
		ActivityBase activityBase = getItem(position);
		holder.subjectTextView.setText(Html.fromHtml(activityBase.getSubject()));
		// An item with no entry shows unchecked, the same as one mapped to false.
		holder.statusImageView.setImageResource(activityBaseStatus.containsKey(activityBase) && activityBaseStatus.get(activityBase)
				? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ActivityBase activityBase = getItem(position);
		// The clicked view must be a row built by getView, so that its tag holds a ViewCache.
		ViewCache viewCache = (ViewCache) view.getTag();
		
		// Flips the entry: checked becomes false, unchecked or absent becomes true, and the
		// checkbox image is set directly so no full refresh is needed.
		if (activityBaseStatus.containsKey(activityBase) && activityBaseStatus.get(activityBase)) {
			activityBaseStatus.put(activityBase, false);
			viewCache.statusImageView.setImageResource(R.drawable.checkbox_unchecked);
		} else {
			activityBaseStatus.put(activityBase, true);
			viewCache.statusImageView.setImageResource(R.drawable.checkbox_checked);
		}
	}

	class ViewCache {
		ImageView statusImageView;
		TextView subjectTextView;
	}
}
