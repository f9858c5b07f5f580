package com.taobao.fario.utils;

/**
 * 防止连续点击
 */
public class ClickUtils {
	private static final long INTERVAL = 500;
	private static long lastClickTime;

	/**
	 * True when called again within 500 ms of the last accepted click.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < INTERVAL)
			return true;
		lastClickTime = now;
		return false;
	}
}
