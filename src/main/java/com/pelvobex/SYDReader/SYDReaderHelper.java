/*
 * One read runs on its own thread. relay connects to the server, sends the device id request, then
 * waits until the read is finished, the socket is gone or the time runs out. Each server frame
 * reaches OnRecServerData and is decoded there. A reader command goes to transmit, and its answer
 * returns to the server through OnRecUsbData; this repeats until a card or an error calls finish.
 * The shared finished flag makes err_tip ignore later calls, so the first result wins. Subclasses
 * override Protocol_read_info_now, transmit and OnRecUsbData to use a source other than the USB
 * reader.
 */
package com.pelvobex.SYDReader;

import android.content.Context;
import android.os.Handler;

import com.pelvobex.protocol.FrameCodec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 经解码服务器读身份证：readCard 连上 setTheServer 给的服务器，服务器发来的每条读卡器命令交给读卡器，读卡器的应答转回服务器，
 * 直到服务器发来解码后的身份证。结果发给handler：what 0 为 IdentityCardInfo，失败为 -1..-12 与其提示文字。<br>
 * 服务器的应答报文：业务编码 "01" 为读卡器命令，"02" 为身份证信息，数据都在TLV "0146"；错误码非0时为失败（1..12 即 -1..-12）。
 */
public class SYDReaderHelper implements UsbDataListener
{
	/** 失败码 -1..-12 的提示 */
	static final String[] ERR_TIPS = { "读卡器未连接", "连接解码服务器失败", "发送数据到解码服务器失败", "未找到身份证", "选卡失败", "读卡失败",
			"数据校验错误", "解码服务器返回错误", "读卡超时", "身份证信息解析失败", "读卡异常", "与解码服务器的连接断开" };

	/** 厂家密钥，十六进制串（报文的 factorykey） */
	public static String factoryKey = "0000000000000000";
	/** 应用id，十六进制串 */
	public String aid = "FFFF";
	/** 读卡器的应答帧，转给服务器 */
	public byte[] recvBuffer = new byte[4096];
	/**
	 * transmit sets this and OnRecUsbData reads it; it counts the valid bytes at the start of
	 * recvBuffer.
	 */
	public int recvLength = 0;
	/** 发往解码服务器的通道 */
	public OutputStream transport;

	protected Handler handler;
	protected Context context;
	/** 读卡方式，2为OTG */
	protected int mGetIdInfoMethod = 0;
	private UsbHost mUsbHost;
	private String server = "";
	private int port;
	private SocketClient socketClient;
	private final byte[] serverBuffer = new byte[4096];
	/**
	 * Both flags are written on the read thread and read from other callers, hence volatile.
	 * reading keeps a second readCard out while a read runs; finished marks that a result has been
	 * sent.
	 */
	private volatile boolean reading = false;
	private volatile boolean finished = false;

	public SYDReaderHelper(Handler handler, Context context)
	{
		this.handler = handler;
		this.context = context;
	}

	public void setmGetIdInfoMethod(int method)
	{
		this.mGetIdInfoMethod = method;
	}

	public void setmUsbHost(UsbHost usbHost)
	{
		this.mUsbHost = usbHost;
	}

	public void setTheServer(String server, int port)
	{
		this.server = server;
		this.port = port;
	}

	/**
	 * 读卡器的设备id（连接时从寻找设备的应答读出），未读到时为空串
	 */
	public static String getstaticDeviceId()
	{
		return UsbHost.deviceId;
	}

	public void readCard()
	{
		readCard(10);
	}

	/**
	 * 在新线程中读一次卡，timeout秒内未完成时报读卡超时。正在读卡时不再开始。
	 */
	public void readCard(final int timeout)
	{
		if (reading)
			return;
		reading = true;
		// Resetting finished lets err_tip report again for this new read, since close or an
		// earlier read may have left it true.
		finished = false;
		new Thread()
		{
			public void run()
			{
				relay(timeout);
				reading = false;
			}
		}.start();
	}

	private void relay(int timeout)
	{
		// Only method 2 (OTG) checks the reader before connecting; other methods go straight to
		// the server.
		if (mGetIdInfoMethod == 2 && (mUsbHost == null || !mUsbHost.isConnected()))
		{
			err_tip(-1, true);
			return;
		}
		socketClient = new SocketClient(this);
		if (!socketClient.connect2(server, port))
		{
			err_tip(-2, true);
			return;
		}
		try
		{
			transport = socketClient.socket.getOutputStream();
		} catch (Exception e)
		{
			err_tip(-2, true);
			return;
		}
		Protocol_read_info_now();
		// For example, timeout 10 sets a deadline 10000 ms ahead. wait(100) rechecks the loop
		// conditions at least every 100 ms, and the notifyAll in finish wakes it sooner.
		long end = System.currentTimeMillis() + timeout * 1000L;
		synchronized (this)
		{
			while (!finished && socketClient.socket != null && System.currentTimeMillis() < end)
			{
				try
				{
					wait(100);
				} catch (InterruptedException e)
				{
					break;
				}
			}
		}
		// Every exit from the wait reaches this line. If a card or an error already finished the
		// read, err_tip returns silently. Otherwise it reports -12 when the socket has been
		// cleared, else -9.
		err_tip(socketClient.socket == null ? -12 : -9, true);
	}

