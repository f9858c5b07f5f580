package com.taobao.fario.service.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.taobao.fario.R;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.service.push.packages.MessagePackage;
import com.taobao.fario.service.push.runner.ConnectionRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps the connection to the push server (R.string.push_server_host / push_server_port):
 * ConnectionRunner runs on its own thread over the sending and connect queues, and the broadcast
 * com.taobao.fario.ACTION_PUSH_SERVER_RECONNECT queues a reconnect.
 */
public class PushService extends Service {

    private final LinkedBlockingQueue<MessagePackage> sendingQueue = new LinkedBlockingQueue<MessagePackage>();
    private final LinkedBlockingQueue<Resetor> connectQueue = new LinkedBlockingQueue<Resetor>();
    private final PushServiceBinder binder = new PushServiceBinder();

    private final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same user; only NETWORKING_TURN_ON=true bypasses ConnectionRunner's reconnect limit.
            connectQueue.offer(new Resetor(null, intent.getBooleanExtra("NETWORKING_TURN_ON", false)));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(reconnectReceiver, new IntentFilter("com.taobao.fario.ACTION_PUSH_SERVER_RECONNECT"));
        final String host = getString(R.string.push_server_host);
        final int port = Integer.parseInt(getString(R.string.push_server_port));
        new Thread("push-connection-thread") {
            @Override
            public void run() {
                // The address is resolved here, off the main thread.
                new ConnectionRunner(sendingQueue, connectQueue, UserInfo.getCurrentUserId(),
                        new InetSocketAddress(host, port), PushService.this).run();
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
        super.onDestroy();
    }
}
