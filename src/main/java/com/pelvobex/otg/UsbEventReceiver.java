/*
 * Keeps SYDotgReaderHelper's static usbVersion and drivers in step with USB broadcasts. On attach
 * it probes the version and, for 0, starts FTDriver at 115200 baud. On detach it closes the
 * matching driver and resets the version to -1. A granted permission for version 0 with a device
 * present starts PermissionGrantedTask.
 */
package com.pelvobex.otg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.pelvobex.SYDReader.Logger;

final class UsbEventReceiver extends BroadcastReceiver
{
	final SYDotgReaderHelper helper;

	UsbEventReceiver(SYDotgReaderHelper helper_)
	{
		helper = helper_;
	}

	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Logger.verbose("action", action);
		// 用户权限：android手机是否允许读取该USB设备
		// 只有老的FTDriver规格的usb才需要此操作
		if ("com.android.example.USB_PERMISSION".equals(action)) {
			// Permission results are acted on only for version 0; otherwise they are ignored.
			if (SYDotgReaderHelper.usbVersion == 0) {
				synchronized (this) {
					// 获得连接上的usb设备
					UsbDevice device = (UsbDevice) intent
							.getParcelableExtra("device");
					// 用户在确认权限操作时
					if (intent.getBooleanExtra("permission", false)) {
						// The task runs on its own thread, so onReceive, which runs on the main
						// thread, is not held up.
						if (null != device) {
							// 在子线程中处理该设备
							new Thread(new PermissionGrantedTask(this)).start();
						}
					} else {
						Logger.info("denied", "permission denied for device ");
					}
				}
			}
		} else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) // 插入USB设备
		{
			Logger.info("denied", "begin usbAttached");
			//返回值：
			// -1:未插入usb，
			// 0:老的FTDriver规格的usb,
			// 1:新规格的usb
			SYDotgReaderHelper.usbVersion = SYDotgReaderHelper.usbHost.getUsbVersion();
			// Version 1 needs nothing further here; connecting happens in registerOtgCard.
			if (SYDotgReaderHelper.usbVersion == 1) {
				Logger.info("denied", "new usb");
			}
			// 只有老的FTDriver规格的usb才需要此操作
			else if (SYDotgReaderHelper.usbVersion == 0) {
				Logger.info("denied", "old usb");
				// The baud rate is set before the attach intent reaches the driver.
				SYDotgReaderHelper.ftDriver.begin(115200);// 设定波特率
				SYDotgReaderHelper.ftDriver.usbAttached(intent);// 对连接上的usb做相关处理
			}
		} else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) // 拔掉USB设备
		{
			Logger.info("denied", "usbDetached");
			if(SYDotgReaderHelper.usbVersion == 1){
				// 新规格的usb主动关闭usbHost
				SYDotgReaderHelper.usbHost.close();
			}
			else if (SYDotgReaderHelper.usbVersion == 0) {
				SYDotgReaderHelper.ftDriver.usbDetached(intent);
			}
			// The reset happens whatever the version was, so the next registerOtgCard probes
			// again.
			SYDotgReaderHelper.usbVersion = -1;
		}
	}
}
