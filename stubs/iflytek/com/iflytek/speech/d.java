// Stand-in for the speech SDK's class com.iflytek.speech.d: gives the engine settings (none here).
package com.iflytek.speech;

public class d {
	public static String a() {
		return "";
	}
}
