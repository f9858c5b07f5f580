package com.taobao.fario.service.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.taobao.fario.R;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.service.push.packages.HeartBeatPackage;
import com.taobao.fario.service.push.packages.MessagePackage;
import com.taobao.fario.service.push.runner.ConnectionRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps the connection to the push server (R.string.push_server_host / push_server_port):
 * ConnectionRunner runs on its own thread over the sending and connect queues, and the broadcast
 * com.taobao.fario.ACTION_PUSH_SERVER_RECONNECT queues a reconnect, ACTION_USER_LOGIN of another user
 * one as that user. A heartbeat is queued every minute. Stopping the service closes the connection.
 */
public class PushService extends Service {

    private final LinkedBlockingQueue<MessagePackage> sendingQueue = new LinkedBlockingQueue<MessagePackage>();
    private final LinkedBlockingQueue<Resetor> connectQueue = new LinkedBlockingQueue<Resetor>();
    private final PushServiceBinder binder = new PushServiceBinder();
    private final Handler handler = new Handler();
    private volatile ConnectionRunner runner;
    private int userId;

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            sendingQueue.offer(new HeartBeatPackage());
            handler.postDelayed(this, 60 * 1000);
        }
    };

    private final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.taobao.fario.ACTION_USER_LOGIN".equals(intent.getAction())) {
                if (UserInfo.getCurrentUserId() != userId) {
                    connectQueue.offer(new Resetor(userId = UserInfo.getCurrentUserId(), true));
                }
                return;
            }
            // Same user; only NETWORKING_TURN_ON=true bypasses ConnectionRunner's reconnect limit.
            connectQueue.offer(new Resetor(null, intent.getBooleanExtra("NETWORKING_TURN_ON", false)));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("com.taobao.fario.ACTION_PUSH_SERVER_RECONNECT");
        filter.addAction("com.taobao.fario.ACTION_USER_LOGIN");
        registerReceiver(reconnectReceiver, filter);
        handler.postDelayed(heartbeat, 60 * 1000);
        final int user = userId = UserInfo.getCurrentUserId();
        final String host = getString(R.string.push_server_host);
        final int port = Integer.parseInt(getString(R.string.push_server_port));
        new Thread("push-connection-thread") {
            @Override
            public void run() {
                // The address is resolved here, off the main thread.
                runner = new ConnectionRunner(sendingQueue, connectQueue, user,
                        new InetSocketAddress(host, port), PushService.this);
                runner.run();
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(reconnectReceiver);
        handler.removeCallbacks(heartbeat);
        if (runner != null) {
            runner.stop();
        }
        super.onDestroy();
    }
}
