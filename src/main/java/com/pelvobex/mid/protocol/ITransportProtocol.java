/*
 * Has the same read and write shape as ITransport; ProReader sends its request frames and reads
 * its replies through this interface.
 */
package com.pelvobex.mid.protocol;

public interface ITransportProtocol {
	int read(byte[] data, int timeOut);
	boolean write(byte[] data, int offset, int length);

}
