/*
 * Throttles two time-based actions, location upload and promotion delivery, and saves each new
 * timestamp through a SharedPreferences editor. Each check-and-stamp runs under its own
 * ReentrantLock, so concurrent callers cannot both pass the same window.
 */
package com.taobao.fario.service.message;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

public class PromotionLock implements Serializable {
	private SharedPreferences.Editor editor = null;
	private Long lastPromotion = null;
	private Long lastUpdateLocation = null;
	private Long lastReceiverPromotion = null;
	private ReentrantLock lpLock = new ReentrantLock();
	private ReentrantLock luLock = new ReentrantLock();
	private ReentrantLock lrLock = new ReentrantLock();

	public PromotionLock(SharedPreferences.Editor editor, Long lastPromotion, 
			Long lastUpdateLocation, Long lastReceiverPromotion) {
		super();
		this.lastPromotion = lastPromotion;
		this.lastUpdateLocation = lastUpdateLocation;
		this.lastReceiverPromotion = lastReceiverPromotion;
		this.editor = editor;
	}

	public Long getLastPromotion() {
		return lastPromotion;
	}

	public void setLastPromotion(Long lastPromotion) {
		this.lastPromotion = lastPromotion;
		editor.putLong("last_promotion", lastPromotion);
		editor.commit();
	}
	
	/**
	 * Returns true and records the current time only when more than interval ms have passed. For
	 * example, with interval 900000 a stamp 1,000,000 ms old passes and one 800,000 ms old fails.
	 * The stamp given to the constructor must not be null, because it is unboxed here.
	 */
	public boolean canUpdateLocation(Long interval) {
		try {
			luLock.lock();
			if (System.currentTimeMillis() - lastUpdateLocation > interval) {
				lastUpdateLocation = System.currentTimeMillis();
				editor.putLong("LAST_UPLOAD_LOCATION",
						lastUpdateLocation);
				editor.commit();
				return true;
			}
			return false;
		} finally {
			luLock.unlock();
		}
	}
	
	public boolean canReceivePromotion() {
		try {
			lrLock.lock();
			// at most once every two hours
			if ((System.currentTimeMillis() - lastReceiverPromotion.longValue()) > 7200000L) {
				lastReceiverPromotion = System.currentTimeMillis();
				editor.putLong("LAST_RECEIVE_PROMOTION",
						lastReceiverPromotion.longValue());
				editor.commit();
				return true;
			}
			return false;
		} finally {
			lrLock.unlock();
		}
	}

}
