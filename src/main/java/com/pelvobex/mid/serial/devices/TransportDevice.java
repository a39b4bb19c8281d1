/*
 * Abstract device that owns a protocol object and reaches its transport through the subclass's
 * getHandleTransport. The entity id is a hash of the type in hex followed by the address, which
 * subclasses set through setId. Installing a protocol detaches the previous one with
 * removeTransport and attaches the new one to the device's transport. An AtomicBoolean gives
 * callers a non-blocking try-lock flag.
 */
package com.pelvobex.mid.serial.devices;

import com.pelvobex.mid.serial.protocol.IBaseDeviceProtocol;
import com.pelvobex.mid.serial.transport.IHandleTransport;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 设备执行类
 * 
 *@see com.pelvobex.mid.serial.protocol.IBaseDeviceProtocol
 *@see com.pelvobex.mid.serial.devices.BaseDevice
 *@see com.pelvobex.mid.serial.transport.IHandleTransport
 *@see com.pelvobex.mid.base.Entity
 */
public abstract class TransportDevice extends BaseDevice {

	private IBaseDeviceProtocol protocol;
	private AtomicBoolean lockState = new AtomicBoolean(false);

	/**
	 * 获取type的十六进制字符串与address拼接后的hashCode
	 */
	public static int getId(int type, String address) {
		// Example: type 1 and address "ab|cd" give the hashCode of "1ab|cd"; because
		// String.hashCode is 32 bits, distinct pairs can still share an id.
		StringBuilder builder = new StringBuilder();
		builder.append(Integer.toHexString(type)).append(address);
		return builder.toString().hashCode();
	}

	public static int getId(Object object) {
		// Fallback that returns -1; subclasses declare their own static getId(Object) for their
		// device classes.
		return -1;
	}

	public abstract String getAddress();

	public abstract IHandleTransport getHandleTransport();

	public abstract String getName();
	
	public IBaseDeviceProtocol getProtocol() {
		return protocol;
	}

	public boolean isLost() {
		return getHandleTransport().isLost();
	}

	public boolean isOpened() {
		return getHandleTransport().isOpened();
	}

	protected void setId(int type, String address) {
		super.setId(getId(type, address));
	}

	public int setProtocol(IBaseDeviceProtocol protocol) {
		// Setting the same instance again does nothing, so its transport is not removed and
		// attached again.
		if (this.protocol == protocol) {
			return 0;
		}

		if (this.protocol != null) {
			this.protocol.removeTransport();
		}

		this.protocol = protocol;
		protocol.setTransport(getHandleTransport());
		return 0;
	}

	public int setProtocol(Class cls) {
		if (protocol != null) {
			protocol.removeTransport();
		}
		try {
			// The class needs an accessible no-argument constructor and must implement
			// IBaseDeviceProtocol; any exception, including a failed cast, makes the method return
			// -1.
			protocol = (IBaseDeviceProtocol) cls.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		protocol.setTransport(getHandleTransport());
		return 0;
	}

	public boolean tryLock() {
		// Succeeds only if the flag was false, so one caller wins until unLock is called; it never
		// blocks.
		return lockState.compareAndSet(false, true);
	}

	public void unLock() {
		// Clears the flag; calling it while unlocked changes nothing.
		lockState.compareAndSet(true, false);
	}
}
