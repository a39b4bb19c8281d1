/*
 * Wraps an android UsbDevice as a TransportDevice whose address is the vendor and product ids in
 * hex, joined by "|". init stores the device, derives the id from type 1 and that address, and
 * creates a UsbHandleTransport with the context and manager. The getters read the vendor id,
 * product id and name from the UsbDevice through Compat on each call. The static getId(Object)
 * gives a bare UsbDevice the same id as its wrapper.
 */
package com.pelvobex.mid.serial.devices;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pelvobex.mid.base.Compat;
import com.pelvobex.mid.serial.transport.IHandleTransport;
import com.pelvobex.mid.serial.transport.UsbHandleTransport;

public class UsbTransportDevice extends TransportDevice {

	private UsbDevice device;
	private IHandleTransport handleTransport;

	public UsbTransportDevice(Context context, UsbManager usbManager,
			UsbDevice device) {
		init(context, usbManager, device);
	}

	private static String getAddress(UsbDevice device) {
		StringBuilder builder = new StringBuilder();
		// Example: vid 0x1a2b and pid 0x3c give "1a2b|3c"; the hex is not padded, and devices that
		// share a vid and pid get the same address and id.
		builder.append(Integer.toHexString(getVid(device))).append("|")
				.append(Integer.toHexString(getPid(device)));
		return builder.toString();
	}

	public static int getId(Object object) {
		// Returns -1 for null or for any object that is not a UsbDevice.
		if (object instanceof UsbDevice) {
			UsbDevice device = (UsbDevice) object;
			String address = getAddress(device);
			return TransportDevice.getId(getType(), address);
		}

		return -1;
	}

	private static String getName(UsbDevice device) {
		return Compat.getDeviceName(device);
	}

	public static int getPid(UsbDevice device) {
		return Compat.getProductId(device);
	}

	public static int getType() {
		return 1;
	}

	private static int getVid(UsbDevice device) {
		return Compat.getVendorId(device);
	}

	private void init(Context context, UsbManager usbManager, UsbDevice device) {
		this.device = device;
		// The id is set before the transport is built, so it is already in place when
		// UsbHandleTransport receives this object.
		setId(getType(), getAddress(device));
		handleTransport = new UsbHandleTransport(this, context, usbManager,
				device);
	}

	@Override
	public String getAddress() {
		return getAddress(device);
	}

	@Override
	public IHandleTransport getHandleTransport() {
		return handleTransport;
	}

	@Override
	public String getName() {
		return getName(device);
	}

	public int getPid() {
		return getPid(device);
	}

	public int getVid() {
		return getVid(device);
	}

}
