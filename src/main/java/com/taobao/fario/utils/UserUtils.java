package com.taobao.fario.utils;

import com.taobao.fario.beans.UserInfo;

public class UserUtils {
	private static UserInfo sharedUser;
	static {
		sharedUser = new UserInfo();
	}
	/**
	 * sharedUser is one shared instance. Synchronizing keeps another caller's gender from slipping in
	 * between the set and the get.
	 */
	public static synchronized int getDefaultPhoto(String gender) {
		sharedUser.setGender(gender);
		return sharedUser.getDefaultPhoto();
	}
}
