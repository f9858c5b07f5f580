// Stand-in for the speech SDK's class com.iflytek.msc.a.c: called after each audio chunk (nothing to do here).
package com.iflytek.msc.a;

public class c {
	public static void b() {
	}
}
