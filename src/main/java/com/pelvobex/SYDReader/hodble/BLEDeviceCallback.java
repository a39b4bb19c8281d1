package com.pelvobex.SYDReader.hodble;

/**
 * Told each state of a BleDevice: 1 connected (channel ready), 2 connect failed, 3 disconnected,
 * 11 BLE not supported, 12 Bluetooth off, 13 scan started, 14 scan failed, 15 scan stopped,
 * 16 connect time-out (device not found), 17 busy, 18 write failed, 19 reply time-out, 20 reply error.
 */
public interface BLEDeviceCallback
{
	void onDeviceStateChange(int state);
}
