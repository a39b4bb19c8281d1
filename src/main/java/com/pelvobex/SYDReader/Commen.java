/*
 * Static helpers for hex strings, BCD and byte order, most of them delegating to StringUtil, plus
 * a method that logs bytes as hex at a chosen Logger level.
 */
package com.pelvobex.SYDReader;

import com.pelvobex.mid.util.StringUtil;

/**
 * 公共的数据转换与打印方法（十六进制串、BCD、小端整数）
 */
public final class Commen {

	/**
	 * 以十六进制打印buf的前len个字节
	 *
	 * @param level
	 *            日志级别 'e' 'w' 'i' 'd'，其它为 'v'
	 */
	public static void printhax(byte[] buf, int len, String tag, char level) {
		String hex = StringUtil.byte2HexStr(buf, len);
		switch (level) {
		case 'e':
			Logger.error(tag, hex);
			break;
		case 'w':
			Logger.warn(tag, hex);
			break;
		case 'i':
			Logger.info(tag, hex);
			break;
		case 'd':
			Logger.debug(tag, hex);
			break;
		default:
			Logger.verbose(tag, hex);
		}
	}

	/**
	 * 整个数组转为十六进制串，每个字节后接分隔符sep
	 */
	public static String sprinthax(byte[] buf, String sep) {
		return StringUtil.formatHexArray(buf, sep);
	}

	/**
	 * 从off起len个字节转为十六进制串（按原顺序）
	 */
	public static String hax2str(byte[] buf, int off, int len) {
		return StringUtil.formatHexArray(buf, off, len, "");
	}

	/**
	 * 从off起len个字节按小端读成一个字（十六进制串，高位在前），如 46 01 得 "0146"
	 */
	public static String makeworld(byte[] buf, int off, int len) {
		StringBuffer sb = new StringBuffer();
		// The loop walks from the last byte back to off, so the result reads high byte first. A
		// len of 0 runs no iterations.
		for (int i = off + len - 1; i >= off; i--) {
			sb.append(StringUtil.formatHexArray(buf, i, 1, ""));
		}
		return sb.toString();
	}

	/**
	 * 十六进制串转字节数组，长度为奇数时返回null
	 */
	public static byte[] hexstr2byte(String hex) {
		return StringUtil.hexstr2byte(hex);
	}

	/**
	 * ASCII的十六进制字符压成BCD，高半字节在前："12AB" 得 0x12 0xAB
	 */
	public static byte[] str2bcdhfirst(byte[] ascii) {
		byte[] bcd = new byte[(ascii.length + 1) / 2];
		for (int i = 0; i < ascii.length; i++) {
			// Character.digit gives -1 for a non-hex character, and the mask turns that into F, so
			// "1G" packs to 0x1F. An odd count leaves the last low nibble 0, so "123" gives 0x12
			// 0x30.
			int v = Character.digit(ascii[i], 16) & 0x0F;
			bcd[i / 2] |= (i % 2 == 0) ? v << 4 : v;
		}
		return bcd;
	}

	/**
	 * 整数转4字节小端数组
	 */
	public static byte[] int2bytes(int value) {
		// The low byte comes first, so 0x12345678 gives 78 56 34 12. The shifts are arithmetic, so
		// -1 gives FF FF FF FF.
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/**
	 * 字节数组按大端（高位在前）读成整数
	 */
	public static int bytes2int(byte[] buf) {
		int value = 0;
		for (int i = 0; i < buf.length; i++) {
			// This reads in the opposite order to int2bytes. With more than four bytes, the early
			// ones shift out, so 01 02 03 04 05 gives 0x02030405; an empty array gives 0.
			value = (value << 8) | (buf[i] & 0xFF);
		}
		return value;
	}
}
