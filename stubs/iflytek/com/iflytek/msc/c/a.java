// Stand-in for the speech SDK's synthesis session (com.iflytek.msc.c.a): opens at once, takes the text and ends with no audio.
package com.iflytek.msc.c;

import android.content.Context;

public class a {
	public static void a(Context context, String settings) {
	}

	public boolean a(Context context, String params, String encoding) {
		return true;
	}

	public void a(byte[] text) {
	}

	public boolean d() {
		return true;
	}

	public byte[] b() {
		return null;
	}

	public int c() {
		return 0;
	}

	public int b(String key) {
		return 0;
	}

	public void a(String reason) {
	}
}
