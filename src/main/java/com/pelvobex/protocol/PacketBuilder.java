/*
 * Collects packet bytes in one growing buffer: byte arrays are appended as they are, hex strings
 * are converted to bytes first, and toBytes returns everything appended since the last reset.
 */
package com.pelvobex.protocol;

import com.pelvobex.SYDReader.Commen;

import java.io.ByteArrayOutputStream;

/**
 * 依次拼装报文的字节：字节数组原样加入，字符串按十六进制串加入
 */
public final class PacketBuilder {
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void reset() {
		out.reset();
	}

	/** 加入字节，null不加入 */
	public void append(byte[] data) {
		if (data != null) {
			out.write(data, 0, data.length);
		}
	}

	/** 加入十六进制串表示的字节 */
	public void append(String hex) {
		append(Commen.hexstr2byte(hex));
	}

	public byte[] toBytes() {
		return out.toByteArray();
	}
}
