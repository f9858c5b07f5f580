/*
 * Lists map points of interest inside SelectPlaceActivity, each row showing the name and address.
 * The arrow image on a row hides the keyboard, hides the list and centres the map on that point. A
 * tap elsewhere on the row opens the activity's point dialog instead. setInflater must be called
 * before the first getView.
 */
package com.taobao.fario.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.MKPoiInfo;
import com.taobao.fario.R;
import com.taobao.fario.activity.group.SelectPlaceActivity;

import java.util.List;

public class GroupMapAdapter extends FarioAdapter<MKPoiInfo> implements AdapterView.OnItemClickListener {
	protected LayoutInflater inflater;
	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	private List<MKPoiInfo> data;
	private SelectPlaceActivity context;
	public GroupMapAdapter(SelectPlaceActivity context,List<MKPoiInfo> data) {
		super(context, 0, data);
		this.data = data;
		this.context = context;
	}
	public List<MKPoiInfo> getData(){
		return data;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_map_list_item_layout, null);
			holder = new ViewCache();
			holder.addressTextView = (TextView) convertView.findViewById(R.id.address_text_view);
			holder.msgTextView = (TextView) convertView.findViewById(R.id.msg_text_view);
			holder.mapEnterImage = (ImageView) convertView.findViewById(R.id.map_enter_image);
			convertView.setTag(holder);
		}else {
			holder = (ViewCache) convertView.getTag();
		}
		
		final MKPoiInfo mkPoiInfo = getItem(position);
		holder.msgTextView.setText(mkPoiInfo.name);
		holder.addressTextView.setText(mkPoiInfo.address);
		
		holder.mapEnterImage.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the down and up events swap the background; returning false leaves the
				// event to the view, so the click listener below still fires.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.map_enter_pressed);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.map_enter);
				}
				return false;
			}
			
		});
		// Rebound on every bind so a recycled row acts on its current point.
		holder.mapEnterImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				context.hideSoftInput(v);
				context.setMapListVisibility(false);
				context.setMapCenter(mkPoiInfo);
			}});
		return convertView;
	}
	
	class ViewCache{
		TextView msgTextView;
		TextView addressTextView;
		ImageView mapEnterImage;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MKPoiInfo mkPoiInfo = getItem(position);
		
		context.hideSoftInput(view);
		// The dialog gets the point's coordinates plus a message and an address that the activity
		// derives from the same point. Unlike the arrow, this leaves the list's visibility alone.
		context.showPoiDialog(mkPoiInfo.pt, context.obtainMsg(mkPoiInfo), context.obtainAddress(mkPoiInfo));
	}
}
