/*
 * Holds one message received on the push socket: content, creation time, sender, receiver and
 * message id. It is Serializable so it can travel in Intent extras or an object stream.
 */
package com.taobao.fario.beans.message;

import java.io.Serializable;
import java.util.Date;

/**
 * A message received on the push socket.
 */
public class RealTimeMessage implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized copies readable when fields change in compatible
	 * ways.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field has a setter but no getter in this class.
	 */
	private String content;
	private Date createTime;
	private int sender;
	private int receiver;
	private int msgId;

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setSender(int sender) {
		this.sender = sender;
	}

	public void setReceiver(int receiver) {
		this.receiver = receiver;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
}
