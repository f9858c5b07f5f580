/*
 * Static helpers that publish message state outside the message list. One saves the total and new
 * counts to SharedPreferences and broadcasts ACTION_MESSAGE_ARRIVED. The other two build
 * status-bar notifications that open MessageIndexActivity. Both notification methods post under id
 * 1, so a single-message notice and a count notice replace each other rather than stacking.
 */
package com.taobao.fario.service.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.taobao.fario.R;
import com.taobao.fario.activity.message.MessageIndexActivity;

public class FarioNotification {

	/**
	 * 更新新消息和消息总数
	 * 
	 * @param messageCount
	 * @param newMessageCount
	 */
	public static void updateMessageCount(Context mContext, 
			SharedPreferences.Editor editor, int messageCount, int newMessageCount) {
		// A null editor or a negative total skips both the save and the broadcast; commit writes
		// synchronously before any receiver is told.
		if (editor != null && messageCount >= 0) {
			editor.putInt("messageCount", messageCount);
			editor.putInt("newMessageCount", newMessageCount);
			editor.commit();

			Intent intent = new Intent(
					"com.taobao.fario.ACTION_MESSAGE_ARRIVED");
			// Receivers get only the new-message count in the extra; the total is available in
			// preferences under messageCount.
			intent.putExtra("msgCount", newMessageCount);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * 消息通知
	 * 
	 * @param msgCount
	 */
	@SuppressWarnings("deprecation")
	public static void notificationMsgCount(Context mContext, int msgCount) {
		CharSequence contentTitle = "左右";
		CharSequence contentText = "你有" + msgCount + "条新的动态消息";
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A count of zero or less removes the notification under id 1 instead of posting one.
		if (msgCount <= 0) {
			mNotificationManager.cancel(1);
		} else {
			Notification notification = new Notification(
					R.drawable.notification_icon, contentText,
					System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// number lets the notification carry the count, for example 3 for three new messages.
			notification.number = msgCount;
			Intent notificationIntent = new Intent(mContext,
					MessageIndexActivity.class);
			// Both notification methods put isFromOutSize = true, so MessageIndexActivity gets the
			// same extra whichever notice was tapped.
			notificationIntent.putExtra("isFromOutSize", true);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(mContext, contentTitle,
					contentText, contentIntent);
			mNotificationManager.notify(1,
					notification);
		}

	}

	/**
	 * 消息通知
	 * 
	 * @param msg
	 */

	@SuppressWarnings("deprecation")
	public static void notificationMsg(Context mContext, String msg) {
		// A null message posts nothing and leaves any existing id 1 notification in place.
		if (msg != null) {
			CharSequence contentTitle = "左右";
			CharSequence contentText = msg;
			NotificationManager mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(
					R.drawable.notification_icon, contentText,
					System.currentTimeMillis());
			
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.number = 1;
			notification.iconLevel = 1;
			Intent notificationIntent = new Intent(mContext, MessageIndexActivity.class);
			notificationIntent.putExtra("isFromOutSize", true);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(mContext, contentTitle, contentText,
					contentIntent);
			mNotificationManager.notify(1, notification);
		}
	}
	
}
