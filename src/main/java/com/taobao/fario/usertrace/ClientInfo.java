package com.taobao.fario.usertrace;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 客户端信息：版本号和状态栏高度
 */
public class ClientInfo {
	private static final ClientInfo instance = new ClientInfo();
	private int version;
	private int statusbarHeight;

	public static ClientInfo getInstance() {
		return instance;
	}

	public void init(Context context) {
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * The versionCode of the installed package.
	 */
	public int getVersion() {
		return version;
	}

	public int getStatusbarHeight() {
		return statusbarHeight;
	}

	public void setStatusbarHeight(int statusbarHeight) {
		this.statusbarHeight = statusbarHeight;
	}
}
