// Stand-in for the speech SDK's logger com.iflytek.msc.a.g: drops the message.
package com.iflytek.msc.a;

public class g {
	public static void a(String message) {
	}
}
