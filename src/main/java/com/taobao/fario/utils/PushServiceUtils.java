/*
 * Builds and reads binary chat messages on a stream. packageMesage writes a header of 1 type byte,
 * a 4-byte body length, an 8-byte timestamp and three 4-byte ids (sender, receiver, message), then
 * the body. The parse methods start reading after the type and length, with the caller supplying
 * the body size; they read the fixed fields with readFully and the body through readBody. Byte
 * order and number conversion are left to ByteUtils.
 */
package com.taobao.fario.utils;

import com.taobao.fario.beans.message.RealTimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class PushServiceUtils {
    /**
     * Message type codes that go in the first header byte.
     */
    public static class Constants {
        public static final byte LOGIN = 0x03; // 登陆
        public static final byte RESPONSE = 0x02; // 响应
        public static final byte SUCCESS_RESPONSE = 0x01; // 成功响应
        public static final byte FAIL_RESPONSE = 0x00; // 失败响应
        public static final byte SENDMESSAGE = 0x04; // 发送消息
        public static final byte SYSMESSAGE = 0x05; // 系统消息

    }

    /**
     * Drops the timestamp and the two user ids, then turns the next messageSize bytes into a
     * String using the platform default charset.
     */
    public static String parseMessageContent(InputStream NetStream, int messageSize)
            throws IOException {
        byte[] skippedBytes = new byte[8 + 4 + 4];// date + sender + receiver
        new DataInputStream(NetStream).readFully(skippedBytes);// 读date+sender+receiver
        byte[] content = readBody(NetStream, messageSize);// 读msgid+msgbody

        return new String(content);
    }

    /**
     * Each readFully either fills its array or throws EOFException, so the fixed fields are always
     * complete before the body is read.
     */
    public static RealTimeMessage parseMessage(InputStream NetStream, int messageSize)
            throws IOException {
        RealTimeMessage msgBean = new RealTimeMessage();
        byte[] date = new byte[8]; // date
        byte[] sender = new byte[4];
        byte[] receiver = new byte[4];
        byte[] msgId = new byte[4];// msgid
        DataInputStream in = new DataInputStream(NetStream);
        in.readFully(date);// 读date
        in.readFully(sender);// 读send_uid
        in.readFully(receiver);// 读receiver_uid
        in.readFully(msgId);// 读msgid
        byte[] content = readBody(NetStream, messageSize);// msgbody

        msgBean.setContent(new String(content));
        msgBean.setCreateTime(new Date(ByteUtils.bytes2long(date)));
        msgBean.setSender(ByteUtils.byte2int(sender));
        msgBean.setReceiver(ByteUtils.byte2int(receiver));
        msgBean.setMsgId(ByteUtils.byte2int(msgId));

        return msgBean;
    }

    /**
     * Reads up to size bytes; a negative size throws, and zero gives an empty array.
     */
    private static byte[] readBody(InputStream in, int size) throws IOException {
        if (size < 0)
            throw new IOException("Invalid message size: " + size);
        // The buffer is capped at 8192 bytes, so a large size never means one huge allocation up
        // front; e.g. size 20000 can read as 8192, 8192, then 3616.
        int chunk = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            // At end of stream the loop stops early, so the result can be shorter than size.
            if (n < 0)
                break;
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public static byte[] packageMesage(byte type, int sendUid, int receiverUid, int msgId,
            byte[] content) {
        int contentLength = content.length;
        // The header length is 25 bytes (1 + 4 + 8 + 4 + 4 + 4), so e.g. a 10-byte body gives a
        // 35-byte message.
        byte[] message = new byte[21 + 4 + contentLength];
        // Each copy hands back the offset where the next field is written.
        int offset = ByteUtils.bytecopy(type, message, 0); // 插入消息类型
        offset = ByteUtils.arraycopy(ByteUtils.intToByteArray(contentLength), message, offset); // 插入消息正文长度
        offset = ByteUtils.arraycopy(ByteUtils.long2bytes(System.currentTimeMillis()), message, offset); // 插入消息发送时间戳
        offset = ByteUtils.arraycopy(ByteUtils.intToByteArray(sendUid), message, offset); // 插入发送用户ID
        offset = ByteUtils.arraycopy(ByteUtils.intToByteArray(receiverUid), message, offset); // 插入接收用户ID
        offset = ByteUtils.arraycopy(ByteUtils.intToByteArray(msgId), message, offset); // 插入消息ID
        ByteUtils.arraycopy(content, message, offset); // 插入消息正文

        return message;
    }
}
