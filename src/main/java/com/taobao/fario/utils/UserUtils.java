package com.taobao.fario.utils;

import com.taobao.fario.beans.UserInfo;

public class UserUtils {
	private static UserInfo temp;
	static {
		temp = new UserInfo();
	}
	/**
	 * temp is one shared instance. Synchronizing keeps another caller's gender from slipping in
	 * between the set and the get.
	 */
	public static synchronized int getDefaultPhoto(String gender) {
		temp.setGender(gender);
		return temp.getDefaultPhoto();
	}
}
