/*
 * Adds open/close, link-loss detection and device lookup to the byte transport.
 */
package com.pelvobex.mid.serial.transport;

import com.pelvobex.mid.serial.devices.BaseDevice;

public interface IHandleTransport extends IBaseHandleTransport
{
	int close();

	BaseDevice getDevice();

	boolean isLost();

	boolean isOpened();

	int open();
}
