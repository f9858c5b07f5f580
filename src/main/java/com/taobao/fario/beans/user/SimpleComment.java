package com.taobao.fario.beans.user;

/**
 * A comment on the activity; replyToUserId is 0 unless it answers someone.
 */
public class SimpleComment {
	private int userId;
	private String nickname;
	private String content;
	private int replyToUserId;
	private String replyToNickname;

	public int getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getContent() {
		return content;
	}

	public int getReplyToUserId() {
		return replyToUserId;
	}

	public String getReplyToNickname() {
		return replyToNickname;
	}
}
