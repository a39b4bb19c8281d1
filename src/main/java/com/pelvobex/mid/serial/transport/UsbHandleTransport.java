/*
 * Drives a USB device through interface 0. Endpoint 0 is used for reading, and endpoint 1 for bulk
 * writes when present; otherwise writes go out as control transfers. connect obtains permission,
 * possibly blocking for seconds, then claims the interface and registers a permission receiver.
 * disconnect undoes this and sets closed so reads returns -1 and the base reader thread ends.
 * Failures return -1 with errMessage set.
 */
package com.pelvobex.mid.serial.transport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pelvobex.SYDReader.Logger;
import com.pelvobex.mid.base.BroadcastController;
import com.pelvobex.mid.base.Compat;
import com.pelvobex.mid.serial.devices.BaseDevice;
import com.pelvobex.mid.serial.devices.UsbTransportDevice;
import com.pelvobex.mid.util.GetApplication;
import com.pelvobex.mid.util.StringUtil;

public class UsbHandleTransport extends HandleTransport
{
	private String errMessage;
	private UsbManager usbManager;
	private UsbDeviceConnection connection;
	UsbDevice usbDevice;
	private UsbEndpoint outEndpoint;
	private UsbEndpoint inEndpoint;
	private Context context;
	private UsbTransportDevice device;
	/**
	 * Set by onDeinit so reads returns -1 and the reader loop stops.
	 */
	boolean closed = false;
	/**
	 * Chooses between bulk writes on endpoint 1 and control transfers.
	 */
	private boolean hasSecondEndpoint = false;
	BroadcastReceiver permissionReceiver = new UsbPermissionReceiver(this);
	private PendingIntent permissionIntent;
	private boolean receiverRegistered = false;

	public UsbHandleTransport(UsbTransportDevice device, Context context, UsbManager usbManager, UsbDevice usbDevice)
	{
		init(device, context, usbManager, usbDevice);
	}

	/**
	 * Throws a plain Exception when no application context or UsbManager is available. "usb" is
	 * the value of Context.USB_SERVICE.
	 */
	public UsbHandleTransport(UsbTransportDevice device, UsbDevice usbDevice) throws Exception
	{
		Context applicationContext = GetApplication.getApplication();
		if (applicationContext == null)
		{
			Logger.warn("", "getApplication fail ");
			setErrMessage("getApplication fail");
			throw new Exception();
		}
		UsbManager usbManager = (UsbManager) applicationContext.getSystemService("usb");
		if (usbManager == null)
		{
			setErrMessage("get UsbManager fail ");
			Logger.warn("", "get UsbManager fail ");

			throw new Exception();
		}
		init(device, applicationContext, usbManager, usbDevice);
	}

	// Requests permission if missing and polls for up to about 9 seconds.
	private boolean hasPermission(UsbManager usbManager, UsbDevice device)
	{
		// Returns at once when permission is already granted.
		boolean hasPermission = Compat.hasPermission(usbManager, device);

		if (!hasPermission)
		{
			Compat.requestPermission(usbManager, device, permissionIntent);
		}
		else
		{
			return true;
		}

		int time = 0;
		// Polls every 200 ms; after 46 polls (9200 > 9000) it gives up and returns false.
		while (!Compat.hasPermission(usbManager, device))
		{
			try
			{
				Thread.sleep(200L);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				// An interrupt also ends the wait with false.
				return hasPermission;
			}
			time += 200;
			if (time > 9000)
			{
				return hasPermission;
			}
		}

		hasPermission = true;
		return hasPermission;
	}

	private void init(UsbTransportDevice device, Context context, UsbManager usbManager, UsbDevice usbDevice)
	{
		this.device = device;
		// Keeps the application context, so registering the receiver does not hold a shorter-lived
		// context.
		this.context = context.getApplicationContext();
		this.usbManager = usbManager;
		this.usbDevice = usbDevice;
		this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
	}

	private void onDeinit()
	{
		this.closed = true;
		unregisterBroadcastReceiver(this.context);
	}

	private void onInit()
	{
		this.closed = false;
		registerBroadcastReceiver(this.context);
	}

