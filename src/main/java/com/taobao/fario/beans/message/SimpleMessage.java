/*
 * Represents a text message in a list and also acts as its own view holder: getViewCacheClass
 * names this class, getConvertView inflates the row layout once and keeps it in root, and fillData
 * copies another SimpleMessage's data into those views. A message whose sender id is above zero
 * shows the sender's photo and nickname, and tapping either opens UserGroupActivity for that user.
 * Any other message is shown as a system message with a default photo. Tapping the content area
 * may start an activity whose class is resolved by name, with the message's params passed as
 * intent extras.
 */
package com.taobao.fario.beans.message;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.user.UserGroupActivity;
import com.taobao.fario.view.RoundImageView;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SimpleMessage extends BaseMessage {
	/**
	 * Row views held by this object; root is reused across fillData calls, so each branch in
	 * fillData has to reset whatever an earlier item set on them.
	 */
	private ViewGroup root;
	private RoundImageView userHeadPhoto;
	private TextView userContent;
	private TextView mainContent;
	private TextView timeContent;
	private RelativeLayout contentLayout;

	/** 发送者昵称 */
	private String senderNick;
	/** 发送者头像地址 */
	private String senderHeadPicUrl;
	/** 发送者id */
	private Integer senderUserId;
	/** 发送者性别 */
	private Integer senderGender;
	/** 所跳转的页面Activity名 */
	private String acitivityName;
	/** 所跳转的页面Activity类 */
	private Class objActivity;
	/** 消息内容 */
	private String content;
	/** 活动所需要传递的参数 */
	Map<String, Object> params;

	/** 是否允许回消息 */
	private boolean canReply;

	/** 是否阅读后删除 */
	private Boolean delAfterRead;
	/** 是否点击后就删除消息 */
	private Boolean delAfterOpts;

	@Override
	public void onClick(Context context, AdapterView<?> parent, int position,
			long id) {
		super.onClick(context, parent, position, id);
	}

	/**
	 * Returns this class itself, because the message object doubles as the cache that holds its
	 * row's views.
	 */
	@Override
	public Class<? extends MessageViewCache> getViewCacheClass() {
		return SimpleMessage.class;
	}

	/**
	 * Binds itemInfo onto this object's views. itemInfo must be a SimpleMessage, or the cast
	 * throws ClassCastException. Data is read from the item (cache), while the views belong to
	 * this object.
	 */
	@Override
	public void fillData(Message itemInfo) {
		root.setTag(this);
		BaseActivity.initView(this, root);
		final SimpleMessage cache = (SimpleMessage) itemInfo;
		// A sender id above zero marks a user message; null, zero or a negative id falls to the
		// system branch.
		if (cache.getSenderUserId() != null && cache.getSenderUserId() > 0) {
			imageLoader.loadDrawableFromFario(cache.getSenderHeadPicUrl(),
					userHeadPhoto, getDefualtPhoto(cache.getSenderGender()),
					cache.getMsgId());
			userContent.setText(cache.getSenderNick());
			userHeadPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(cache.context, UserGroupActivity.class);
					intent.putExtra("userId", cache.getSenderUserId());
					intent.putExtra("nickname", cache.getSenderNick());
					cache.context.startActivity(intent);
				}
			});
			userContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(cache.context, UserGroupActivity.class);
					intent.putExtra("userId", cache.getSenderUserId());
					intent.putExtra("nickname", cache.getSenderNick());
					cache.context.startActivity(intent);
				}
			});
		} else {
			imageLoader.loadDrawableFromFario(null, userHeadPhoto,
					R.drawable.user_default_photo_girl_new, cache.getMsgId());
			userContent.setText("系统");
			// Listeners are cleared and clickability turned off because these views may still
			// carry listeners from a user message filled into them earlier.
			userHeadPhoto.setOnClickListener(null);
			userHeadPhoto.setClickable(false);
			userContent.setOnClickListener(null);
			userContent.setClickable(false);
		}
		timeContent.setText(cache.getCreateTime());
		// content is parsed as HTML, so any markup in it is rendered as styled text rather than
		// shown literally.
		mainContent.setText(Html.fromHtml(cache.content));
		if (cache.getDelAfterRead() != null && cache.getDelAfterRead()) {

		}
		// Reply-enabled messages from a real sender take this branch, so the activity jump below
		// is only reached when replying is off or the sender is the system.
		if (cache.isCanReply() && cache.getSenderUserId() != null
				&& cache.getSenderUserId() > 0) {
			contentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		} else if (cache.getAcitivityName() != null
				&& cache.getAcitivityName().length() > 0) {
			try {
				// The name must be fully qualified. A failed lookup is swallowed, and because
				// objActivity belongs to this view object rather than the item, it then keeps any
				// class an earlier fill resolved.
				objActivity = Class.forName(cache.getAcitivityName());
			} catch (ClassNotFoundException e) {
			}
			if (objActivity != null)
				contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, objActivity);

						if (cache.getParams() != null) {
							for (Map.Entry<String, Object> entry : cache
									.getParams().entrySet()) {
								// Only String and Integer values become extras: params {id=5,
								// name="a", top=true} put id and name on the intent and drop top.
								if (entry.getValue() instanceof String) {
									intent.putExtra(entry.getKey(),
											(String) entry.getValue());
								} else if (entry.getValue() instanceof Integer) {
									intent.putExtra(entry.getKey(),
											(Integer) entry.getValue());
								}
							}
						}
						context.startActivity(intent);
						if (cache.getDelAfterOpts() != null
								&& cache.getDelAfterOpts()) {

						}
					}
				});
		}
	}

	@Override
	public ViewGroup getRoot() {
		return root;
	}

	@Override
	@JsonIgnore
	public View getConvertView() {
		// Inflates only on first call and caches the result. If inflation throws, the stack trace
		// is printed and null is returned, and a later call tries again. @JsonIgnore keeps Jackson
		// from treating this view as message data.
		if (root == null) {
			try {
				root = (ViewGroup) inflater.inflate(
						R.layout.simple_message_item_view, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return root;
	}

	public String getSenderNick() {
		return senderNick;
	}

	public void setSenderNick(String senderNick) {
		this.senderNick = senderNick;
	}

	public String getSenderHeadPicUrl() {
		return senderHeadPicUrl;
	}

	public void setSenderHeadPicUrl(String senderHeadPicUrl) {
		this.senderHeadPicUrl = senderHeadPicUrl;
	}

	public Integer getSenderUserId() {
		return senderUserId;
	}

	public void setSenderUserId(Integer senderUserId) {
		this.senderUserId = senderUserId;
	}

	public Integer getSenderGender() {
		return senderGender;
	}

	public void setSenderGender(Integer senderGender) {
		this.senderGender = senderGender;
	}

	public String getAcitivityName() {
		return acitivityName;
	}

	public void setAcitivityName(String acitivityName) {
		this.acitivityName = acitivityName;
	}

	public Class getObjActivity() {
		return objActivity;
	}

	public void setObjActivity(Class objActivity) {
		this.objActivity = objActivity;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isCanReply() {
		return canReply;
	}

	public void setCanReply(boolean canReply) {
		this.canReply = canReply;
	}

	public Boolean getDelAfterRead() {
		return delAfterRead;
	}

	public void setDelAfterRead(Boolean delAfterRead) {
		this.delAfterRead = delAfterRead;
	}

	public Boolean getDelAfterOpts() {
		return delAfterOpts;
	}

	public void setDelAfterOpts(Boolean delAfterOpts) {
		this.delAfterOpts = delAfterOpts;
	}

}
