/*
 * Runs the push connection's lifecycle on one thread: run() takes reconnect requests from
 * connectQueue, throttles them, and for each accepted one tears down the old socket and threads
 * and opens new ones. ConnectionThread opens the socket on a single-thread executor, with a
 * 3-second wait. A SenderRunner thread then drains the shared sendingQueue into the socket, and a
 * ReceiverRunner thread reads from it. Teardown stops the sender by queueing a PoisonPackage and
 * joining it, then shuts down and closes the socket.
 */
package com.taobao.fario.service.push.runner;

import android.content.Context;

import com.taobao.fario.service.push.Resetor;
import com.taobao.fario.service.push.packages.LoginPackage;
import com.taobao.fario.service.push.packages.MessagePackage;
import com.taobao.fario.service.push.packages.PoisonPackage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ConnectionRunner implements Runnable {
    /**
     * Has a single worker, so this runner's connection attempts run one at a time.
     */
    private ExecutorService connectionExecutor = Executors.newSingleThreadExecutor();
    private LinkedBlockingQueue<MessagePackage> sendingQueue;
    private LinkedBlockingQueue<Resetor> connectQueue;
    private Integer userId;
    private InetSocketAddress socketAddress;
    private Context context;

    private Socket socket;
    private Thread senderThread, receiverThread;
    private SenderRunner senderRunner;

    private Boolean isRunning = true;
    /**
     * Marks the start of the current 5-minute window, not the time of the last connect; the
     * initial 0 makes the first request open a new window.
     */
    private Long lastConnectedTime = 0L;
    /**
     * Counts the reconnects made in the current window; the first four go through without the
     * 60-second spacing.
     */
    private int connectedTimes = 0;


    public ConnectionRunner(LinkedBlockingQueue<MessagePackage> sendingQueue,
                            LinkedBlockingQueue<Resetor> connectQueue,
                            Integer userId, InetSocketAddress socketAddress, Context context) {
        this.sendingQueue = sendingQueue;
        this.connectQueue = connectQueue;
        this.userId = userId;
        this.socketAddress = socketAddress;
        this.context = context;
        try {
            // Queues an initial request with the networking flag set, so run() connects as soon as
            // it starts.
            connectQueue.put(new Resetor(userId, true));
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void run() {
        Resetor resetor = null;
        while (isRunning && this.connectQueue != null) {
            resetor = null;
            try {
                // If take() is interrupted, resetor stays null and the loop only rechecks
                // isRunning.
                resetor = this.connectQueue.take();
            } catch (InterruptedException e) {
            }

            Long now = System.currentTimeMillis();
            if (null != resetor && isRunning) {
                // A request that names a user closes the current connection first and switches
                // userId, which the next connect logs in with.
                if (resetor.getUserId() != null) {
                    disconnect(true);
                    this.userId = resetor.getUserId();
                }
                // Example: a first request at 0 s opens a window with count 1. Requests at 10, 20
                // and 30 s pass because count < 4, and they raise it to 4. A request at 40 s is
                // dropped unless it sets the networking flag. One at 70 s passes, because more
                // than 60 s have gone by since the window start.
                if (now - this.lastConnectedTime > 1000 * 60 || connectedTimes < 4 || resetor.isNetworkingTurnOn()) {
                    resetConnection(resetor.getUserId() != null);
                    //如果离上次连接超过5分钟，那么则连接次数重置为1
                    if (now - this.lastConnectedTime > 5 * 1000 * 60) {
                        this.lastConnectedTime = now;
                        this.connectedTimes = 1;
                    } else {
                        // Inside a window lastConnectedTime stays put, so the 60-second check
                        // above is measured from the window start, whether or not the attempt
                        // succeeded.
                        connectedTimes++;
                    }
                }
            }
        }
        disconnect(false);
    }

    /** Ends run(), which then closes the connection (logout). */
    public void stop() {
        isRunning = false;
        // Wakes run() out of take(); run() then sees isRunning false, skips the request and leaves
        // the loop.
        connectQueue.offer(new Resetor(null, false));
    }

    private boolean resetConnection(Boolean changedUser) {
        LinkedBlockingQueue<MessagePackage> backUpSendingQueue = disconnect(changedUser);
        return connect(backUpSendingQueue);
    }

    private boolean connect(LinkedBlockingQueue<MessagePackage> backUpSendingQueue) {
        ConnectionThread connectionThread = new ConnectionThread(context, userId, socketAddress);
        Future<Socket> future = connectionExecutor.submit(connectionThread);
        try {
            // Waits at most 3 seconds; a timeout or failure leaves socket null, as disconnect left
            // it.
            this.socket = future.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }
        if (null != socket && socket.isConnected()) {
            // A sender that is still alive would compete for the shared sendingQueue, so no second
            // pair of threads is started.
            if (null != senderThread && senderThread.isAlive()) {
                return false;
            }
            //send message
            senderRunner = new SenderRunner(sendingQueue, socket, context, userId);
            senderThread = new Thread(senderRunner, "message-sender-thread");
            senderThread.start();

            //receive message
            ReceiverRunner receiverRunner = new ReceiverRunner(socket, context);
            receiverThread = new Thread(receiverRunner, "message-receiver-thread");
            receiverThread.start();

            //login now
            try {
                sendingQueue.put(new LoginPackage(userId));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //restore not send messages
            if (null != backUpSendingQueue) {
                for (MessagePackage messageNotSended : backUpSendingQueue) {
                    try {
                        sendingQueue.put(messageNotSended);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        return true;
    }

    private LinkedBlockingQueue<MessagePackage> disconnect(Boolean changedUser) {
        LinkedBlockingQueue<MessagePackage> backUpSendingQueue = null;
        // The old sender handles every package queued ahead of the poison before it exits;
        // packages behind the poison stay queued for the next sender.
        synchronized (sendingQueue) {
            try {
                if (null != senderThread && senderThread.isAlive()) {
                    sendingQueue.put(new PoisonPackage());
                    senderThread.join();
                }
            } catch (InterruptedException e) {
            }
        }
        // An interrupt does not unblock a socket read; the receiver ends when the shutdown or
        // close below makes its read return end of stream or throw.
        if (null != receiverThread && receiverThread.isAlive()) {
            receiverThread.interrupt();
        }

        // Each step has its own try, so a failed shutdown still lets close run; socket is then
        // nulled for the next connect.
        try {
            if (null != socket) {
                socket.shutdownInput();
            }
        } catch (IOException e) {
        }
        try {
            if (null != socket) {
                socket.shutdownOutput();
            }
        } catch (IOException e) {
        }
        try {
            if (null != socket) {
                socket.close();
            }
        } catch (IOException e) {
        }

        socket = null;
        return backUpSendingQueue;
    }
}