	@Override protected int connect()
	{
		if (this.connection != null)
		{
			Logger.d("", "mConnection!=null");
		}
		UsbDevice device = this.usbDevice;

		if (!hasPermission(this.usbManager, device))
		{
			setErrMessage("hasPermission false");
			return -1;
		}
		if (Compat.getInterfaceCount(device) <= 0)
		{
			setErrMessage("Interface Count err");
			return -1;
		}
		Logger.e("", "InterfaceCount" + device.getInterfaceCount());
		// Only the first interface is examined.
		UsbInterface iface = Compat.getInterface(device, 0);

		Logger.e("", "endpoint count" + iface.getEndpointCount());
		UsbEndpoint inEndpoint;
		if (Compat.getEndpointCount(iface) <= 0)
		{
			Logger.warn("", "found " + Compat.getEndpointCount(iface) + " endpoint");

			setErrMessage("could not find endpoint");
			return -1;
		}

		// Endpoint 0 becomes the read endpoint without any direction check.
		inEndpoint = Compat.getEndpoint(iface, 0);

		UsbEndpoint outEndpoint;
		if (Compat.getEndpointCount(iface) > 1)
		{
			Logger.warn("", "outEndpoint zhege shi 1");
			this.hasSecondEndpoint = true;
			outEndpoint = Compat.getEndpoint(iface, 1);
		}
		else
		{
			Logger.warn("", "outEndpoint zhege shi 0");
			this.hasSecondEndpoint = false;
			// With one endpoint, writes do not use outEndpoint because writes switches to control
			// transfers.
			outEndpoint = Compat.getEndpoint(iface, 0);
		}

		UsbDeviceConnection usbDeviceConnection = Compat.openDevice(this.usbManager, device);

		// A connection that opened but could not claim the interface is closed here, so it is not
		// left open.
		if ((usbDeviceConnection == null) || (!Compat.claimInterface(usbDeviceConnection, iface, true)))
		{
			if (usbDeviceConnection != null)usbDeviceConnection.close();
			setErrMessage("open FAIL");
			this.connection = null;
			return -1;
		}

		this.connection = usbDeviceConnection;
		this.inEndpoint = inEndpoint;
		this.outEndpoint = outEndpoint;

		// Runs only after success, so the receiver is registered exactly when connection is
		// non-null, which disconnect relies on.
		onInit();
		return 0;
	}

	@Override protected int disconnect()
	{
		if (this.connection != null)
		{
			// Sets closed before closing the connection so the reader stops calling bulkTransfer.
			onDeinit();

			Compat.close(this.connection);
			this.connection = null;
		}
		return 0;
	}

	@Override public BaseDevice getDevice()
	{
		return this.device;
	}

	@Override public String getErrMessage()
	{
		return this.errMessage;
	}

	@Override protected int reads(byte[] data)
	{
		UsbDeviceConnection connection = this.connection;
		int ret = -1;
		if (connection == null)return -1;

		if (this.closed)return ret;
		// Reads at most 64 bytes per transfer with a 1-second timeout. A negative result is mapped
		// to 0, so the reader sleeps and retries instead of stopping; only a null connection or
		// closed ends it.
		ret = Compat.bulkTransfer(connection, this.inEndpoint, data, 64, 1000);

		if (ret < 0)
		{
			ret = 0;
		}
		else
		{
			Logger.verbose("", "Compat recv:" + StringUtil.byte2HexStr(data, ret));
		}
		return ret;
	}

	public void registerBroadcastReceiver(Context context)
	{
		// The flag keeps the receiver from being registered or unregistered twice.
		if (this.receiverRegistered)return;
		BroadcastController.registerUsbReceiver(context, this.permissionReceiver);
		this.receiverRegistered = true;
	}

	@Override protected void setErrMessage(String errMessage)
	{
		this.errMessage = errMessage;
	}

	public void unregisterBroadcastReceiver(Context context)
	{
		if (!this.receiverRegistered)return;
		BroadcastController.unregisterReceiver(context, this.permissionReceiver);
		this.receiverRegistered = false;
	}

	@Override protected int writes(byte[] data, int offset, int count)
	{
		if (this.connection == null)return -1;

		byte[] buffer;
		// Transfers always start at index 0, so a non-zero offset is copied into a fresh array.
		// Later passes of the base write loop take this path.
		if (offset != 0)
		{
			buffer = new byte[count];
			System.arraycopy(data, offset, buffer, 0, count);
		}
		else
		{
			buffer = data;
		}

		int result;
		if (this.hasSecondEndpoint)
		{
			// at most one 64-byte packet per transfer
			if (count > 64)
			{
				Logger.verbose("", "Compat send:" + StringUtil.byte2HexStr(buffer, 64));

				// Returning 64 makes the base write loop call again for the rest. For example, 150
				// bytes go out as 64, 64 and 22.
				result = Compat.bulkTransfer(this.connection, this.outEndpoint, buffer, 64, 3000);
			}
			else
			{
				Logger.verbose("", "Compat send:" + StringUtil.byte2HexStr(buffer, count));

				result = Compat.bulkTransfer(this.connection, this.outEndpoint, buffer, count, 3000);
			}
		}
		else
		{
			// HID SET_REPORT (output report) on a single-endpoint device
			result = Compat.controlTransfer(this.connection, 0x21, 9, 0x200, 0, buffer, count, 3000);
		}

		Logger.e("", "Compat.bulkTransfer " + result);
		// The transfer result is used as the written count, so a negative value makes the base
		// write return false.
		return result;
	}
}
