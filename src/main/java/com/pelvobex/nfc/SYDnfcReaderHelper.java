package com.pelvobex.nfc;

import android.content.Context;
import android.nfc.tech.NfcB;
import android.os.Handler;

import com.pelvobex.SYDReader.ApduTransport;
import com.pelvobex.SYDReader.NfcBTool;
import com.pelvobex.SYDReader.SYDReaderHelper;

/**
 * 用手机NFC经解码服务器读身份证：readCard(NfcB) 连上服务器，先发寻卡数据（NfcBTool.readCardInfo），
 * 再把服务器发来的每条命令经 NfcBTool.exchange 交给身份证，应答交 CardResponseHandler 转回服务器，
 * 直到服务器发来解码后的身份证（handler 的 what 0）。<br>
 * recvBuffer 中的一帧：7E 类型(1) 指令(1) 长度(2字节小端) 数据 7F；类型 1 为透传的身份证应答（指令为命令的首字节），
 * 类型 6 指令 1 为寻卡结果（数据为 状态(1，0为找到) 寻卡数据 90 00）。<br>
 * 连上服务器后，该链路即 ApduTransport 发送 ApduCommand 的链路。
 */
public class SYDnfcReaderHelper extends SYDReaderHelper
{
	private NfcBTool nfcBTool;

	public SYDnfcReaderHelper(Handler handler, Context context)
	{
		super(handler, context);
	}

	/**
	 * 读一次 nfcB 上的身份证（nfcB 已 connect）
	 */
	public void readCard(NfcB nfcB)
	{
		nfcBTool = new NfcBTool(nfcB);
		readCard();
	}

	/**
	 * 寻卡：读卡片信息，寻卡结果交 CardResponseHandler 发给服务器
	 */
	@Override
	public void Protocol_read_info_now()
	{
		ApduTransport.link = transport;
		byte[] data = new byte[256];
		int[] length = new int[1];
		boolean found = nfcBTool.readCardInfo(data, length) == 1;
		int len = found ? length[0] : 0;
		System.arraycopy(data, 0, data, 1, len);
		data[0] = (byte) (found ? 0 : 1);
		data[len + 1] = (byte) 0x90;
		data[len + 2] = 0x00;
		frame(6, 1, data, len + 3);
		new CardResponseHandler(this).run();
	}

	/**
	 * 把服务器的命令交给身份证，应答作为透传帧放进recvBuffer
	 */
	@Override
	protected boolean transmit(byte[] command)
	{
		byte[] reply = new byte[1024];
		int[] length = new int[1];
		if (nfcBTool.exchange(command, reply, length) != 1)
			return false;
		frame(1, command[0], reply, length[0]);
		return true;
	}

	/**
	 * recvBuffer中来了一帧：交 CardResponseHandler
	 */
	@Override
	public void OnRecUsbData()
	{
		new CardResponseHandler(this).run();
	}

	private void frame(int type, int ins, byte[] data, int len)
	{
		recvBuffer[0] = 0x7E;
		recvBuffer[1] = (byte) type;
		recvBuffer[2] = (byte) ins;
		recvBuffer[3] = (byte) len;
		recvBuffer[4] = (byte) (len >> 8);
		System.arraycopy(data, 0, recvBuffer, 5, len);
		recvBuffer[5 + len] = 0x7F;
		recvLength = len + 6;
	}
}
