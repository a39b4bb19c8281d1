/*
 * Talks to the reader over one of two USB drivers, chosen by the version cached in mUsbVersion.
 * Connect must run first: it sets the version, opens the driver, sends the search-device command
 * and stores deviceId, which SYDReaderHelper reads. write, read, isConnected and close choose
 * their driver by that version. While it is -1, write and isConnected return false and close does
 * nothing.
 */
package com.pelvobex.SYDReader;

import android.os.Handler;

import com.pelvobex.mid.Usb;
import com.pelvobex.mid.protocol.ProInterface;

import jp.ksksue.driver.serial.FTDriver;

/**
 * OTG读卡器的收发：新规格的usb设备（版本1）经 mid.Usb，老的FTDriver规格的usb设备（版本0）经 FTDriver。
 * 连接时向读卡器寻找设备，读出设备id。
 */
public class UsbHost {
	/** 读卡器的设备id（寻找设备应答中的16字节，十六进制串），未读到时为空串 */
	static String deviceId = "";

	private int mUsbVersion = -1;
	private FTDriver mFTDriver;
	private Handler mHandler;// 读卡的消息句柄，读卡结果与失败由 SYDReaderHelper 发出

	public void setmFTDriver(FTDriver ftDriver) {
		this.mFTDriver = ftDriver;
	}

	public void setmHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * @return -1:未插入usb，0:老的FTDriver规格的usb，1:新规格的usb
	 */
	public int getUsbVersion() {
		mUsbVersion = Usb.getUsbVersion();
		return mUsbVersion;
	}

	/**
	 * 打开读卡器并寻找设备，读出设备id
	 *
	 * @return 打开且读卡器应答了寻找设备时返回true
	 */
	public boolean Connect() {
		if (mUsbVersion == -1 && getUsbVersion() == -1) {
			return false;
		}
		// The old driver is started at 115200 baud only when it is not already connected; version
		// 0 needs setmFTDriver to have been called first.
		boolean opened = mUsbVersion == 1 ? Usb.open() : mFTDriver.isConnected() || mFTDriver.begin(115200);
		if (!opened) {
			return false;
		}
		byte[] cmd = new byte[10];
		ProInterface.packSerchDevice(cmd, new int[1]);
		byte[] rsp = new byte[64];
		if (!write(cmd, cmd.length)) {
			return false;
		}
		int len = read(rsp, 3000);
		// A read that timed out passes length 0 to the unpacker; any nonzero result counts as
		// failure.
		if (ProInterface.unpackSerchDevice(rsp, len) != 0) {
			Logger.error("UsbHost", "serch device fail");
			return false;
		}
		// Reply bytes 10..25 become 32 upper-case hex characters.
		deviceId = Commen.hax2str(rsp, 10, 16).toUpperCase();
		return true;
	}

	public boolean isConnected() {
		return mUsbVersion == 1 ? Usb.isConnected() : mUsbVersion == 0 && mFTDriver.isConnected();
	}

	public void close() {
		if (mUsbVersion == 1) {
			Usb.close();
		} else if (mUsbVersion == 0) {
			mFTDriver.end();
		}
	}

	/**
	 * 向读卡器写一条命令
	 */
	public boolean write(byte[] data, int len) {
		if (mUsbVersion == 1) {
			return Usb.write(data, len) == len;
		}
		return mUsbVersion == 0 && mFTDriver.write(data, len) == len;
	}

	/**
	 * 读读卡器的一帧应答（AA AA AA 96 69、2字节长度、数据）
	 *
	 * @return 帧的字节数，超时或出错时为0
	 */
	public int read(byte[] buf, int timeout) {
		long end = System.currentTimeMillis() + timeout;
		byte[] chunk = new byte[1024];
		int count = 0;
		while (System.currentTimeMillis() < end) {
			int n = mUsbVersion == 1 ? Usb.read(chunk) : mFTDriver.read(chunk);
			if (n < 0) {
				break;
			}
			// Bytes before the first AA are dropped. Once buf is full, further bytes are dropped
			// too, so a frame longer than buf never completes.
			for (int i = 0; i < n && count < buf.length; i++) {
				// 帧从 AA 开始
				if (count > 0 || chunk[i] == (byte) 0xAA) {
					buf[count++] = chunk[i];
				}
			}
			// 前导的 AA 个数不定，从 69 后的长度得出帧长
			int head = 0;
			while (head < count && buf[head] == (byte) 0xAA) {
				head++;
			}
			if (head + 3 < count && buf[head] == (byte) 0x96 && buf[head + 1] == 0x69) {
				// The two length bytes are big-endian and count the bytes after them. For example,
				// AA AA AA 96 69 00 04 followed by four data bytes gives head 3 and size 3 + 4 + 4
				// = 11.
				int size = head + 4 + ((buf[head + 2] & 0xFF) << 8 | buf[head + 3] & 0xFF);
				if (count >= size) {
					return size;
				}
			}
			// The thread sleeps only after an empty poll, to avoid a busy loop. A negative count
			// ends the loop at once, and that case is also logged as a timeout and returns 0.
			if (n == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		Logger.warn("UsbHost", "usb read timeout");
		return 0;
	}
}
