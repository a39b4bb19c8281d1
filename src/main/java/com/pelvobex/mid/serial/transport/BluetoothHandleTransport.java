/*
 * Connects to a bonded Bluetooth device over an RFCOMM socket and gives the base reader thread the
 * socket's streams. connect picks the socket kind from the device's manner and channel and closes
 * any earlier socket first. Failures return -1 and usually leave a readable errMessage.
 */
package com.pelvobex.mid.serial.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.pelvobex.mid.base.CreateBluetoothSocket;
import com.pelvobex.mid.serial.devices.BaseDevice;
import com.pelvobex.mid.serial.devices.BluetoothTransportDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothHandleTransport extends HandleTransport
{
	private String errMessage;
	/**
	 * The Serial Port Profile service UUID, used by the UUID-based socket kinds.
	 */
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Null on hardware without Bluetooth, which cancelDiscovery and connect both handle.
	 */
	private BluetoothAdapter adapter;
	private InputStream inputStream;
	private OutputStream outputStream;
	private BluetoothTransportDevice device;
	private BluetoothSocket socket;

	public BluetoothHandleTransport(BluetoothTransportDevice device)
	{
		adapter = BluetoothAdapter.getDefaultAdapter();
		this.device = device;
	}

	/**
	 * Returns true when nothing is discovering. An active discovery is cancelled before connecting
	 * because it slows the connection.
	 */
	private boolean cancelDiscovery()
	{
		if (adapter == null)return false;
		if (!adapter.isDiscovering())return true;
		return adapter.cancelDiscovery();
	}

	private int connect(String address, int manner, int channel)
	{
		if (!BluetoothAdapter.checkBluetoothAddress(address))
		{
			setErrMessage("invalid bluetooth device address");
			return -1;
		}

		BluetoothDevice decvice = adapter == null ? null : adapter.getRemoteDevice(address);
		if (decvice == null)
		{
			setErrMessage("get remote device fail");
			return -1;
		}
		// Only paired devices are accepted.
		if (decvice.getBondState() != BluetoothDevice.BOND_BONDED)
		{
			setErrMessage("please bound device first");
			return -1;
		}
		cancelDiscovery();
		disconnect();
		BluetoothSocket socket;
		// Manner 1 is insecure by UUID, 2 is secure by channel, 3 is insecure by channel, and
		// anything else is secure by UUID. channel matters only for 2 and 3.
		switch (manner)
		{
		case 1:
			socket = CreateBluetoothSocket.createInsecureRfcommSocketToServiceRecord(decvice, sppUuid);
			break;
		case 2:
			socket = CreateBluetoothSocket.createRfcommSocket(decvice, channel);
			break;
		case 3:
			socket = CreateBluetoothSocket.createInsecureRfcommSocket(decvice, channel);
			break;
		default:
			socket = CreateBluetoothSocket.createRfcommSocketToServiceRecord(decvice, sppUuid);
			break;
		}

		if (socket == null)return -1;
		this.socket = socket;
		try
		{
			// Blocks until the link is up or throws, so streams are fetched only after a
			// successful connect.
			socket.connect();
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();

			return 0;
		}
		catch (IOException e)
		{
			// The field is cleared before closing so a later disconnect does not touch the failed
			// socket.
			this.socket = null;
			e.printStackTrace();
			try
			{
				socket.close();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			return -1;
		}
	}

	@Override protected int connect()
	{
		return connect(this.device.getAddress(), this.device.getManner(), this.device.getChannel());
	}

	/**
	 * Only socket is null-checked, because connect sets the streams together with it. The fields
	 * are cleared even if a close throws.
	 */
	@Override protected int disconnect()
	{
		if (this.socket == null)return 0;
		try
		{
			this.socket.close();
			this.inputStream.close();
			this.outputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		this.socket = null;
		this.inputStream = null;
		this.outputStream = null;
		return 0;
	}

	@Override public BaseDevice getDevice()
	{
		return this.device;
	}

	@Override public String getErrMessage()
	{
		return this.errMessage;
	}

	@Override protected int reads(byte[] data)
	{
		// -1 stops the reader loop. InputStream.read blocks and returns -1 at end of stream, and
		// an IOException also maps to -1.
		if (this.inputStream == null)return -1;
		try
		{
			return this.inputStream.read(data);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	@Override protected void setErrMessage(String errMessage)
	{
		this.errMessage = errMessage;
	}

	/**
	 * Sends all count bytes in one call, so the base write loop finishes in a single pass.
	 */
	@Override protected int writes(byte[] buffer, int offset, int count)
	{
		if (this.outputStream == null)return -1;
		try
		{
			this.outputStream.write(buffer, offset, count);
			this.outputStream.flush();
			return count;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return -1;
	}
}
