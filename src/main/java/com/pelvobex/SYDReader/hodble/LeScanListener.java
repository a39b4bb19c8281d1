package com.pelvobex.SYDReader.hodble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Keeps each device the scan finds in mDevList; the one that connect() asked for stops the scan,
 * cancels the connect time-out and is connected.
 */
class LeScanListener implements BluetoothAdapter.LeScanCallback
{
	private BleDevice mDevice;
	
	LeScanListener(BleDevice device)
	{
		mDevice = device;
	}
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		boolean found;
		synchronized (mDevice)
		{
			if (!mDevice.mDevList.contains(device))
			{
				mDevice.mDevList.add(device);
			}
			found = device.getAddress().equals(mDevice.mDevAddress);
		}
		if (found)
		{
			mDevice.stopScanImpl();
			if (mDevice.mStopTask != null)
			{
				mDevice.mStopTask.cancel();
			}
			mDevice.connect2(device);
		}
	}
}
