/*
 * Connects card readers over USB OTG, handling two device kinds recorded in the static usbVersion:
 * 0 uses FTDriver, 1 uses UsbHost, and -1 means none is attached. The constructor creates the
 * shared static FTDriver and UsbHost and registers UsbEventReceiver for permission, attach and
 * detach broadcasts. That receiver changes usbVersion and the drivers directly. registerOtgCard
 * probes and connects using that shared state. close ends the FTDriver, unregisters the receiver
 * and then closes the base helper.
 */
package com.pelvobex.otg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.pelvobex.SYDReader.SYDReaderHelper;
import com.pelvobex.SYDReader.UsbHost;
import com.pelvobex.SYDReader.Logger;

import jp.ksksue.driver.serial.FTDriver;

public class SYDotgReaderHelper extends SYDReaderHelper
{
	/**
	 * 0为老的FTDriver规格的usb设备，用jp.ksksue.driver.serial.FTDriver驱动<br>
	 * 1为新规格的usb设备，用UsbHost驱动<br>
	 * -1表示未插入usb
	 */
	static int usbVersion = -1;

	/**
	 * Static and package-visible so UsbEventReceiver can use the same driver instances.
	 */
	static UsbHost usbHost = null;
	static FTDriver ftDriver = null;
	private static UsbManager usbManager = null;
	private PendingIntent permissionIntent;
	private Context context;

	private final BroadcastReceiver receiver = new UsbEventReceiver(this);

	public SYDotgReaderHelper(Handler handler, Context context)
	{
		super(handler, context);
		super.setmGetIdInfoMethod(2);
		this.context = context;
		// 绑定usb广播事件接收器
		permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
		// newInstance(UsbManager) builds the driver from this static field, not from its argument,
		// so the field must be assigned first.
		usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);// 获取UsbManager实例
		// The driver is created only once; a later helper reuses it and replaces its permission
		// intent.
		ftDriver = newInstance(usbManager);// 实例化ftDriver
		ftDriver.setPermissionIntent(permissionIntent);// 设置用户权限广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.example.USB_PERMISSION");
		filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		this.context.registerReceiver(receiver, filter);// 绑定广播事件接收器
		// The host is reused too, and gets the current driver and this helper's handler.
		usbHost = newInstance();// 实例化usbHost
		usbHost.setmFTDriver(ftDriver);// 为usbHost设置ftDriver
		usbHost.setmHandler(handler);// 为usbHost设置Handler
	}

	/**
	 * 实例化usbHost<br>
	 * <i>该方法供SYDotgReaderHelper内部使用</i>
	 */
	public static UsbHost newInstance()
	{
		// Created on first call and shared from then on.
		if (usbHost == null)
			usbHost = new UsbHost();
		return usbHost;
	}

	/**
	 * 用已保存的UsbManager实例化ftDriver
	 */
	public static FTDriver newInstance(UsbManager usbManager)
	{
		// Built from the static usbManager on first call only.
		if (ftDriver == null)
			ftDriver = new FTDriver(SYDotgReaderHelper.usbManager);
		return ftDriver;
	}

	/**
	 * 注销usb广播事件接收器，并释放usb驱动
	 */
	public void close()
	{
		try
		{
			// If ending the driver throws IllegalArgumentException, unregistering is skipped; a
			// "Receiver not registered" error is swallowed, while any other is rethrown before
			// super.close runs.
			ftDriver.end();
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e)
		{
			// tolerate an error if we've already unregistered, rethrow anything else.
			if (!e.getMessage().contains("Receiver not registered"))
				throw e;
		}
		super.close();
	}

	/**
	 * 注册OTG读卡
	 *
	 * @return 连接成功返回true，否则返回false
	 */
	public boolean registerOtgCard()
	{
		// The version is probed only when unknown, so a value already set by an attach broadcast
		// is kept.
		if (usbVersion == -1)
		{
			usbVersion = usbHost.getUsbVersion();
			if (usbVersion == -1)
			{
				Logger.info("init", "no find usb");
				return false;
			}
		}
		// The driver and host are attached to the base helper before connecting.
		usbHost.setmFTDriver(ftDriver);
		setmUsbHost(usbHost);
		// A connect counts only if the driver for the current version reports connected: FTDriver
		// for 0, UsbHost for 1, and any other value gives false.
		if (usbHost.Connect())
		{
			if (usbVersion == 0)
			{
				if (ftDriver.isConnected())
					return true;
			} else if (usbVersion == 1)
			{
				if (usbHost.isConnected())
					return true;
			}
		} else
		{
			Logger.info("init", "usb connect fail");
			// On failure the host is closed and the version reset to -1, so the next call probes
			// again.
			usbHost.close();
			usbVersion = -1;
			return false;
		}

		return false;
	}
}
