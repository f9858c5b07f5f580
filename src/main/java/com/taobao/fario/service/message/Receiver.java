/*
 * Polls the message server on a background thread for the current user. If the user is not logged
 * in, run first blocks on the stopper queue until something arrives. The loop then runs: with
 * networking on and a positive user id it requests messages and sleeps three minutes. After that,
 * if a nickname is set and PromotionLock allows it, it reports location at most every fifteen
 * minutes. Other threads steer the loop through the setters: setRunning(false) ends it at the next
 * check, setNetworkingOn(false) switches to one-minute idle sleeps, and setUserId supplies the id,
 * which starts at 0.
 */
package com.taobao.fario.service.message;

import android.content.Context;
import android.util.Log;

import com.taobao.fario.R;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.connection.action.LocationRequester;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 建立一个用来消息服务的链接
 */

public class Receiver implements Runnable {

	private static final long _15min = 15L * 60L * 1000L;
	private static final long _3min = 3L * 60L * 1000L;
	private static final long _1min = 1L * 60L * 1000L;
	private static final long _5sec = 5L * 1000L;
	private static final String TAG = Receiver.class.getName();

	private LocationRequester locationRequester = null;

	private Boolean isRunning = true;
	private Boolean isStart = false;
	private Boolean isNetworkingOn = true;
	private String nickName = null;
	private Integer userId = 0;
	private Context context = null;
	private LinkedBlockingQueue<String> stopper = null;
	private long sleepTime = _3min;
	private int tryLoginTimes = 0;
	private String sNum = null;
	private PromotionLock promotionLock = null;
	private long lastUpdateLocation = 0;
	
	public Receiver(Context mContext,
			LocationRequester locationRequester,
					LinkedBlockingQueue<String> stopper,
					String sNumber, PromotionLock promotionLock) {
		this.locationRequester = locationRequester;
		this.context = mContext;
		this.stopper = stopper;
		this.promotionLock = promotionLock;
		if (sNumber != null) {
			sNum = sNumber;		
		}
	}

	@Override
	public void run() {
		try {
			if (!UserInfo.isLogin()) {
				// take() blocks until another thread puts any value into stopper; the value itself
				// is ignored.
				stopper.take();
			}
			isStart = true;
			while (isRunning) {
				// A null flag from the setters stops the loop instead of throwing when the Boolean
				// is unboxed.
				if (isNetworkingOn == null || isRunning == null) {
					isRunning = false;
					break;
				}
				if (isNetworkingOn) {
					if (userId != null 
							&& userId > 0) {
						tryLoginTimes = 0;
						sleepTime = _3min;
						Log.d(TAG, "receive " + Thread.currentThread().getId() + " " + new Date());
						ClientRequest.httpPostRetry(context, null,
								R.string.set_message_getMessage,
								"com.taobao.fario.ACTION_LOCATION_REFRESH_SUCCESS",
								"com.taobao.fario.ACTION_LOCATION_REFRESH_FAIL",
								0,
								"userId", userId,
								"serialNumber", sNum);

						// The three-minute wait sits between the message request and the location
						// check, so a location report, when allowed, follows each poll after that
						// delay.
						sleep(sleepTime);
						
						if (nickName != null
								&& nickName.length() > 0
								&& promotionLock.canUpdateLocation(_15min)) {
							Log.d(TAG, "promotion " + Thread.currentThread().getId() + " " + new Date());
							// The lp parameter carries the last promotion time kept in the shared
							// PromotionLock.
							ClientRequest.httpPost(context, locationRequester,
									R.string.reg_loaction,
									"com.taobao.fario.ACTION_LOCATION_REFRESH_SUCCESS_IGNORE",
									"com.taobao.fario.ACTION_LOCATION_REFRESH_FAIL_IGNORE",
									"userId", userId, "nickname", nickName,
									"lp", promotionLock.getLastPromotion(),
									"serialNumber", sNum);
						}

					} else {
						Log.d(TAG, "get user id fail");
					}
				} else {
					sleep(_1min);
				}
			} 
		} catch (Exception e) {
			isRunning = false;
		} finally {
			isRunning = false;
		}
	}

	/**
	 * An interrupt only cuts the current sleep short; it is swallowed, so the loop keeps running
	 * until isRunning changes.
	 */
	private void sleep(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e1) {
		}
	}
	
	public Boolean getRunning() {
		return isRunning;
	}

	public void setRunning(Boolean running) {
		isRunning = running;
	}

	public Boolean getNetworkingOn() {
		return isNetworkingOn;
	}

	public void setNetworkingOn(Boolean networkingOn) {
		isNetworkingOn = networkingOn;
	}

	public Boolean getStart() {
		return isStart;
	}

	public void setStart(Boolean start) {
		isStart = start;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}
}
