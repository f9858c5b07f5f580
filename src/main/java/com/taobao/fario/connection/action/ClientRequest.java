/*
 * Sends form POSTs to the server on a thread pool and reports each result to the app by broadcast.
 * Callers name the URL by string resource id and pass parameters as alternating name and value
 * arguments, optionally after waiting for a location fix. A shared map keyed by URL remembers a
 * fingerprint of each request still in flight, so an identical call made before the first one
 * finishes is dropped.
 */
package com.taobao.fario.connection.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.taobao.fario.config.UrlConfig;
import com.taobao.fario.location.LocationInfo;
import com.taobao.fario.usertrace.ServerInfo;
import com.taobao.fario.utils.ErrorHandlerUtils;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.utils.ThreadPoolUtils;
import com.taobao.fario.utils.UserTraceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ClientRequest {

	private static final int RETRY_COUNT = 2;
	/**
	 * Looked up once, when the class is initialized, and shared by every call.
	 */
	private static UrlConfig.Common urlAssebler = ServerInfo.getInstance()
			.getUrlConfig().getCommon();

	/**
	 * Maps each URL string to the getHashcode fingerprint of its in-flight request; the worker
	 * removes the entry when it finishes.
	 */
	private final static ConcurrentHashMap<String, String> requestingUrl = new ConcurrentHashMap<String, String>();


	public static String httpPost(String monitorUrl,
			HashMap<String, Object> htmlParamMap) {
		// Relative paths get the ServerInfo host put in front of them; a null URL is passed on
		// unchanged.
		if (monitorUrl != null && !monitorUrl.startsWith("http://")) {
			monitorUrl = new StringBuilder(ServerInfo.getInstance().getHost())
					.append(monitorUrl).toString();
		}

		List<NameValuePair> postPara = new ArrayList<NameValuePair>();
		if (htmlParamMap != null) {
			Set<String> keys = htmlParamMap.keySet();
			for (String key : keys) {
				// Null values are left out rather than sent as text.
				if (htmlParamMap.get(key) != null)
					postPara.add(new BasicNameValuePair(key, htmlParamMap.get(key)
							.toString()));
			}
		}
		return Connector.httpPost(monitorUrl, postPara);
	}

	/**
	 * @param urlField
	 *            路径信息,与R.strings.host一样的
	 * @param nameAndValues
	 *            "参数名"、"参数值"...
	 */
	public static void httpPost(final Context context,
			LocationRequester locationRequester, final int urlField,
			final String success_action, final String fail_action,
			final Object... nameAndValues) {
		httpPostRetry(context, locationRequester, urlField, success_action,
				fail_action, RETRY_COUNT, nameAndValues);
	}

	public static void httpPostRetry(final Context context,
			LocationRequester locationRequester, final int urlField,
			final String success_action, final String fail_action,
			final int retryCount, final Object... nameAndValues) {
		// With a requester, posting waits until its runnable is handed a location, and the
		// receiver is unregistered first; without one, the request goes out at once with no
		// location parameter.
		if (locationRequester != null) {
			locationRequester.registerReceiver();
			locationRequester.setRequsetRunnable(new LocationRunnable() {
				@Override
				public void setLocationInfo(LocationInfo locationInfo) {
					locationRequester.unregisterReceiver();
					httpPost(context, locationInfo, urlField, success_action,
							fail_action, retryCount, nameAndValues);
				}
			});
			locationRequester.start();
		} else {
			LocationInfo locationInfo = null;
			httpPost(context, locationInfo, urlField, success_action,
					fail_action, retryCount, nameAndValues);
		}
	}

	/**
	 * @param urlField
	 *            路径信息,与R.strings.host一样的
	 * @param nameAndValues
	 *            "参数名"、"参数值"...
	 */
	private static void httpPost(final Context context,
			final LocationInfo locationInfo, final int urlField,
			final String success_action, final String fail_action,
			final int retryCount, final Object... nameAndValues) {
		final String stringUrl = context.getString(urlField);
		final String hashcode = getHashcode(stringUrl, nameAndValues);
		// Skips the call when the same URL with the same fingerprint is still in flight; a
		// different fingerprint overwrites the entry and sends another request.
		if (!hashcode.equals(requestingUrl.get(stringUrl))) {
			requestingUrl.put(stringUrl, hashcode);
			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					UserTraceUtils.countUv(context, stringUrl);
					UserTraceUtils.countDAU(context, stringUrl);
					
					String serverResponse = httpPost(stringUrl, locationInfo,
							context, retryCount, nameAndValues);
					Intent intent = new Intent();
					// Limits delivery to receivers in this app's own package.
					intent.setPackage(context.getPackageName());
					// A null or empty response counts as a failure and carries no "results" extra.
					if (TextUtils.isEmpty(serverResponse)) {
						intent.setAction(fail_action);
					} else {
						intent.setAction(success_action);
						intent.putExtra("results", serverResponse);
					}
					// The entry is cleared before broadcasting, so a receiver can send the same
					// request again as soon as the result arrives.
					requestingUrl.remove(stringUrl);
					context.sendBroadcast(intent);
				}
			});
		}
	}

	/**
	 * @param url
	 *            非http://开头的的为相对路径,否则为绝对路径
	 */
	private static String httpPost(String url, LocationInfo locationInfo,
			Context context, int retryCount,
			final Object... nameAndValues) {
		String realUrl = urlAssebler.assembleUrl(url);
		List<NameValuePair> postPara = null;
		if (locationInfo != null || nameAndValues != null) {
			postPara = new ArrayList<NameValuePair>();
			if (locationInfo != null) {
				postPara.add(createLocationParam(locationInfo));
			}
			if (nameAndValues != null && nameAndValues.length > 0) {
				for (int i = 0; i < nameAndValues.length; i++) {
					String key = convertToString(nameAndValues[i]);
					// Moves to the value slot inside the loop. An odd count such as ("page", 1,
					// "size") keeps page=1, reports the unpaired name and stops.
					if (++i >= nameAndValues.length) {
						ErrorHandlerUtils.handle(new RuntimeException("参数不成对:" + realUrl));
						break;
					}
					String value = convertToString(nameAndValues[i]);
					// A pair whose name or value is null is dropped.
					if (key != null && value != null)
						postPara.add(new BasicNameValuePair(key, value));
				}
			}
		}
		return Connector.httpPost(realUrl, postPara, retryCount);
	}

	private static BasicNameValuePair createLocationParam(LocationInfo locationInfo) {
		return new BasicNameValuePair("location",
				ParseJson.objectToJson(locationInfo));
	}

	// 相应的所有参数如果都没变则不重发请求,否则才发
	private static String getHashcode(String url, Object... praram) {
		StringBuilder result = new StringBuilder(100);
		// The URL hash, then each parameter's hashCode appended in order, with "null;" for null
		// entries; for example, parameters ("a", 1) add "97" and then "1".
		result.append(url.hashCode()).append(";");
		if (praram != null && praram.length > 0)
			for (int i = 0; i < praram.length; i++) {
				Object object = praram[i];
				if (object == null) {
					result.append("null;");
				}
				else{
					result.append(object.hashCode());
				}
			}
		return result.toString();
	}

	private static String convertToString(Object data) {
		return data == null ? null : data.toString();
	}

}
