// Stand-in for the speech SDK's class com.iflytek.msc.a (named a_2 in the code): reports the engine as ready.
package com.iflytek.msc;

public class a_2 {
	public static boolean a(String params) {
		return true;
	}
}
