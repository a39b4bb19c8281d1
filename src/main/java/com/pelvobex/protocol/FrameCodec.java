/*
 * Builds and parses the byte frames of a TCP channel. encodeFrame wraps the payload in one TLV
 * item inside a Session and prefixes key bytes, a 02 or 03 type, the header, the application id
 * and the MAC. It then puts a two-byte total length in front and escapes the result through
 * CommcenterDc. decodeFrame undoes the escaping, reads the fixed header fields and splits the TLV
 * area, merging "0146" segments. The session and builder fields are static and are replaced on
 * every encodeFrame call.
 */
package com.pelvobex.protocol;

import android.text.TextUtils;

import com.pelvobex.SYDReader.Commen;
import com.pelvobex.SYDReader.Logger;
import com.pelvobex.SYDReader.Response;
import com.pelvobex.SYDReader.Session;
import com.pelvobex.SYDReader.TlvMap;

import pelvobex.jni.CommcenterDc;

/**
 * FrameCodec, 数据编解码,为TCP通道提供数据编码、解码
 */
public final class FrameCodec {

	private static byte[] key = "YOUR_KEY".getBytes();// 密钥
	public static byte mode = 0;// 为1时写入加密类型 03，否则写入 02
	static byte flag = 0;
	private static Session session;
	private static PacketBuilder builder;

	/**
	 * 编码
	 * 
	 * @param plainText
	 *            待编码的报文内容
	 * @param len
	 *            待编码的报文长度
	 * @param factorykey
	 *            密钥，为十六进制字符串
	 * @param outbuff
	 *            存储转义后的报文的大数组
	 * @param aid
	 *            应用id
	 * @param isphone
	 *            是否为手机
	 * @return 返回写入outbuff的字节数
	 * */
	public static int encodeFrame(byte[] plainText, int len,
			String factorykey, byte[] outbuff, String aid, boolean isphone) {
		// Receives the escaped length from TransferredMeaning.
		int[] outIntLen = new int[1];
		byte[] databuff = new byte[len];
		System.arraycopy(plainText, 0, databuff, 0, len);

		// **************************************************************构建应用层报文
		session = new Session();
		session.setAid(aid);// 设置应用id
		if (isphone) {
			session.setTerminalType("01");
		} else {
			session.setTerminalType("02");
		}
		session.setVersion("01");
		TlvMap tlvData = new TlvMap();// 实例化TLV
		builder = new PacketBuilder();
		builder.reset();
		builder.append(databuff);// 装填数据
		byte[] tlv_value = builder.toBytes();
		if (isphone) {
			tlvData.put("0101", tlv_value);
		} else {
			tlvData.put("0102", tlv_value);
		}
		session.setTlvData(tlvData);// 装填TLV数据
		// **************************************************************构建通信层报文
		byte[] key;
		// An empty factorykey gives a null key. Otherwise it is padded with '0' on the right or
		// cut to 16 hex characters before conversion, so "1A2B" becomes "1A2B000000000000".
		if (TextUtils.isEmpty(factorykey)) {
			key = null;
		} else {
			String keyStr = null;
			if (factorykey.length() < 16) {// 如果是十六个字符则不变，否则后面补零
				StringBuffer sb = new StringBuffer();
				sb.append(factorykey);
				for (int i = 0; i < 16 - factorykey.length(); i++) {
					sb.append("0");
				}
				keyStr = sb.toString();
			} else {
				keyStr = factorykey.substring(0, 16);
			}
			key = Commen.hexstr2byte(keyStr);
		}
		builder = new PacketBuilder();
		builder.append(key);// 设置密钥
		if (FrameCodec.mode == 1) {
			builder.append("03");
		} else {
			builder.append("02");
		}
		builder.append(session.getHeader());// 设置报文头
		builder.append(session.getAid());// 设置应用id
		builder.append(session.getTlvData());// 设置tlv数据
		builder.append(session.getMac().toString());
		byte[] buff = builder.toBytes();

		
		Commen.printhax(buff, buff.length, "socket_send_明文", 'e');
		// The length counts its own two bytes, so a 30-byte packet gives 32.
		int buflenOfTCP = buff.length + 2;// 因为还有两个字节的总大小(TCP通信用)
		byte[] outBuff = new byte[buflenOfTCP];
		// 计算总数据大小(2字节hex)
		byte[] lenbuf = Commen.int2bytes(buflenOfTCP);
		// 拷贝长度给outBuff大数组
		System.arraycopy(lenbuf, 0, outBuff, 0, 2);
		System.arraycopy(buff, 0, outBuff, 2, buff.length);
		byte[] edbuff = CommcenterDc.TransferredMeaning(outBuff, outIntLen);// 对报文进行转义,长度返回在outIntLen[0]
		// outbuff must hold at least outIntLen[0] bytes, or arraycopy throws.
		System.arraycopy(edbuff, 0, outbuff, 0, outIntLen[0]);
		return outIntLen[0];
	}

