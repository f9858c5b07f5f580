/*
 * Turns server response strings into bean objects and URL-decodes text. Each parser starts from a
 * bean marked as failed and returns it unchanged for null or empty input. Most parsers read an
 * integer "code" and treat 200 as success: on any other code they copy "msg" as the error text,
 * and on success they read the payload and only then set the success flag. A JSONException part
 * way through leaves the fields already set in place, but the success flag stays false. The
 * version parsers skip the code check and read "version" directly.
 */
package com.taobao.fario.utils;

import android.text.TextUtils;

import com.taobao.fario.beans.UpdateInfo;
import com.taobao.fario.beans.map.NearbyActResume;
import com.taobao.fario.beans.map.NearbyActs;
import com.taobao.fario.beans.shop.EvaluateInfo;
import com.taobao.fario.beans.shop.ShopImages;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodecUtils {
	/**
	 * Decodes percent-escapes as UTF-8 and turns '+' into a space, so "a%20b+c" becomes "a b c";
	 * if the encoding exception is caught, it is passed to ErrorHandlerUtils and null is returned.
	 */
	public static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ErrorHandlerUtils.handle(e);
		}
		return null;
	}

	/**
	 * Returns true only when result is non-empty, parses as JSON and has an integer "code" of 200;
	 * a missing code or invalid JSON is reported and yields false.
	 */
	public static boolean isRequestSucceed(String result) {
		boolean flag = false;
		if (!TextUtils.isEmpty(result)) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(result);
				int code = jsonObject.getInt("code");
				flag = code == 200;
			} catch (JSONException e) {
				ErrorHandlerUtils.handle(e);
			}
		}
		return flag;
	}
	
	/**
	 * The success payload is an object under "msg" with "index", "count" and a "results" array of
	 * strings, each added to the bean in order. Unlike parseShopImages, a JSON error here also
	 * sets a fixed error message, so callers have text for every failure except empty input.
	 */
	public static EvaluateInfo parseEvaluate(String result) {
		EvaluateInfo evaluateInfo = new EvaluateInfo();
		evaluateInfo.setSucceed(false);
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				
				int code = jsonObject.getInt("code");
				if (code != 200) {
					evaluateInfo.setErrorMsg(jsonObject.getString("msg"));
				} else {
					JSONObject msg = jsonObject.getJSONObject("msg");
					evaluateInfo.setIndex(msg.getInt("index"));
					evaluateInfo.setCounts(msg.getInt("count"));
					JSONArray evaluates = msg.getJSONArray("results");
					for (int i=0; i<evaluates.length(); i++) {
						evaluateInfo.addEvaluate(evaluates.getString(i));
					}
					// Set last so that a bean flagged as succeeded always holds the full list; a
					// bad entry throws before this line.
					evaluateInfo.setSucceed(true);
				}
			} catch (JSONException e) {
				ErrorHandlerUtils.handle(e);
				evaluateInfo.setErrorMsg("服务器返回信息出错");
			}
		}
		return evaluateInfo;
	}
	
	/**
	 * Same flow as parseEvaluate, reading "index", "type" and "results"; the URLs are gathered
	 * into a new list and handed to the bean in one call, and a JSON error sets no error message.
	 */
	public static ShopImages parseShopImages(String result) {
		ShopImages shopImages = new ShopImages();
		shopImages.setSucceed(false);
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				
				int code = jsonObject.getInt("code");
				if (code != 200) {
					shopImages.setErrorMsg(jsonObject.getString("msg"));
				} else {
					JSONObject msg = jsonObject.getJSONObject("msg");
					shopImages.setIndex(msg.getInt("index"));
					shopImages.setImageType(msg.getString("type"));
					JSONArray urls = msg.getJSONArray("results");
					ArrayList<String> imageUrlArray = new ArrayList<String>();
					for (int i=0; i<urls.length(); i++) {
						imageUrlArray.add(urls.getString(i));
					}
					shopImages.setImageUrls(imageUrlArray);
					shopImages.setSucceed(true);
				}
			} catch (JSONException e) {
				ErrorHandlerUtils.handle(e);
			}
		}
		return shopImages;
	}
	
	/**
	 * Returns the top-level "version" integer, or -1 when result is empty, not JSON or has no
	 * integer version; failures are dropped without being reported.
	 */
	public static int parseVersion(String result) {
		int versionCode = -1;
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				versionCode = jsonObject.getInt("version");
			} catch (JSONException e) {}
		}
		return versionCode;
	}
	
	/**
	 * The defaults are not succeeded, not forced and version -1, so a caller gets a usable bean on
	 * any failure. No "code" is checked here.
	 */
	public static UpdateInfo parseUpdateInfo(String result) {
		UpdateInfo info = new UpdateInfo();
		info.setRequestSucceed(false);
		info.setForce(false);
		info.setServerVersion(-1);
		if (!TextUtils.isEmpty(result)) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(result);
				info.setServerVersion(jsonObject.getInt("version"));
				// Only the presence of "enforce" counts: {"version":5,"enforce":false} still sets
				// force to true.
				info.setForce(jsonObject.has("enforce"));
				info.setRequestSucceed(true);
			} catch (JSONException e) {
				ErrorHandlerUtils.handle(e);
			}
		}
		return info;
	}
	
	public static NearbyActs parseNearbyActs(String result) {
	   
	    // The payload here sits under "result", not "msg". Every numeric field is required, and a
	    // missing one throws, leaving the success flag false while earlier fields are already set.
	    NearbyActs nearbyActs = new NearbyActs();
	    nearbyActs.setRequestSucceed(false);
	    if (!TextUtils.isEmpty(result)) {
	        try {
	            JSONObject jsonObject = new JSONObject(result);
	            int code = jsonObject.getInt("code");
	            if (code != 200) {
	                nearbyActs.setErrorMsg(jsonObject.getString("msg"));
	            } else {
                    JSONObject resultObject = jsonObject.getJSONObject("result");
                    nearbyActs.setIndex(resultObject.getInt("index"));
                    nearbyActs.setPageIndex(resultObject.getInt("pageIndex"));
                    nearbyActs.setMaxNum(resultObject.getInt("maxNum"));
                    nearbyActs.setMaxPage(resultObject.getInt("maxPage"));
                    nearbyActs.setLatiSpan(resultObject.getInt("latiSpan"));
                    nearbyActs.setLongiSpan(resultObject.getInt("longiSpan"));
                    nearbyActs.setLatitude(resultObject.getDouble("latitude"));
                    nearbyActs.setLongitude(resultObject.getDouble("longitude"));
                    // cityName is optional; when it is absent, the bean's city name is left as it
                    // was.
                    if (resultObject.has("cityName")) {
                        nearbyActs.setCityName(resultObject.getString("cityName"));
                    }
                    nearbyActs.setData(getNearbyActDatas(resultObject));
                    nearbyActs.setRequestSucceed(true);
	            }
	        } catch (JSONException e) {
	            ErrorHandlerUtils.handle(e);
	        }
	    }
	    
	    return nearbyActs;
	}

	/**
	 * Reads "data" as an array of arrays and keeps that grouping, so [[a,b],[c]] becomes two lists
	 * of sizes 2 and 1. Every listed field of each item is required, and any missing or mistyped
	 * one throws, aborting the whole nearby-acts parse.
	 */
	private static List<List<NearbyActResume>> getNearbyActDatas(JSONObject jsonObject) throws JSONException {
	    List<List<NearbyActResume>> datasList = new ArrayList<List<NearbyActResume>>();
	    JSONArray dataArray = jsonObject.getJSONArray("data");
	    for (int i = 0; i < dataArray.length(); i++) {
            JSONArray data = dataArray.getJSONArray(i);
            List<NearbyActResume> dataList = new ArrayList<NearbyActResume>();
            for (int j = 0; j < data.length(); j++) {
                JSONObject dataItem = data.getJSONObject(j);
                NearbyActResume nearbyActResume = new NearbyActResume();
                nearbyActResume.setId(dataItem.getInt("id"));
                nearbyActResume.setHeadImg(dataItem.getString("headImg"));
                nearbyActResume.setGender(dataItem.getString("gender"));
                nearbyActResume.setActImg(dataItem.getString("actImg"));
                nearbyActResume.setTitle(dataItem.getString("title"));
                nearbyActResume.setAddress(dataItem.getString("address"));
                nearbyActResume.setTime(dataItem.getString("time"));
                nearbyActResume.setFemaleNum(dataItem.getInt("femaleNum"));
                nearbyActResume.setMaleNum(dataItem.getInt("maleNum"));
                nearbyActResume.setLatitude(dataItem.getDouble("latitude"));
                nearbyActResume.setLongitude(dataItem.getDouble("longitude"));
                nearbyActResume.setDistance(dataItem.getDouble("distance"));
                nearbyActResume.setPersonal(dataItem.getBoolean("personal"));
                dataList.add(nearbyActResume);
            }
            datasList.add(dataList);
        }
	    return datasList;
	}
}
