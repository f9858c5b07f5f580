package com.taobao.fario.model;

import android.app.Application;
import android.content.Intent;

import com.taobao.fario.location.Locator;
import com.taobao.fario.service.MessageService;
import com.taobao.fario.usertrace.ClientInfo;
import com.taobao.fario.usertrace.DeviceInfo;
import com.taobao.fario.usertrace.ServerInfo;

/**
 * 应用启动时的初始化，在 MyApp.onCreate 中最先调用。
 */
public class AppInitialzier {
	private Application application;

	public AppInitialzier(Application application) {
		this.application = application;
	}

	public void init() {
		// ServerInfo must be ready before ClientRequest's static initialiser runs.
		ServerInfo.getInstance().init(application);
		DeviceInfo.getInstance().init(application);
		ClientInfo.getInstance().init(application);
		Locator.getInstance(application).requestLocation();
		application.startService(new Intent(application, MessageService.class));
	}
}
