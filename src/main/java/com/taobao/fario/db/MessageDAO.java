/*
 * Contract for storing per-user messages: adding, removing, clearing, counting and reading them in
 * pages or by count, plus a notification string.
 */
package com.taobao.fario.db;

import com.taobao.fario.beans.message.Message;

import java.util.List;

public interface MessageDAO {

	void open();

	void close();

	void addMessage(int userId, Integer msgId, String notify, String message, Integer settingType, Integer type, Long createTime, Long timeToLive);

	void remove(Integer index);

	void deleteAll(int userId);

	List<Message> getMessage(Integer offset, Integer count, int userId);

	String getMessageNotification(int userId);

	List<Message> getMessage(Integer count, int userId);

	int count(int userId);

}
