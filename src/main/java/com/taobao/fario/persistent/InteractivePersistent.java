package com.taobao.fario.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.fario.R;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.UserInteractiveInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.utils.ParseJson;

import java.util.HashMap;

/**
 * 用户互动统计（创建、参加、赞、评论等次数），本地按用户保存在 "user_interactive_info"。
 */
public class InteractivePersistent {
	private Context context;
	private UserInfo userInfo;

	public InteractivePersistent(Context context) {
		this(context, UserInfo.getCurrentUser());
	}

	public InteractivePersistent(Context context, UserInfo userInfo) {
		this.context = context;
		this.userInfo = userInfo;
	}

	/**
	 * 全量同步：从服务器取统计并存到本地。同步请求，不能在主线程调用。
	 */
	public void persistent() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userInfo.getId());
		String result = ClientRequest.httpPost(context.getString(R.string.user_interactive_info), params);
		UserInteractiveInfo info = new ParseJson(result).readValue(UserInteractiveInfo.class);
		if (info != null)
			setUserInteractiveInfo(info);
	}

	public UserInteractiveInfo getUserInteractiveInfo() {
		UserInteractiveInfo info = ParseJson.jsonToObject(getPreferences().getString(getKey(), "{}"),
				UserInteractiveInfo.class, ParseJson.allFields(UserInteractiveInfo.class));
		return info == null ? new UserInteractiveInfo() : info;
	}

	public void setUserInteractiveInfo(UserInteractiveInfo userInteractiveInfo) {
		getPreferences().edit().putString(getKey(), ParseJson.objectToJson(userInteractiveInfo)).commit();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences("user_interactive_info", Context.MODE_PRIVATE);
	}

	private String getKey() {
		return String.valueOf(userInfo == null ? null : userInfo.getId());
	}
}
