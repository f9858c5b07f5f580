package com.taobao.fario.persistent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.service.push.PushService;
import com.taobao.fario.utils.ParseJson;

/**
 * 保存登录用户：设为当前用户，写入 "user_info"，并广播 ACTION_USER_LOGIN（MessageService 据此换用户）。
 */
public class UserPersistent {
	private Context context;
	private UserInfo userInfo;

	public UserPersistent(Context context, UserInfo userInfo) {
		this.context = context;
		this.userInfo = userInfo;
	}

	public void persistent() {
		// Set first, so UserInfo.getGender serialises this user's own gender.
		UserInfo.setCurrentUser(userInfo);
		SharedPreferences.Editor editor = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
		editor.putString("userInfo", ParseJson.objectToJson(userInfo));
		// The password is left out of the JSON (@JsonIgnore). Both are kept for the silent
		// re-login; a user object without them keeps the stored ones.
		if (userInfo.getTelephone() != null)
			editor.putString("telephone", userInfo.getTelephone());
		if (userInfo.getPassword() != null)
			editor.putString("password", userInfo.getPassword());
		editor.commit();
		context.sendBroadcast(new Intent("com.taobao.fario.ACTION_USER_LOGIN"));
		context.startService(new Intent(context, PushService.class));
	}
}
