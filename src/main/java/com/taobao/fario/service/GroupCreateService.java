/*
 * Bound service whose binder hands clients the service instance and forwards group-creation calls
 * to createGroupHandle, which returns false for any input.
 */
package com.taobao.fario.service;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class GroupCreateService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind creates a new MyBinder, but every one refers back to this same service
		// instance.
		return new MyBinder();
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		super.unbindService(conn);
	}

	public boolean createGroupHandle(int code, Parcel data, Parcel reply, int flags){
		
		return false ;
	}

	/**
	 * An inner, non-static class, so its methods reach the enclosing service through
	 * GroupCreateService.this.
	 */
	class MyBinder extends Binder {
		public GroupCreateService getService() {
			return GroupCreateService.this;
		}

		public boolean onCreateGroup(int code, Parcel data, Parcel reply, int flags) {
			return createGroupHandle(code, data, reply, flags);
		}
	}

}
