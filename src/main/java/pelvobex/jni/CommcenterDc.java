/*
 * Frames and unframes messages whose first two bytes are a little-endian length:
 * TransferredMeaning escapes the body and wraps it between 0x7E and 0x7F, and
 * ReverseTransferredMeaning strips that wrapper, unescapes the body and recomputes the length from
 * the unescaped body.
 */
package pelvobex.jni;

/**
 * TCP报文的转义（纯Java实现）。<br>
 * 报文 = 长度(2字节小端) + 报文体，长度为2加报文体的字节数。线路上为 0x7E、长度、转义后的报文体、0x7F，
 * 线路上的长度按转义后的报文体计，不转义。报文体中 0x7D、0x7E、0x7F 写成 0x7D 与该字节异或0x20。
 */
public class CommcenterDc {

	/**
	 * 转义：in为 长度(2) + 报文体，返回线路上的整帧，帧长写入outLen[0]
	 */
	public static byte[] TransferredMeaning(byte[] in, int[] outLen) {
		byte[] out = new byte[2 * in.length + 2];
		int n = 3;
		for (int i = 2; i < in.length; i++) {
			byte b = in[i];
			if (b == 0x7D || b == 0x7E || b == 0x7F) {
				out[n++] = 0x7D;
				b ^= 0x20;
			}
			out[n++] = b;
		}
		out[0] = 0x7E;
		// Here n - 1 is 2 plus the escaped body length: a body of 7E gives 7E 04 00 7D 5E 7F, with
		// outLen 6.
		out[1] = (byte) (n - 1);
		out[2] = (byte) ((n - 1) >> 8);
		out[n++] = 0x7F;
		outLen[0] = n;
		return out;
	}

	/**
	 * 反转义：in为线路上的整帧（0x7E ... 0x7F），返回 长度(2) + 报文体
	 */
	public static byte[] ReverseTransferredMeaning(byte[] in) {
		byte[] out = new byte[in.length];
		int n = 2;
		for (int i = 3; i < in.length - 1; i++) {
			byte b = in[i];
			if (b == 0x7D && i + 1 < in.length - 1) {
				b = (byte) (in[++i] ^ 0x20);
			}
			out[n++] = b;
		}
		out[0] = (byte) n;
		out[1] = (byte) (n >> 8);
		byte[] data = new byte[n];
		System.arraycopy(out, 0, data, 0, n);
		return data;
	}
}
