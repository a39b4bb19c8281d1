/*
 * Turns a polled byte source into queued chunks. start hands run to a shared executor. run
 * repeatedly calls the subclass's reads into a reused 1024-byte buffer and enqueues each non-empty
 * result as its own chunk in readQueue, which the read overloads drain. state is changed only
 * under lock. stop just sets it to 1, and the loop leaves at its next check, sets state 0 and
 * calls onClosed. write refuses to send until state is 3 and calls onUnsolicited when chunks are
 * still queued.
 */
package com.pelvobex.mid.serial.transport;

import com.pelvobex.mid.base.FiFoQueue;
import com.pelvobex.mid.base.ThreadManager;

public abstract class BaseHandleTransport implements IBaseHandleTransport, Runnable
{
	/**
	 * Holds byte[] chunks from the reader thread. The read overloads remove them one whole chunk
	 * at a time.
	 */
	private FiFoQueue readQueue;
	private final Object lock = new Object();
	// 0 stopped, 1 stopping, 2 starting, 3 started
	private volatile int state = 0;
	private FiFoQueue unsolicitedQueue;

	public BaseHandleTransport()
	{
		readQueue = new FiFoQueue();
		unsolicitedQueue = new FiFoQueue(100);
	}

	public byte[] getUnsolicited()
	{
		return (byte[]) unsolicitedQueue.getNext();
	}

	public byte[] getUnsolicited(int timeoutMs)
	{
		return (byte[]) unsolicitedQueue.pollNext(timeoutMs);
	}

	@Override public boolean isStarted()
	{
		return this.state == 3;
	}

	@Override public boolean isStoped()
	{
		return this.state == 0;
	}

	protected void onClosed()
	{}

	protected void onConnected()
	{}

	protected boolean onRead(byte[] recv)
	{
		return onRead(recv, 0, recv.length);
	}

	protected boolean onRead(byte[] recv, int size)
	{
		return onRead(recv, 0, size);
	}

	protected boolean onRead(byte[] recv, int offset, int size)
	{
		// The copy is needed because run reuses its data buffer. Queuing that buffer directly
		// would let the next reads overwrite chunks still waiting in the queue. A size of 0
		// enqueues nothing and reports true.
		if (size > 0)
		{
			byte[] chunk = new byte[size];
			System.arraycopy(recv, offset, chunk, 0, size);
			return this.readQueue.enqueue(chunk);
		}
		return true;
	}

	protected void onUnsolicited()
	{}

	@Override public int read(byte[] buffer)
	{
		return read(buffer, 0, buffer.length);
	}

	@Override public int read(byte[] buffer, int timeoutMs)
	{
		return read(buffer, 0, buffer.length, timeoutMs);
	}

	/**
	 * Copies a whole chunk whatever size is, so buffer needs chunk.length free bytes past offset
	 * or arraycopy throws. Unlike the timed overload, it does not check isStarted.
	 */
	@Override public int read(byte[] buffer, int offset, int size)
	{
		byte[] chunk = (byte[]) this.readQueue.getNext();
		if (chunk == null)return 0;
		System.arraycopy(chunk, 0, buffer, offset, chunk.length);
		return chunk.length;
	}

	@Override public int read(byte[] buffer, int offset, int size, int timeoutMs)
	{
		// -1 means not started, while 0 means no chunk came back from the poll.
		if (!isStarted())return -1;

		byte[] chunk = (byte[]) this.readQueue.pollNext(timeoutMs);
		if (chunk == null)return 0;
		System.arraycopy(chunk, 0, buffer, offset, chunk.length);
		return chunk.length;
	}

	@Override public byte[] read()
	{
		return (byte[]) this.readQueue.getNext();
	}

	@Override public byte[] read(int timeoutMs)
	{
		// null covers both the not-started case and no chunk.
		if (!isStarted())return null;
		return (byte[]) this.readQueue.pollNext(timeoutMs);
	}

	/**
	 * Contract used by run: a negative result ends the reader, 0 sleeps 100 ms and polls again,
	 * and a positive count is queued as a chunk.
	 */
	protected abstract int reads(byte[] data);

	@Override public void run()
	{
		synchronized (this.lock)
		{
			// If stop ran before this thread began, state stays 1, the loop is skipped and the
			// thread goes straight to state 0.
			if (this.state != 1)
			{
				this.state = 3;
			}
		}
		onConnected();
		byte[] data = new byte[1024];
		while (this.state == 3)
		{
			int size = reads(data);
			if (size < 0)
			{
				break;
			}

			if (size != 0)
			{
				onRead(data, size);
				continue;
			}
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}

		}

		if (this.state == 3)
		{
			synchronized (this.lock)
			{
				this.state = 0;
			}
		}
		else
		{
			synchronized (this.lock)
			{
				this.state = 0;
			}
		}

		onClosed();
	}

	protected void start()
	{
		synchronized (this.lock)
		{
			// An already running reader is not started twice. A start during stopping leaves state
			// 1, so the new thread exits at once.
			if (this.state == 3)return;
			if (this.state != 1)
			{
				this.state = 2;
			}
		}
		ThreadManager.getInstance().getExecutorService().execute(this);
	}

	protected void stop()
	{
		// Only requests the stop; the thread notices after its current reads call returns.
		if (this.state == 0)return;
		synchronized (this.lock)
		{
			if (this.state != 0)
			{
				this.state = 1;
			}
			return;
		}
	}

	protected void waitForStarted(int timemout)
	{
		int waitedMs = 0;
		// Polls every 50 ms. With a timeout of 500 it gives up after 11 sleeps (550 > 500). It
		// reports nothing, so callers must check isStarted themselves.
		while (this.state != 3)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
			waitedMs += 50;
			if (waitedMs > timemout)break;
		}
	}

	protected void waitForStoped(int timemout)
	{
		synchronized (this.lock)
		{
			if (this.state == 0)return;
		}
		int waitedMs = 0;
		while (!isStoped())
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
			waitedMs += 50;
			if (waitedMs > timemout)break;
		}
	}

	@Override public boolean write(byte[] buffer)
	{
		return write(buffer, 0, buffer.length);
	}

	@Override public boolean write(byte[] buffer, int count)
	{
		return write(buffer, 0, count);
	}

	@Override public boolean write(byte[] buffer, int offset, int count)
	{
		if (!isStarted())return false;
		// Leftover chunks still queued before a new command are reported through onUnsolicited.
		if (this.readQueue.getSize() > 0)
		{
			this.unsolicitedQueue.enqueue(this.readQueue);
			onUnsolicited();
		}
		int pos = 0;
		// Repeats writes until count bytes are out. For example, 150 bytes sent as 64, 64 and 22
		// take three calls. Any result of 0 or less returns false.
		while (pos < count)
		{
			int len = writes(buffer, offset + pos, count - pos);
			if (len <= 0)return false;
			pos += len;
		}
		return true;
	}

	protected abstract int writes(byte[] buffer, int offset, int count);
}