	/**
	 * 请求解码服务器读身份证信息，报文数据为读卡器的设备id
	 */
	public void Protocol_read_info_now()
	{
		// The id is the one the last UsbHost.Connect read from the reader's search-device reply.
		byte[] id = Commen.hexstr2byte(getstaticDeviceId());
		byte[] frame = new byte[256];
		int len = FrameCodec.encodeFrame(id, id.length, factoryKey, frame, aid, false);
		send(frame, len);
	}

	/**
	 * 把失败码与其提示发给handler；finish为true时结束本次读卡
	 */
	public void err_tip(int code, boolean finish)
	{
		if (finished)
			return;
		// The index -code - 1 maps -1 to ERR_TIPS[0] and -12 to ERR_TIPS[11], so code must lie in
		// -1..-12.
		handler.obtainMessage(code, ERR_TIPS[-code - 1]).sendToTarget();
		if (finish)
			finish();
	}

	private void finish()
	{
		// finished is set before disconnecting, so frames that arrive during teardown are dropped
		// by the check in OnRecServerData.
		finished = true;
		try
		{
			if (socketClient != null)
				socketClient.disconnect();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		synchronized (this)
		{
			// notifyAll needs this object's monitor; it wakes the wait in relay so the read thread
			// ends without waiting out the timeout.
			notifyAll();
		}
	}

	private void send(byte[] frame, int len)
	{
		try
		{
			transport.write(frame, 0, len);
		} catch (IOException e)
		{
			err_tip(-3, true);
		}
	}

	/**
	 * 服务器来了一帧：读卡器命令交给读卡器，身份证信息发给handler
	 */
	@Override
	public void OnRecServerData()
	{
		int len = socketClient.receiveFrame(serverBuffer);
		if (len <= 0 || finished)
			return;
		byte[] frame = new byte[len];
		System.arraycopy(serverBuffer, 0, frame, 0, len);
		try
		{
			Response response = FrameCodec.decodeFrame(frame);
			TlvMap tlv = response.getTlvData();
			// The error code is hex text, so "0C" becomes 12 and is reported as -12, while "0D" or
			// higher becomes -8. Text that fails to parse goes to the catch and is reported as
			// -11.
			int error = Integer.parseInt(response.getErrorCode(), 16);
			if (error != 0)
			{
				err_tip(error <= 12 ? -error : -8, true);
			} else if (tlv == null || !tlv.contains("0146"))
			{
				err_tip(-7, true);
			} else if ("02".equals(response.getBusinessCode()))
			{
				IdentityCardInfo card = IdentityCardInfo.parseVersionedCardInfo(tlv.get("0146"));
				if (card == null)
				{
					err_tip(-10, true);
				} else
				{
					handler.obtainMessage(0, card).sendToTarget();
					finish();
				}
			} else if ("01".equals(response.getBusinessCode()))
			{
				byte[] command = tlv.get("0146");
				// A reader command's answer is sent straight back to the server; the next server
				// frame continues the exchange.
				if (!transmit(command))
				{
					err_tip(-6, true);
				} else
				{
					OnRecUsbData();
				}
			} else
			{
				err_tip(-7, true);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			err_tip(-11, true);
		}
	}

	/**
	 * 把命令交给读卡器，应答读入recvBuffer与recvLength；失败返回false
	 */
	protected boolean transmit(byte[] command)
	{
		// The && means read runs only after the whole command was written. A read that times out
		// after 5000 ms returns 0, so this gives false and the caller reports -6.
		return mUsbHost.write(command, command.length) && (recvLength = mUsbHost.read(recvBuffer, 5000)) > 0;
	}

	/**
	 * 读卡器来了一帧应答：转给服务器
	 */
	@Override
	public void OnRecUsbData()
	{
		// The buffer is sized from recvLength plus 64 spare bytes to hold what encodeFrame writes.
		byte[] frame = new byte[2 * recvLength + 64];
		int len = FrameCodec.encodeFrame(recvBuffer, recvLength, factoryKey, frame, aid, false);
		send(frame, len);
	}

	/**
	 * 结束正在进行的读卡并关闭读卡器
	 */
	public void close()
	{
		// finish runs first so a waiting relay wakes and stops. It also sets finished when no read
		// is running, which keeps err_tip silent until the next readCard.
		finish();
		if (mUsbHost != null)
			mUsbHost.close();
	}
}
