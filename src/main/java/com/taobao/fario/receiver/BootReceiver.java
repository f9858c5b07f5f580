/*
 * Keeps MessageService started in response to three system broadcasts: boot completion (only when
 * AppSettings has auto-start on), connectivity changes and battery changes. On a connectivity
 * change it first shuts down Connector's HTTP client, then starts the service, then broadcasts a
 * push-server reconnect request that carries the current connection state.
 */
package com.taobao.fario.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.taobao.fario.config.AppSettings;
import com.taobao.fario.connection.action.Connector;
import com.taobao.fario.service.MessageService;
import com.taobao.fario.utils.NetworkUtils;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "BootReceiver";

	@Override
	public void onReceive(final Context context, Intent intent) {
		// If boot completes with auto-start off, none of the branches match, so nothing happens
		// for that broadcast.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && AppSettings.getInstance(context).isAutoStart()) {
			Log.i(TAG, "");
			messageKeeper(context);
			startGpsServicePeriodic(context);
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			shutdownHttpClient();
			messageKeeper(context);
			reConnectionPushServer(context);
		}else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
			messageKeeper(context);
		}
	}
	
	private void shutdownHttpClient() {
		Connector.shutdownHttpClient();
	}
	
	private void messageKeeper(Context context) {
		// Calling startService on a service that is already running does not create a second
		// instance; it delivers another start command, which re-runs MessageService.onStart.
		Context mContext = context.getApplicationContext();
		Intent messageIntent = new Intent();
		messageIntent.setClass(mContext, MessageService.class);
		mContext.startService(messageIntent);
	}
	
	private void reConnectionPushServer(Context context) {
		Intent intent = new Intent("com.taobao.fario.ACTION_PUSH_SERVER_RECONNECT");
		// The NETWORKING_TURN_ON extra is true only if NetworkUtils reports a connection at the
		// moment the broadcast is sent.
		intent.putExtra("NETWORKING_TURN_ON", NetworkUtils.isConnected(context));
		context.sendBroadcast(intent);
	}

	private void startGpsServicePeriodic(Context context) {
    }
	
}
