/*
 * Android Binder subclass that adds nothing to what Binder provides.
 */
package com.taobao.fario.service.push;

import android.os.Binder;

public class PushServiceBinder extends Binder {
}
