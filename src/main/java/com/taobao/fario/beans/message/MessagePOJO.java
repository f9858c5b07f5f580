package com.taobao.fario.beans.message;

import java.util.Date;

/**
 * A message of the poll reply. messageType 0 is a promotion; messageSettingType, when set, is the
 * setting that lets the user turn such messages off; timeToLive is in seconds.
 */
public class MessagePOJO {
	private Integer msgId;
	private String notification;
	private String body;
	private Integer messageSettingType;
	private int messageType;
	private Date gmtcreate;
	private long timeToLive;

	public Integer getMsgId() {
		return msgId;
	}

	public String getNotification() {
		return notification;
	}

	public String getBody() {
		return body;
	}

	public Integer getMessageSettingType() {
		return messageSettingType;
	}

	public int getMessageType() {
		return messageType;
	}

	public Date getGmtcreate() {
		return gmtcreate;
	}

	public long getTimeToLive() {
		return timeToLive;
	}
}
