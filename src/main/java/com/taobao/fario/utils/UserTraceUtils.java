/*
 * Reports unique-visit and daily-active events to the server, at most once per day per stored
 * record and per process. Each method first checks a static flag on the caller's thread. Otherwise
 * it hands the work to ThreadPoolUtils.execute2, checks a SharedPreferences record, and posts
 * userId, the device IMEI, the calling api and an "android"+SDK_INT client type. Only a response
 * that ParseJson reports as succeeded writes the record and sets the flag. Any Throwable in the
 * background task is swallowed, so a failed post is retried on a later call.
 */
package com.taobao.fario.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.BaseMapActivity;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.usertrace.DeviceInfo;

import java.util.Date;
import java.util.HashMap;

public class UserTraceUtils {
	/**
	 * Written only from the background task. Once true it stays true for the whole process,
	 * because nothing in this class clears it.
	 */
	private static boolean todayHasCountUv = false;
	private static boolean todayIsActive = false;

	public static void countUv(final Context context, final String api) {
		// Cheap in-memory guard, checked before any thread-pool work is queued.
		if (todayHasCountUv) {
			return;
		}
		// 在线程池中异步执行http请求
		ThreadPoolUtils.execute2(new Runnable() {
			
			@Override
			public void run() {
				try {
				// 解析是否今天已经记录过uv
					SharedPreferences sp = context.getSharedPreferences("countUvFlag", Context.MODE_PRIVATE);
					String uvFlag = sp.getString("countUvFlag", null);
	
					int userId;
	
					// The user id comes from the hosting activity when the context is one, else
					// from the current UserInfo, with -1 when there is no current user.
					if (context instanceof BaseActivity)
						userId = ((BaseActivity) context).getUserId();
					else if (context instanceof BaseMapActivity) {
						userId = ((BaseMapActivity) context).getUserId();
					} else
					{
						UserInfo current = UserInfo.getCurrentUser();
						if(current == null) {
							userId = -1;
						}
						else {
							userId = current.getId();
						}
					}
					
					// 本地没有记录，或者记录不是今天当前用户的则继续
					String localTimeFlag = DateUtils.dateToString(new Date()) + "_" + userId;
					// The flag is the date plus the user id, e.g. today's date string + "_42". A
					// different user on the same day gives a different flag, so a new visit is
					// posted.
					if ((uvFlag == null) || !uvFlag.equals(localTimeFlag)) {
	
						// 准备请求参数
						HashMap<String, Object> data = new HashMap<String, Object>(8);
						data.put("userId", userId);
						data.put("serialNumber", DeviceInfo.getInstance().getImei());
						data.put("requestApi", api);
						data.put("clientType",
								new StringBuilder("android").append(Build.VERSION.SDK_INT));
	
						String result = ClientRequest
								.httpPost(context.getString(R.string.count_uv), data);
						ParseJson parseJson = new ParseJson(result);
						// 请求成功
						if (parseJson.isRequestSucceed()) {
							// Recorded only after the server confirms, so a failed request leaves
							// the old flag and the next call tries again.
							sp.edit().putString("countUvFlag", localTimeFlag).commit();
							todayHasCountUv = true;
						}
					} else {
						// Already counted for this date and user, so skip the request and
						// short-circuit later calls.
						todayHasCountUv = true;
					}
				} catch (Throwable e) {
				}
				
			}
		});

		
	}
	
	
	public static void countDAU(final Context context, final String api) {
		if (todayIsActive) {
			return;
		}
		// 在线程池中异步执行http请求
		ThreadPoolUtils.execute2(new Runnable() {

			@Override
			public void run() {
				try {
					// 解析是否今天已经记录过dau
					SharedPreferences sp = context.getSharedPreferences("countDAU",
							Context.MODE_PRIVATE);
					// dauDate holds the date of the last successful DAU post. The countDAU key
					// holds the time of the first call seen since the last midnight.
					String lastDauDate = sp.getString("dauDate", null);
					Date today0 = DateUtils.getToday0().getTime();
					String todayDate = DateUtils.dateToString(today0);
					if(todayDate.equals(lastDauDate)) {
						todayIsActive = true;
						return;
					}
					
					String flag = sp.getString("countDAU", null);
					String now = DateUtils.dateTimeToString(new Date());
					if (flag == null) {
						// The first call of a day only records the current time and posts nothing;
						// the report waits for a later call.
						sp.edit().putString("countDAU", now).commit();	
					}
					else {
						Date lastDate = DateUtils.stringTimeToDate(flag);
						
						// 时间已经过了0点了
						if(lastDate == null || lastDate.before(today0)){ 
							sp.edit().putString("countDAU", now).commit();	
						}
						else {  // 当前时间还处于当天
							// 10分钟才记录一次
							long interval = System.currentTimeMillis() - lastDate.getTime();
							// Posts once more than ten minutes have passed since the stored time.
							// E.g. stored 09:00: a call at 09:05 does nothing, a call at 09:11
							// posts. The stored time is not moved, so each later call that day
							// posts again until one succeeds.
							if(interval > 10 * 60 * 1000) {
								
								HashMap<String, Object> data = new HashMap<String, Object>(8);
								if (context instanceof BaseActivity)
									data.put("userId", ((BaseActivity) context).getUserId());
								else if (context instanceof BaseMapActivity) {
									data.put("userId", ((BaseMapActivity) context).getUserId());
								} else
								{
									UserInfo current = UserInfo.getCurrentUser();
									data.put("userId", current == null ?  -1 : current.getId());
								}
			
								// 准备请求参数
								data.put("serialNumber", DeviceInfo.getInstance().getImei());
								data.put("requestApi", api);
								data.put("clientType",
										new StringBuilder("android").append(Build.VERSION.SDK_INT));
			
								String result = ClientRequest.httpPost(context.getString(R.string.count_dau),
										data);
								ParseJson parseJson = new ParseJson(result);
								
								// 请求成功
								if (parseJson.isRequestSucceed()) {
									todayIsActive = true;
									sp.edit().putString("dauDate", todayDate).commit();	// 今天已经成功统计dau
								}
							}
						}
					}
					
				} catch (Throwable e) {
				}

			}
		});

	}
}
