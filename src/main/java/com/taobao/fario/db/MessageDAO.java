package com.taobao.fario.db;

import com.taobao.fario.beans.message.Message;

import java.util.List;

public interface MessageDAO {

	void open();

	void close();

	void addMessage(int messageType, Integer id, String text, String userId, Integer local_seq_id, Integer isRead, Long timestamp, Long seq_id);

	void remove(Integer userId);

	void deleteAll(int userId);

	List<Message> getMessage(Integer userId, Integer lastSeqId, int pageSize);

	String getMessageNotification(int userId);

	List<Message> getMessage(Integer userId, int pageSize);

	int count(int userid);

}
