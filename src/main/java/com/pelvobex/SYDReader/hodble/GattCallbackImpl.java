/*
 * Handles the GATT events of one BleDevice. Once connected, it discovers services and picks the
 * first service that has both a writable and a notifying characteristic. It stores that pair under
 * the device lock, enables notification and reports state 1, or reports 2 when no service
 * qualifies. A disconnect runs processDisconnect and then reports 3. Notifications go to the
 * device's current command, and write completions set mWriteFinish.
 */
package com.pelvobex.SYDReader.hodble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

/**
 * The GATT events of a BleDevice: services are looked up once connected, the write and the notify
 * characteristic taken by their properties; notifications go to the running command.
 */
class GattCallbackImpl extends BluetoothGattCallback
{
	private BleDevice mDevice;
	
	GattCallbackImpl(BleDevice device)
	{
		mDevice = device;
	}
	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		if (newState == BluetoothProfile.STATE_CONNECTED)
		{
			// The result of discoverServices is not checked, and status is ignored, so a
			// disconnect caused by an error is still reported as 3.
			gatt.discoverServices();
		}
		else if (newState == BluetoothProfile.STATE_DISCONNECTED)
		{
			mDevice.processDisconnect();
			if (mDevice.mDeviceCallback != null)
			{
				mDevice.mDeviceCallback.onDeviceStateChange(3);
			}
		}
	}
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status)
	{
		for (BluetoothGattService service : gatt.getServices())
		{
			BluetoothGattCharacteristic write = null;
			BluetoothGattCharacteristic notify = null;
			for (BluetoothGattCharacteristic character : service.getCharacteristics())
			{
				int properties = character.getProperties();
				// Within one service, the first characteristic with either write property is
				// taken. One characteristic can serve as both write and notify.
				if (write == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
				{
					write = character;
				}
				if (notify == null && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
				{
					notify = character;
				}
			}
			// The write and notify characteristics must come from the same service; a service that
			// has only one of them is skipped.
			if (write != null && notify != null)
			{
				synchronized (mDevice)
				{
					mDevice.mWriteCharacteristic = write;
					mDevice.mNotifyCharacteristic = notify;
				}
				mDevice.setCharacteristicIndiacation(gatt, notify, true);
				if (mDevice.mDeviceCallback != null)
				{
					mDevice.mDeviceCallback.onDeviceStateChange(1);
				}
				return;
			}
		}
		if (mDevice.mDeviceCallback != null)
		{
			mDevice.mDeviceCallback.onDeviceStateChange(2);
		}
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		// mCmd is read once into a local, so the null check and the call use the same command.
		// With no command set, the notification is dropped.
		BLECommand cmd = mDevice.mCmd;
		if (cmd != null)
		{
			cmd.parseCommand(characteristic.getValue());
		}
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		// This is set whatever the status is, so a failed write also counts as finished.
		mDevice.mWriteFinish = true;
	}
}
