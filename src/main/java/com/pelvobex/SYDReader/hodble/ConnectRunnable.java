package com.pelvobex.SYDReader.hodble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

/**
 * Connects the GATT of a found device (run on the UI thread) and keeps it in mGatt.
 */
class ConnectRunnable implements Runnable
{
	private BleDevice mDevice;
	private BluetoothDevice mBluetoothDevice;
	
	ConnectRunnable(BleDevice device, BluetoothDevice bluetoothDevice)
	{
		mDevice = device;
		mBluetoothDevice = bluetoothDevice;
	}
	
	@Override
	public void run()
	{
		BluetoothGatt gatt = mBluetoothDevice.connectGatt(mDevice.mContext, false, mDevice.mBluetoothGattCallback);
		if (gatt == null)
		{
			Log.i(BleDevice.TAG, "call connectGatt() failed, devAddr = " + mBluetoothDevice.getAddress());
			if (mDevice.mDeviceCallback != null)
			{
				mDevice.mDeviceCallback.onDeviceStateChange(2);
			}
			return;
		}
		synchronized (mDevice)
		{
			mDevice.mGatt = gatt;
		}
	}
}
