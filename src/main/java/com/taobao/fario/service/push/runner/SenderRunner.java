/*
 * Drains the shared sendingQueue into one socket on its own thread until it takes a type-0 poison
 * package. Type-1 packages become urgent-data heartbeats, at most one per second counting any
 * send. Other packages are written by a MessageSender on a single-thread executor and waited on
 * for 3 seconds. The outcome is broadcast as send success or failure when the message id is
 * positive. A failed heartbeat or write broadcasts a reconnect request.
 */
package com.taobao.fario.service.push.runner;

import android.content.Context;
import android.content.Intent;

import com.taobao.fario.service.push.packages.MessagePackage;
import com.taobao.fario.utils.PushServiceUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SenderRunner implements Runnable {

    /**
     * Has one worker, so writes run one at a time and each one can be waited on with a timeout.
     */
    private ExecutorService senderExecutor = Executors.newSingleThreadExecutor();

    private Socket socket;
    private LinkedBlockingQueue<MessagePackage> sendingQueue;
    private boolean isRunning = true;
    private Context context;
    private int userId;

    /**
     * Time of the last successful heartbeat, or of the last send whose result arrived in time; the
     * initial 0 lets the first heartbeat through.
     */
    private Long lastSendedTime = 0L;

    public SenderRunner(LinkedBlockingQueue sendingQueue, Socket socket, Context context, int userId) {
        this.sendingQueue = sendingQueue;
        this.socket = socket;
        this.context = context;
        this.userId = userId;
    }

    @Override
    public void run() {
        MessagePackage message = null;
        while (isRunning) {
            try {
                message = sendingQueue.take();
                // A null or type-0 package falls to the else branch and ends the loop.
                if (message != null && message.getPackageType() != 0) {
                    if (message.getPackageType() == 1) { //发现信息就是heartbeat那么直接做心跳处理就可以了
                        // Skips the probe if anything went out less than 1000 ms ago; for example,
                        // a message sent at 500 ms suppresses a heartbeat taken at 1200 ms.
                        if (System.currentTimeMillis() - lastSendedTime >= 1000) {
                            boolean beatSuccess = heartbeat(socket);
                            if (!beatSuccess) {
                                Intent intent = new Intent("com.taobao.fario.ACTION_PUSH_SERVER_RECONNECT");
                                // A failed probe closes the socket (see heartbeat) before this
                                // reconnect broadcast goes out.
                                intent.putExtra("NETWORKING_TURN_ON", false);
                                context.sendBroadcast(intent);
                            } else {
                                lastSendedTime = System.currentTimeMillis();
                            }
                        }
                        // Heartbeats never produce send-result broadcasts.
                        continue;
                    }

                    MessageSendResult result = null;
                    Long id = (long) message.getMsgId();
                    final int timeOutSecond = 3;
                    // Packages without a positive receiver, or with empty content, are not
                    // written; result stays null, so they reach the failure branch.
                    if (null != message.getReceiverId() && message.getReceiverId() > 0 && null != message.getContent() && message.getContent().length() > 0) {
                        MessageSender messageSender = new MessageSender(id, message.getReceiverId(), message.getContent(), message.getMsgId(), message.getOpt());
                        try {
                            Future<MessageSendResult> future = senderExecutor.submit(messageSender);
                            // Waits at most 3 seconds; lastSendedTime is updated only when a
                            // result arrives in time.
                            result = future.get(timeOutSecond, TimeUnit.SECONDS);
                            lastSendedTime = System.currentTimeMillis();
                        } catch (InterruptedException e) {
                            try {
                                socket.getOutputStream().flush();
                            } catch (IOException e1) {
                                result = new MessageSendResult(id, false);
                            } catch (Throwable throwable) {
                                result = new MessageSendResult(id, false);
                                throw throwable;
                            }
                            result = new MessageSendResult(id, false);
                        } catch (ExecutionException e) {
                            try {
                                socket.getOutputStream().flush();
                            } catch (IOException e1) {
                                result = new MessageSendResult(id, false);
                            } catch (Throwable throwable) {
                                result = new MessageSendResult(id, false);
                                throw throwable;
                            }
                            result = new MessageSendResult(id, false);
                        } catch (TimeoutException e) {
                            try {
                                socket.getOutputStream().flush();
                            } catch (IOException e1) {
                                result = new MessageSendResult(id, false);
                            } catch (Throwable throwable) {
                                result = new MessageSendResult(id, false);
                                throw throwable;
                            }
                            result = new MessageSendResult(id, false);
                        }
                    }
                    // Broadcasts go out only for positive ids; for example, the login package with
                    // id 0 is sent with no broadcast.
                    if (null != result && result.isSuccess) {
                        if (null != id && id > 0) {
                            Intent intent = new Intent("com.taobao.fario.ACTION_REALTIME_MESSAGE_SEND_SUCCESS");
                            intent.putExtra("message_id", id);
                            context.sendBroadcast(intent);
                        }
                    } else {
                        if (null != id && id > 0) {
                            Intent intent = new Intent("com.taobao.fario.ACTION_REALTIME_MESSAGE_SEND_FAIL");
                            intent.putExtra("message_id", id);
                            context.sendBroadcast(intent);
                        }
                    }
                } else {//poisonpackage
                    // Packages still queued stay in the shared queue for the next SenderRunner.
                    isRunning = false;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Uses the same urgent-data probe as ConnectionThread: a failure closes the socket and returns
     * false.
     */
    private boolean heartbeat(Socket socket) {
        boolean heartbeatSuccess = false;
        if (null != socket) {
            try {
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

    /**
     * Writes one package through the outer runner's socket, userId and context. It reports failure
     * on a null socket or a write error, and an IOException also broadcasts a reconnect tagged
     * "tag_reset".
     */
    public class MessageSender implements Callable<MessageSendResult> {

        private Integer receiverId;
        private String content;
        private Integer msgId;
        private Long id;
        private int opt;

        public MessageSender(Long id, Integer receiverId, String content, Integer msgId, int opt) {
            this.id = id;
            this.receiverId = receiverId;
            this.content = content;
            this.msgId = msgId;
            this.opt = opt;
        }

        @Override
        public MessageSendResult call() throws Exception {
            MessageSendResult sendResult;
            if (null == socket) {
                sendResult = new MessageSendResult(id, false);
            } else {
                // Locks the socket so this write cannot interleave with other code that
                // synchronizes on the same socket.
                synchronized (socket) {
                    try {
                        Boolean success = sendMessage(msgId);
                        if (success) {
                            sendResult = new MessageSendResult(id, true);
                            return sendResult;
                        }
                    } catch (IOException e) {
                        Intent intent = new Intent("com.taobao.fario.ACTION_PUSH_SERVER_RECONNECT");
                        intent.putExtra("tag", "tag_reset");
                        context.sendBroadcast(intent);
                    }
                }
                sendResult = new MessageSendResult(id, false);
            }
            return sendResult;


        }

        private Boolean sendMessage(int msgId) throws IOException {
            OutputStream out = socket.getOutputStream();
            // Frames the package with opt as the option byte, this runner's userId as sender and
            // the content as UTF-8; the method returns true or throws, never false.
            byte[] packageContent = PushServiceUtils.packageMesage((byte) opt, userId, receiverId, msgId, content.getBytes("utf-8"));
            out.write(packageContent);
            out.flush();
            return true;
        }

    }

    /**
     * Result of one send; run() reads isSuccess directly from the field.
     */
    public class MessageSendResult {

        Long id;
        boolean isSuccess;

        public MessageSendResult(Long id, boolean isSuccess) {
            this.id = id;
            this.isSuccess = isSuccess;
        }
    }
}
