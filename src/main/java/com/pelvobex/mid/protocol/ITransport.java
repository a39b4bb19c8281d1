/*
 * Contract for a byte transport: read into an array with a timeout, and write a slice of an array.
 */
package com.pelvobex.mid.protocol;

public interface ITransport {
	int read(byte[] data, int timeOut);
	boolean write(byte[] data, int offset, int length);
}
