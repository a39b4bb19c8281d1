/*
 * Gives ID-card operations a byte I/O path over a swappable transport. A ProReader is built with
 * this object, which supplies ITransportProtocol's read and write over the attached
 * IBaseHandleTransport. readCard, selectCard, serchCard and serchDevice only delegate to it. The
 * transport field is the only shared state: until setTransport is called, and after
 * removeTransport, every read returns 0 and every write returns 0 or false.
 */
package com.pelvobex.mid.serial.protocol;

import android.util.Log;

import com.pelvobex.mid.protocol.IDCardInfo;
import com.pelvobex.mid.protocol.ITransportProtocol;
import com.pelvobex.mid.protocol.ProReader;
import com.pelvobex.mid.serial.transport.IBaseHandleTransport;
import com.pelvobex.mid.util.StringUtil;

public class IdcardReaderProtocol implements ITransportProtocol, IBaseDeviceProtocol
{
	private IBaseHandleTransport transport;
	private ProReader proReader = new ProReader(this);

	// Assembles one frame: 0xAA preamble, bytes up to the 0x69 marker,
	// a big-endian 16-bit length, then that many payload bytes.
	@Override public int read(byte[] buf, int timeout)
	{
		if (this.transport == null)return 0;

		int payloadCount = 0;
		int index = 0;
		int dataLen = 0;

		// Frame states: 0 waits for 0xAA, 1 copies repeated 0xAA bytes, 2 copies header bytes up
		// to 0x69, 3 and 4 take the two length bytes, and 5 counts payload bytes.
		int status = 0;
		for (;;)
		{
			// Checked again on every chunk, since removeTransport may clear the field between
			// reads; read once, so it cannot turn null between the check and the call.
			IBaseHandleTransport transport = this.transport;
			if (transport == null)return 0;
			// A frame may be split across any number of chunks, so index, status and dataLen carry
			// over between iterations. A null chunk returns 0 and drops the partial frame.
			byte[] temp = transport.read(timeout);
			if (temp == null)
			{
				return 0;
			}

			Log.d("", "read:" + StringUtil.byte2HexStr(temp, temp.length));

			int tempLen = temp.length;
			int i = 0;

			if (status == 0)
			{
				// Bytes before the first 0xAA are skipped and never copied into buf.
				for (; i < tempLen; i++)
				{
					if (temp[i] == (byte) 0xAA)
					{
						// Running out of room in buf returns 0, the same result as receiving no
						// frame.
						if (index >= buf.length)return 0;
						buf[index++] = temp[i++];
						status = 1;
						break;
					}
				}
			}

			if (status == 1)
			{
				while (i < tempLen)
				{
					if (index >= buf.length)return 0;
					buf[index++] = temp[i++];

					if (temp[i - 1] != (byte) 0xAA)
					{
						status = 2;
						break;
					}
				}
			}

			if (status == 2)
			{
				while (i < tempLen)
				{
					if (index >= buf.length)return 0;
					buf[index++] = temp[i++];

					if (temp[i - 1] == 0x69)
					{
						status = 3;
						break;
					}
				}
			}

			// The `i < tempLen` guard lets each length byte arrive at the start of a later chunk.
			if (status == 3 && i < tempLen)
			{
				if (index >= buf.length)return 0;
				buf[index++] = temp[i];
				// The mask drops sign extension: 0x81 << 8 gives 0xFFFF8100 as an int, and masking
				// leaves 0x8100.
				dataLen = (temp[i] << 8) & 0xFF00;
				status = 4;
				i++;
			}

			if (status == 4 && i < tempLen)
			{
				if (index >= buf.length)return 0;
				buf[index++] = temp[i];
				// For example, length bytes 0x01 0x04 give 0x0100 | 0x04 = 260.
				dataLen |= temp[i] & 0x00FF;
				status = 5;
				i++;
			}

			if (status >= 5)
			{
				while (i < tempLen)
				{
					if (index >= buf.length)return 0;
					buf[index++] = temp[i++];
					payloadCount++;
					// The result counts every byte in buf, header included. A 10-byte header with
					// 260 payload bytes returns 270. Any bytes after the frame in the same chunk
					// are not kept.
					if (payloadCount >= dataLen)return index;
				}
			}

		}
	}

	public int readCard(IDCardInfo idcardInfo, byte[] cardMess, int[] cardMessLen)
	{
		return proReader.readCard(idcardInfo, cardMess, cardMessLen);
	}

	@Override public void removeTransport()
	{
		this.transport = null;
	}

	public int selectCard()
	{
		return proReader.selectCard();
	}

	public int serchCard()
	{
		return proReader.serchCard();
	}

	public int serchDevice()
	{
		return proReader.serchDevice();
	}

	@Override public void setTransport(IBaseHandleTransport transport)
	{
		this.transport = transport;
	}

	/**
	 * Takes one queued chunk without a timeout and returns its length, or 0.
	 */
	public int usbRead(byte[] buf)
	{
		IBaseHandleTransport transport = this.transport;
		if (transport == null)return 0;
		return transport.read(buf);
	}

	/**
	 * Returns len when the transport accepts the whole buffer, otherwise 0.
	 */
	public int usbWrite(byte[] buf, int len)
	{
		IBaseHandleTransport transport = this.transport;
		if (transport == null)return 0;

		if (transport != null)
		{
			Log.d("", "send:" + StringUtil.byte2HexStr(buf, len));
			if (transport.write(buf, 0, len))
			{
				return len;
			}
		}
		return 0;
	}

	@Override public boolean write(byte[] buffer, int offset, int count)
	{
		IBaseHandleTransport transport = this.transport;
		if (transport == null)return false;

		if (transport != null)
		{
			Log.d("", "send:" + StringUtil.byte2HexStr(buffer, count));
			return transport.write(buffer, offset, count);
		}
		return false;
	}
}
