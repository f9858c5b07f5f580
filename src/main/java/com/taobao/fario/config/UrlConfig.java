/*
 * Builds the server URLs once from the host string resource and hands them out through a single,
 * lazily created instance. assembleUrl turns relative paths into full ones by putting that host in
 * front of them.
 */
package com.taobao.fario.config;

import android.content.Context;

import com.taobao.fario.R;

public class UrlConfig {
	
	private final static Object sStaticLock = new Object();
	private static UrlConfig instance = null;
	
	private Common common;
	
	private UrlConfig(Context context){
		common=new Common(context);
	}
	
	public static UrlConfig getInstance(Context context) {
		synchronized (sStaticLock) {
			if (instance == null) {
				instance = new UrlConfig(context);
			}
			return instance;
		}
	}
	
	public Common getCommon() {
		return common;
	}

	/**
	 * A non-static inner class, so each Common keeps a reference to its enclosing UrlConfig.
	 */
	public class Common{
		private String host;
		private String getVersionUrl;
		private String getApkUrl;
		
		public Common(Context context){
			host =context.getString(R.string.host);
			getVersionUrl = host+"/api/clientVersion/getVersion.do";
			getApkUrl =host+"/apk/zuoyou.apk";
		}
		
		public String getGetVersionUrl(){
			return getVersionUrl;
		}
		
		public String getGetApkUrl(){
			return getApkUrl;
		}
		
		public String getImageHost(){
			return this.host;
		}

		public String assembleUrl(String httpAddress) {
			if(httpAddress==null||!httpAddress.startsWith("http://"))
				return new StringBuilder(this.host).append(httpAddress).toString();
			return httpAddress;
		}
	}

}
