package com.pelvobex.mid.serial.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pelvobex.SYDReader.Logger;

/**
 * Registered by UsbHandleTransport for the USB broadcasts while its device is open. When that
 * device is detached, the transport is marked closed so that its reader loop ends.
 */
public class UsbPermissionReceiver extends BroadcastReceiver
{
	private UsbHandleTransport transport;

	public UsbPermissionReceiver(UsbHandleTransport transport)
	{
		this.transport = transport;
	}

	@Override public void onReceive(Context context, Intent intent)
	{
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()) && device != null
				&& device.equals(this.transport.usbDevice))
		{
			Logger.warn("", "usb device detached");
			this.transport.closed = true;
		}
	}
}
