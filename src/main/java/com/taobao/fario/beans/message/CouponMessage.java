/*
 * Carries a coupon offer (shop name, address, picture, price, distance, coordinates) and renders
 * it as a list row, acting as its own view holder like the other BaseMessage types. fillData
 * copies another instance's fields into the widgets and wires two buttons that both open
 * GroupCreateEditActivity with state 2 and the coupon attached. Implementing Parcelable lets the
 * whole item travel in that Intent, and writeToParcel and CREATOR must keep the same field order.
 * As with the other types, the order of calls is getViewCache, then getConvertView, then fillData.
 */
package com.taobao.fario.beans.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.group.GroupCreateEditActivity;
import com.taobao.fario.view.RoundImageView;

public class CouponMessage extends BaseMessage implements Parcelable {

	/**
	 * Declared because Message extends Serializable.
	 */
	private static final long serialVersionUID = -201268395517832014L;

	public static final int DEFAULT_GROUP_IMAGE = R.drawable.group_default_image;

	/**
	 * Lazily inflated row that stays null until getConvertView succeeds.
	 */
	private ViewGroup root;

	/**
	 * None of the widget fields are assigned here; fillData uses them after
	 * BaseActivity.initView(this, root).
	 */
	private TextView timeContent;
	private TextView whereContent;
	private TextView subjectContent;
	private TextView priceContent;
	private ImageView couponPic;
	private TextView userContent;
	protected RoundImageView userHeadPhoto;
	private Button positive;
	private Button inviteFriends;
	private TextView distanceContent;

	private String name;// 名称

	private String address;// 地址

	private String telephone;// 电话号码

	private String distance;// 距离

	/**
	 * Not written to the Parcel, so a copy read back through CREATOR holds 0.0.
	 */
	private double jpmGoodrate;// 推荐指数

	private double discount;// 折扣

	private String picURL;// 图片URL

	private double reservePrice;// 原价格

	private String price;// 现价格

	private String detail;// 详情

	private int gender;

	private double latitude;// 纬度

	private double longitude;// 经度

	@Override
	public void onClick(Context context, AdapterView<?> parent, int position, long id) {
		super.onClick(context, parent, position, id);
	}

	@Override
	public Class<? extends MessageViewCache> getViewCacheClass() {
		return CouponMessage.class;
	}

	@Override
	public void fillData(Message itemInfo) {
		root.setTag(this);
		BaseActivity.initView(this, root);
		// Throws ClassCastException for any other Message type.
		final CouponMessage cache = (CouponMessage) itemInfo;
		// No URL is passed for the avatar, only the gender-based default drawable; for example,
		// gender 1 gives the boy photo.
		imageLoader.loadDrawableFromFario(null, userHeadPhoto, getDefualtPhoto(cache.getGender()), cache.getMsgId());
		imageLoader.loadDrawableFromFario(cache.getPicURL(), couponPic, DEFAULT_GROUP_IMAGE, cache.getMsgId());
		// A fixed literal label, not taken from any field.
		userContent.setText("左右");
		subjectContent.setText(cache.getName());
		whereContent.setText(cache.getAddress());
		// String concatenation means a price of "25" shows as "￥25" and a null price as "￥null".
		priceContent.setText("￥" + cache.getPrice());
		timeContent.setText(cache.getCreateTime());
		distanceContent.setText(cache.getDistance());
		// Both buttons build the same Intent: state 2 plus this item under the "coupon" key, which
		// is unparcelled through CREATOR.
		inviteFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, GroupCreateEditActivity.class);
				intent.putExtra("state", 2);
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("coupon", cache);
				intent.putExtras(mBundle);
				context.startActivity(intent);
			}
		});
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, GroupCreateEditActivity.class);
				intent.putExtra("state", 2);
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("coupon", cache);
				intent.putExtras(mBundle);
				context.startActivity(intent);
			}
		});
		// Swaps the left button background on press and release; returning false leaves the event
		// unconsumed, so the click listener above still fires.
		inviteFriends.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.message_btn_left_pressed);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.message_btn_left);
				}
				return false;
			}
		});
		// Same pressed and released background swap for the right-hand button.
		positive.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.message_btn_right_pressed);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.message_btn_right);
				}
				return false;
			}
		});
	}

	@Override
	public View getRoot() {
		return root;
	}

	@Override
	public View getConvertView() {
		// Inflates only once; on an exception the trace is printed and null is returned.
		if (root == null) {
			try {
				root = (ViewGroup) inflater.inflate(R.layout.coupon_message_item_view, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return root;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match createFromParcel exactly, because Parcel reads by position;
		// inserting or reordering a field on one side only shifts every later value.
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(telephone);
		dest.writeString(picURL);
		dest.writeString(detail);
		dest.writeDouble(discount);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(distance);
		dest.writeString(price);
		dest.writeString(createTime);
		// index is an Integer unboxed by writeInt, so it must be non-null before parceling, or
		// this throws NullPointerException.
		dest.writeInt(index);
		dest.writeInt(msgId);
		dest.writeInt(gender);
		dest.writeDouble(reservePrice);
	}

	public static final Parcelable.Creator<CouponMessage> CREATOR = new Creator<CouponMessage>() {

		@Override
		public CouponMessage createFromParcel(Parcel source) {
			// Builds a detached object in which context, inflater, loader and widgets are not
			// restored, so getViewCache must be called before it can render.
			CouponMessage cm = new CouponMessage();
			cm.name = source.readString();
			cm.address = source.readString();
			cm.telephone = source.readString();
			cm.picURL = source.readString();
			cm.detail = source.readString();
			cm.discount = source.readDouble();
			cm.latitude = source.readDouble();
			cm.longitude = source.readDouble();
			cm.distance = source.readString();
			cm.price = source.readString();
			cm.createTime = source.readString();
			cm.index = source.readInt();
			cm.msgId = source.readInt();
			cm.gender = source.readInt();
			cm.reservePrice = source.readDouble();
			return cm;
		}

		@Override
		public CouponMessage[] newArray(int size) {
			return new CouponMessage[size];
		}

	};

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public double getJpmGoodrate() {
		return jpmGoodrate;
	}

	public void setJpmGoodrate(double jpmGoodrate) {
		this.jpmGoodrate = jpmGoodrate;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public String getPicURL() {
		return picURL;
	}

	public void setPicURL(String picURL) {
		this.picURL = picURL;
	}

	public double getReservePrice() {
		return reservePrice;
	}

	public void setReservePrice(double reservePrice) {
		this.reservePrice = reservePrice;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

}
