/*
 * Opens the push socket and checks it with one TCP urgent-data byte, then returns the socket or
 * null. A static lock makes attempts from all instances run one at a time. If the first probe
 * fails, it reconnects and probes once more. If that also fails, it returns whatever is left (null
 * or a closed socket) and schedules a reconnect broadcast on the main thread 15 minutes later. Any
 * exception closes the socket and returns null.
 */
package com.taobao.fario.service.push.runner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.taobao.fario.beans.UserInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionThread implements Callable<Socket> {

    private static final ReentrantLock lock = new ReentrantLock();

    private Integer userId;
    private Context context;
    private InetSocketAddress socketAddress;

    public ConnectionThread(Context context, Integer userId, InetSocketAddress socketAddress) {
        this.userId = userId;
        this.context = context;
        this.socketAddress = socketAddress;
    }

    @Override
    public Socket call() throws Exception {
        Socket socket = null;
        try {
            lock.lock();
            // socket is still null at this point, so this always opens a new connection.
            if (null == socket || socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
                socket = connect(userId);
            }
            boolean heartbeatSuccess = heartbeat(socket);
            if (!heartbeatSuccess) {
                socket = connect(userId);
            }
            heartbeatSuccess = heartbeat(socket);
            // Only a second failed probe schedules the broadcast; it is posted to the main looper,
            // so it fires long after this call returns.
            if (!heartbeatSuccess) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.taobao.fario.ACTION_PUSH_SERVER_RECONNECT");
                        intent.putExtra("tag", "heart_beat");
                        context.sendBroadcast(intent);
                    }
                }, 1000 * 60 * 15);
            }
        } catch (Exception e) {
            try {
                if (null != socket && !socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e1) {
            }
            socket = null;
        } finally {
            lock.unlock();
        }
        return socket;
    }

    private boolean heartbeat(Socket socket) {
        boolean heartbeatSuccess = false;
        if (null != socket) {
            try {
                // Sends one byte of TCP urgent data; an IOException means the connection is
                // unusable, so the socket is closed and false is returned.
                socket.sendUrgentData(255);
                heartbeatSuccess = true;
            } catch (IOException e) {
                if (null != socket) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                    } catch (Throwable throwable) {
                    }
                }
            }
        }
        return heartbeatSuccess;
    }

    private Socket connect(Integer userId) {
        Socket socket = null;
        // A missing or non-positive id falls back to the current user; the fallback id only
        // decides whether to connect, since it is not sent here.
        if (userId == null || userId <= 0) {
            UserInfo user = UserInfo.getCurrentUser();
            if (user != null) {
                userId = user.getId();
            }
        }
        if (userId != null && userId > 0) {
            socket = new Socket();
            try {
                // Connects with no timeout of its own; ConnectionRunner limits its wait with the
                // 3-second future.get.
                socket.connect(socketAddress);
            } catch (IOException e) {
                socket = null;
            }
        }
        return socket;
    }
}
