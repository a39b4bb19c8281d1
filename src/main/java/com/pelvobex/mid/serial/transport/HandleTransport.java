/*
 * Adds an open/close lifecycle to the threaded transport. open connects, starts the reader and
 * waits up to about 500 ms, and close stops, disconnects and waits for the reader to end. Both are
 * synchronized against each other.
 */
package com.pelvobex.mid.serial.transport;

public abstract class HandleTransport extends BaseHandleTransport implements IHandleTransport
{
	private boolean opened = false;

	@Override public synchronized int close()
	{
		stop();
		// Disconnecting after stop lets a reader blocked in reads return, so waitForStoped can see
		// state 0.
		disconnect();
		waitForStoped(500);
		this.opened = false;
		return 0;
	}

	protected abstract int connect();

	protected abstract int disconnect();

	@Override public boolean isLost()
	{
		return !isStarted();
	}

	@Override public boolean isOpened()
	{
		return this.opened;
	}

	@Override protected void onClosed()
	{}

	@Override protected void onConnected()
	{}

	@Override public synchronized int open()
	{
		if (isStarted())return 0;
		int result = connect();
		if (result == 0)
		{
			start();
			waitForStarted(500);
			this.opened = true;
			return 0;
		}

		return result;
	}

	protected abstract void setErrMessage(String errMessage);
}
