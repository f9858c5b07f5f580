package com.taobao.fario.usertrace;

import android.content.Context;

import com.taobao.fario.R;
import com.taobao.fario.config.UrlConfig;

/**
 * 服务器信息：主机地址、URL配置和服务器上的最新版本号
 */
public class ServerInfo {
	private static final ServerInfo instance = new ServerInfo();
	private String host;
	private UrlConfig urlConfig;
	private int version;

	public static ServerInfo getInstance() {
		return instance;
	}

	/**
	 * Must run with the application context before ClientRequest is first used.
	 */
	public void init(Context context) {
		host = context.getString(R.string.host);
		urlConfig = UrlConfig.getInstance(context);
	}

	public String getHost() {
		return host;
	}

	public UrlConfig getUrlConfig() {
		return urlConfig;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
