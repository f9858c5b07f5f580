package com.taobao.fario.utils;

import android.util.Log;

/**
 * 统一的异常处理：记录到日志，不再抛出。
 */
public class ErrorHandlerUtils {
	private static final String TAG = "ErrorHandlerUtils";

	public static void handle(Throwable e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
