/*
 * Reads framed packets from the push socket until input is shut down or a read fails. Each frame
 * starts with one option byte and a 4-byte length decoded by ByteUtils.byte2int. The option
 * decides whether the body is skipped, parsed and dropped, or parsed and broadcast as a realtime
 * or system message. End of stream closes the socket and broadcasts a reconnect request; any
 * exception ends the thread.
 */
package com.taobao.fario.service.push.runner;

import android.content.Context;
import android.content.Intent;

import com.taobao.fario.beans.message.RealTimeMessage;
import com.taobao.fario.utils.ByteUtils;
import com.taobao.fario.utils.PushServiceUtils;
import com.taobao.fario.utils.PushServiceUtils.Constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Socket;

public class ReceiverRunner implements Runnable, Serializable {

    private Socket socket;
    private Context context;

    public ReceiverRunner(Socket socket, Context context) {
        this.socket = socket;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            InputStream inputStream = socket.getInputStream();
            while (!socket.isInputShutdown()) {
                // read() returns -1 at end of stream, and it stays -1 after the cast to byte.
                byte option = (byte) inputStream.read();
                // After the close here, the readFully below throws on the closed socket, and the
                // outer catch ends the thread.
                if (option < 0) {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                    Intent intent = new Intent("com.taobao.fario.ACTION_PUSH_SERVER_RECONNECT");
                    intent.putExtra("tag", "tag_inputstream_down");
                    context.sendBroadcast(intent);
                }
                byte[] lengthByte = new byte[4];
                new DataInputStream(inputStream).readFully(lengthByte, 0, 4);
                int contentLength = ByteUtils.byte2int(lengthByte);
                switch (option) {
                    case Constants.FAIL_RESPONSE:
                        // Skips contentLength plus 16 bytes; adding 16L as a long keeps a length
                        // near Integer.MAX_VALUE from wrapping negative.
                        discard(inputStream, contentLength + 16L);
                        break;
                    case Constants.SUCCESS_RESPONSE:
                        discard(inputStream, contentLength + 16L);
                        break;
                    case Constants.RESPONSE:
                        // Parsed only to consume the body; the result is not used.
                        PushServiceUtils.parseMessage(inputStream, contentLength);
                        break;
                    case Constants.LOGIN:
                        discard(inputStream, contentLength + 16L);
                        break;
                    case Constants.SENDMESSAGE:
                        final RealTimeMessage rtMessage = PushServiceUtils.parseMessage(inputStream, contentLength);
                        Intent intent = new Intent("com.taobao.fario.ACTION_REALTIME_MESSAGE_ARRIVED");
                        intent.putExtra("realtime_message", rtMessage);
                        context.sendBroadcast(intent);
                        break;
                    case Constants.SYSMESSAGE:
                        //系统消息
                        Intent intentSys = new Intent("com.taobao.fario.ACTION_SYSTEM_MESSAGE_ARRIVED");
                        intentSys.putExtra("system_message", PushServiceUtils.parseMessageContent(inputStream, contentLength));
                        context.sendBroadcast(intentSys);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips count bytes in chunks of at most 1024; for example, count 2016 takes a read of up to
     * 1024 and then the remaining 992. A negative count throws, and end of stream stops early
     * without an error.
     */
    private static void discard(InputStream inputStream, long count) throws IOException {
        if (count < 0) {
            throw new IOException("Invalid content length: " + count);
        }
        byte[] buffer = new byte[1024];
        while (count > 0) {
            int read = inputStream.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read < 0) {
                break;
            }
            count -= read;
        }
    }
}
