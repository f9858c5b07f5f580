package com.taobao.fario.utils;

import java.nio.ByteBuffer;

/**
 * 字节转换，均为大端序（网络字节序），与推送服务器的报文一致。
 */
public class ByteUtils {

	public static int byte2int(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getInt();
	}

	public static long bytes2long(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getLong();
	}

	public static byte[] intToByteArray(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static byte[] long2bytes(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	/**
	 * Writes b at offset and returns the next offset.
	 */
	public static int bytecopy(byte b, byte[] dest, int offset) {
		dest[offset] = b;
		return offset + 1;
	}

	/**
	 * Copies src into dest at offset and returns the next offset.
	 */
	public static int arraycopy(byte[] src, byte[] dest, int offset) {
		System.arraycopy(src, 0, dest, offset, src.length);
		return offset + src.length;
	}
}