	public static Response decodeFrame(byte[] cmtStreamBuff) {
		byte[] data = CommcenterDc.ReverseTransferredMeaning(cmtStreamBuff);
		// 反转义后的报文明文
		Commen.printhax(data, data.length, "socket_rec_明文", 'e');
		Response response = new Response();
		// Header fields come from fixed offsets of the unescaped frame: the application id at
		// 12-13, the error code at 14 and the business code at 15.
		response.setAid(Commen.hax2str(data, 12, 2));// 应用id数据
		response.setBusinessCode(Commen.hax2str(data, 15, 1));// 业务编码
		response.setErrorCode(Commen.hax2str(data, 14, 1));// 错误码
		// The TLV area runs from offset 16 up to, but not including, the last byte, so a 30-byte
		// frame gives 13 TLV bytes. A frame shorter than 17 bytes makes this length negative, and
		// the allocation throws.
		int tlv_length = data.length - 16 - 1;// 除掉末尾一个字节
		byte[] subdata = new byte[tlv_length];
		System.arraycopy(data, 16, subdata, 0, data.length - 16 - 1);
		TlvMap tlvData = new TlvMap();
		boolean valid = true;
		int offset = 0;
		// 校验各TLV项的长度（两字节小端）
		for (; offset < tlv_length;) {
			if (subdata[offset] == 0) {// 遇到0表示TLV数据结束
				if (offset == 0) {
					valid = false;
				}
				tlv_length = offset;
				break;
			}
			if (offset + 4 > tlv_length) {
				valid = false;
				break;
			}
			int checklen = subdata[offset] & 0xff | (subdata[offset + 1] & 0xff) << 8;
			if (checklen < 4) {
				valid = false;
				break;
			}
			offset += checklen;
			if (offset > tlv_length) {
				valid = false;
				break;
			}
		}
		offset = 0;
		// Runs only on validated data. A later item with the same tag overwrites an earlier one.
		while (valid && offset < tlv_length) {// 校验通过才拆分
			int itemlen = subdata[offset] & 0xff | (subdata[offset + 1] & 0xff) << 8;
			String itemtag = Commen.makeworld(subdata, offset + 2, 2);// TAG
			byte[] temp2 = new byte[itemlen - 4];// 存TLV的数据域的临时变量
			System.arraycopy(subdata, offset + 4, temp2, 0, itemlen - 4);
			// A "0146" value whose third byte is 0x09 is a segment. The merged value keeps the
			// newest 5-byte prefix and a segment count at byte 5. After these comes, for each
			// segment in arrival order, one length byte followed by that segment's data after its
			// 5-byte prefix.
			if ("0146".equals(itemtag) && temp2.length >= 5
					&& (temp2[2] == 0x09)) {// 分包数据需要合并
				byte[] temp1 = null;
				int oldlenth = 0;
				byte oldfrequency = 0;
				if (tlvData.entries.containsKey("0146")
						&& ((byte[]) tlvData.entries.get("0146")).length >= 6) {
					temp1 = (byte[]) tlvData.entries.get("0146");
					oldlenth = temp1.length;
					oldfrequency = temp1[5];
					// Sized for the old contents plus the new length byte and data, so an old
					// 12-byte value and a new 12-byte item give 12 + 12 - 8 = 16.
					temp2 = new byte[oldlenth + temp2.length - 4];
				} else {
					// The first segment needs 5 prefix bytes, a count byte, a length byte and
					// itemlen-9 data bytes, which is the value length plus 2. A 14-byte item gives
					// 12.
					temp2 = new byte[temp2.length + 2];
				}

				oldfrequency++;// 分包标志次数累计
				System.arraycopy(subdata, offset + 4, temp2, 0, 5);
				temp2[5] = oldfrequency;
				int frequency = 6;
				if (oldfrequency > 1) {// 如果是第一次则不添加
					System.arraycopy(temp1, 6, temp2, 6, oldlenth - 6);
					frequency = oldlenth;
				}
				temp2[frequency++] = (byte) (itemlen - 9);
				System.arraycopy(subdata, offset + 4 + 5, temp2, frequency,// 4字tag+字头
						itemlen - 9);
			}
			tlvData.entries.put(itemtag, temp2);// 会覆盖
			offset += itemlen;
		}
		// On invalid TLV data the response keeps its header fields but gets no TLV map.
		if (!valid) {
			Logger.debug("socket_rec_明文 错误","接收数据校验：pdu数据单元有误！");
		} else {
			response.setTlvData(tlvData);
		}
		return response;
	}
}
