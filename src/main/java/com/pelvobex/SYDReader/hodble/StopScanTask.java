package com.pelvobex.SYDReader.hodble;

/**
 * Ends the scan that BleDevice.scan() started.
 */
class StopScanTask implements Runnable
{
	private BleDevice mDevice;
	
	StopScanTask(BleDevice device)
	{
		mDevice = device;
	}
	
	@Override
	public void run()
	{
		mDevice.stopScanImpl();
	}
}
