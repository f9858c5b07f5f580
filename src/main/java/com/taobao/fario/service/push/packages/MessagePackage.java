package com.taobao.fario.service.push.packages;

/**
 * An item of the push sending queue. packageType: 0 poison (stops the sender), 1 heartbeat, 2
 * message; opt: 3 login, 4 point-to-point.
 */
public class MessagePackage {
	private int packageType;
	private int opt;
	private Integer senderId;
	private Integer receiverId;
	private String content;
	private int msgId;

	public int getPackageType() {
		return packageType;
	}

	public void setPackageType(int packageType) {
		this.packageType = packageType;
	}

	public int getOpt() {
		return opt;
	}

	public void setOpt(int opt) {
		this.opt = opt;
	}

	public void setSenderId(Integer senderId) {
		this.senderId = senderId;
	}

	public Integer getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(Integer receiverId) {
		this.receiverId = receiverId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
}
