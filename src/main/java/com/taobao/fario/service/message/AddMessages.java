/*
 * Stores a batch of pushed messages for one user, then tells the rest of the app what changed. run
 * parses the JSON payload into MessagePOJO objects and filters each one by the user's per-type
 * settings and by the shared PromotionLock. Accepted messages are written through MessageDAO.
 * Comparing the stored count before and after decides between a "not needed" broadcast and a count
 * update plus a notification through FarioNotification.
 */
package com.taobao.fario.service.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.taobao.fario.beans.message.MessagePOJO;
import com.taobao.fario.db.MessageDAO;
import com.taobao.fario.utils.ParseJson;

import java.util.HashMap;
import java.util.List;

public class AddMessages implements Runnable {
	private Context mContext = null;
	private SharedPreferences.Editor editor = null;
	private MessageDAO messageDAO = null;
	private String messagesResult = null;
	private Integer userId = null;
	private HashMap<Integer, Boolean> messageSettingMap = null;
	private PromotionLock  promotionLock = null;

	public AddMessages(Context mContext, SharedPreferences.Editor editor,
			MessageDAO messageDAO, HashMap<Integer, Boolean> messageSettingMap,
			PromotionLock promotionLock,
			Integer userId, String messagesResult) {
		this.mContext = mContext;
		this.editor = editor;
		this.messageDAO = messageDAO;
		this.messageSettingMap = messageSettingMap;
		this.promotionLock = promotionLock;
		this.userId = userId;
		this.messagesResult = messagesResult;
	}

	@Override
	public void run() {
		// Read before any insert so the unchanged-count check at the end can tell whether this
		// batch stored anything.
		int preCount = messageDAO.count(userId);
		boolean addNewMessage = false;
		int newCount = 0;
		List<MessagePOJO> messages = null;
		try {
			ParseJson parseJson = new ParseJson(
					messagesResult, MessagePOJO.class);
			messages = parseJson.readValue(List.class);
		} catch (Exception e) {
			messages = null;
		}

		if (messages != null && messages.size() > 0) {
			// Any exception inside the loop, such as a missing creation date, ends it; messages
			// stored before that point stay stored.
			try {
				for (MessagePOJO messagePOJO : messages) {
					Integer settingType = messagePOJO.getMessageSettingType(); 
					Boolean allowed = null;
					if (settingType == null) {
						allowed = true;
					} else {
						// A setting type absent from the map yields null, which the check below
						// treats as allowed.
						allowed = messageSettingMap.get(settingType);
					}
					if(messagePOJO != null
							&& messagePOJO.getMessageType() == 0){
						// Each passing call stamps the current time, so within one two-hour window
						// at most the first type-0 message reaching this check gets through.
						if (!promotionLock.canReceivePromotion()) {
							allowed = false;
						}
					}
					if (allowed == null || allowed) {
						messageDAO.addMessage(userId,
								messagePOJO.getMsgId(),
								messagePOJO.getNotification(),
								messagePOJO.getBody(),
								messagePOJO.getMessageSettingType(),
								messagePOJO.getMessageType(),
								messagePOJO.getGmtcreate().getTime(),
								messagePOJO.getTimeToLive());
						addNewMessage = true;
						newCount++;
					}
				}
			} catch (Exception e) {
				//DO Nothing
			}
		}
		if (preCount == messageDAO.count(userId) && !addNewMessage) {
			Intent intent = new Intent("com.taobao.fario.ACTION_MESSAGE_NOT_NEED");
			mContext.sendBroadcast(intent);
		} else {
			int msgCount = messageDAO.count(userId);
			FarioNotification.updateMessageCount(mContext,
					editor,
					msgCount, newCount);
			// With exactly one stored message, that message's own text is shown; otherwise the
			// count notification appears only when this batch added something.
			if (msgCount == 1) {
				FarioNotification.notificationMsg(mContext,
						messageDAO.getMessageNotification(userId));
			} else if (newCount > 0) {
				FarioNotification.notificationMsgCount(mContext,
						newCount);
			}
		}


	}

}
