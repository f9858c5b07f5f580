// Stand-in for the speech SDK's class com.iflytek.msc.a.f: reads an int parameter (always the default here).
package com.iflytek.msc.a;

public class f {
	public static int a(String params, String key, int defaultValue) {
		return defaultValue;
	}
}
