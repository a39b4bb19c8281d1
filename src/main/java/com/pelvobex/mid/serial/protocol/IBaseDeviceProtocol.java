/*
 * Lets a protocol be attached to or detached from a byte transport.
 */
package com.pelvobex.mid.serial.protocol;

import com.pelvobex.mid.serial.transport.IBaseHandleTransport;

public interface IBaseDeviceProtocol
{
	void removeTransport();

	void setTransport(IBaseHandleTransport transport);
}
