// Stand-in for the speech SDK's class com.iflytek.msc.a.e: engine start-up (nothing to start here).
package com.iflytek.msc.a;

import android.content.Context;

public class e {
	public static void a(Context context) {
	}
}
