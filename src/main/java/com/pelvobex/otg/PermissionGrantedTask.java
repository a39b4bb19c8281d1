/*
 * Runnable that, when run, registers the OTG card reader through the helper of the receiver it was
 * given.
 */
package com.pelvobex.otg;

/**
 * 用户允许读取老的FTDriver规格的usb设备后，在子线程中连接该读卡器
 */
final class PermissionGrantedTask implements Runnable
{
	final UsbEventReceiver receiver;

	PermissionGrantedTask(UsbEventReceiver receiver_)
	{
		receiver = receiver_;
	}

	public final void run()
	{
		receiver.helper.registerOtgCard();
	}
}
