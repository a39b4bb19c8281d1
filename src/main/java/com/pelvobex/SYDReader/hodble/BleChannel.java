package com.pelvobex.SYDReader.hodble;

/**
 * The data channel of a BleDevice, made by BleDevice.initialize.
 */
public class BleChannel
{
	private BleDevice mDevice;
	
	public BleChannel(BleDevice device)
	{
		mDevice = device;
	}
}
