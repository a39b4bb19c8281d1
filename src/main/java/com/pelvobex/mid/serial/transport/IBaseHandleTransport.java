/*
 * Byte transport contract: chunk reads with or without a timeout, writes reporting success as a
 * boolean, and reader state checks.
 */
package com.pelvobex.mid.serial.transport;

public interface IBaseHandleTransport
{
	String getErrMessage();

	boolean isStarted();

	boolean isStoped();

	int read(byte[] buffer);

	int read(byte[] buffer, int timeoutMs);

	int read(byte[] buffer, int offset, int size);

	int read(byte[] buffer, int offset, int size, int timeoutMs);

	byte[] read();

	byte[] read(int timeoutMs);

	boolean write(byte[] buffer);

	boolean write(byte[] buffer, int count);

	boolean write(byte[] buffer, int offset, int count);
}
