/*
 * Represents a Bluetooth peer as a TransportDevice identified by its address string. The
 * constructor stores the address, manner and channel, creates a BluetoothHandleTransport bound to
 * this object, and sets the entity id from type 2 plus the address. The static getId(Object)
 * therefore yields the same id for an android BluetoothDevice with that address. Name, bond state
 * and signal strength start unset or zero and are filled later through setters.
 */
package com.pelvobex.mid.serial.devices;

import android.bluetooth.BluetoothDevice;

import com.pelvobex.mid.serial.transport.BluetoothHandleTransport;
import com.pelvobex.mid.serial.transport.IHandleTransport;

/**
 * 蓝牙设备,获取设备的 address,name,bondState,signalStrength, 设置和获取设备的各个操作方式
 * 
 * @see com.pelvobex.mid.serial.devices.TransportDevice#getId(int, String)
 * @see com.pelvobex.mid.serial.transport.IHandleTransport
 * @see com.pelvobex.mid.serial.devices.TransportDevice
 * @see com.pelvobex.mid.serial.devices.BaseDevice
 * @see com.pelvobex.mid.base.Entity
 */
public class BluetoothTransportDevice extends TransportDevice {

	private String address;
	private String deviceName;
	private String bondState;
	private int signalStrength;
	private int manner = 0;
	private int channel = 0;

	private IHandleTransport handleTransport;

	public BluetoothTransportDevice(String address) {
		// Manner and channel default to 0 when they are not given.
		this(address, 0, 0);
	}

	public BluetoothTransportDevice(String address, int manner) {
		this(address, manner, 0);
	}

	public BluetoothTransportDevice(String address, int manner, int channel) {
		signalStrength = 0;

		this.address = address;
		this.manner = manner;
		this.channel = channel;

		// handleTransport is assigned only here, so getHandleTransport returns the same object for
		// the life of the device.
		handleTransport = new BluetoothHandleTransport(this);
		// Example: type 2 gives hex "2", so the address "AA:BB" yields the hashCode of "2AA:BB".
		setId(getType(), address);
	}

	private static String getAddress(BluetoothDevice device) {
		return device.getAddress();
	}

	/**
	 * 根据BluetoothDevice获取TransportDevice的Id
	 * 
	 * @param instance
	 *            BluetoothDevice
	 * @return rc TransportDevice的Id
	 */
	public static int getId(Object instance) {
		// Returns -1 for anything that is not a BluetoothDevice, including null, because
		// instanceof is false for null.
		int rc = -1;
		if (instance instanceof BluetoothDevice) {
			BluetoothDevice device = (BluetoothDevice) instance;
			String address = getAddress(device);
			rc = TransportDevice.getId(getType(), address);
		}
		return rc;
	}

	/**
	 * Being static, this hides BaseDevice.getType, so the calls in this class resolve to 2.
	 */
	public static int getType() {
		return 2;
	}

	public String getAddress() {
		return address;
	}

	public String getBondState() {
		return bondState;
	}

	public int getChannel() {
		return channel;
	}

	public IHandleTransport getHandleTransport() {
		return handleTransport;
	}

	public int getManner() {
		return manner;
	}

	public String getName() {
		return deviceName;
	}

	public int getSignalStrength() {
		return signalStrength;
	}

	public void setBondState(String bondState) {
		this.bondState = bondState;
	}

	public void setName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setSignalStrength(int signalStrength) {
		this.signalStrength = signalStrength;
	}
}
