package com.pelvobex.SYDReader.hodble;

import java.util.TimerTask;

/**
 * A connect whose device the scan did not find in time: stops the scan and reports the time-out.
 */
class ConnectTimeoutTask extends TimerTask
{
	private BleDevice mDevice;
	
	ConnectTimeoutTask(BleDevice device)
	{
		mDevice = device;
	}
	
	@Override
	public void run()
	{
		mDevice.stopScanImpl();
		if (mDevice.mDeviceCallback != null)
		{
			mDevice.mDeviceCallback.onDeviceStateChange(16);
		}
	}
}
