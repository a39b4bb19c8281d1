/*
 * Drives request and reply exchanges with a reader over an ITransportProtocol. Each of the four
 * public operations allocates its own buffers, packs a frame with ProInterface, writes it, makes
 * one read, and checks the reply with the matching ProInterface unpack call. It returns 0 on
 * success and -1 on a write, read or check failure. The instance holds only the transport, so the
 * calls share no other state.
 */
package com.pelvobex.mid.protocol;

import android.util.Log;

public class ProReader {
	private ITransportProtocol transport;

	public ProReader(ITransportProtocol transport) {
		this.transport = transport;
	}

	public int serchCard() {
		byte[] buf = new byte[1024];
		int[] bufSize = new int[1];
		byte[] rspbuf = new byte[2048];
		int size = 0;

		ProInterface.packSerchCard(buf, bufSize);
		if (transport.write(buf, 0, bufSize[0]) == false) {
			Log.e("", "write serchDevice packet failed!");
			return -1;
		}

		// A single read must deliver the whole reply, waiting up to 3000 in the transport's
		// timeout units; the returned size bounds what the unpack check examines.
		size = transport.read(rspbuf, 3000);
		if (size <= 0) {
			Log.e("", "recv serchDevice reply failed!");
			return -1;
		}
		
		// The reply must match the fixed frame in unpackSerchCard; any mismatch or short reply
		// gives -1.
		if(ProInterface.unpackSerchCard(rspbuf, size)!=0){
			return -1;
		}

		return 0;
	}

	public int selectCard() {
		byte[] buf = new byte[1024];
		int[] bufSize = new int[1];
		byte[] rspbuf = new byte[2048];
		int size = 0;

		ProInterface.packSelectCard(buf, bufSize);
		if (transport.write(buf, 0, bufSize[0]) == false) {
			Log.e("", "write serchDevice packet failed!");
			return -1;
		}

		size = transport.read(rspbuf, 3000);
		if (size <= 0) {
			Log.e("", "recv serchDevice reply failed!");
			return -1;
		}
		if(ProInterface.unpackSelectCard(rspbuf, size)!=0){
			return -1;
		}

		return 0;
	}

	/**
	 * Returns 0 with card, zp and zpSize filled from the reply; returns -1 on a write, read or
	 * checksum failure.
	 */
	public int readCard(IDCardInfo card, byte[] zp, int[] zpSize) {
		byte[] buf = new byte[1024];
		int[] bufSize = new int[1];
		byte[] rspbuf = new byte[2048];
		int size = 0;

		ProInterface.packReadCard(buf, bufSize);
		if (transport.write(buf, 0, bufSize[0]) == false) {
			Log.e("", "write serchDevice packet failed!");
			return -1;
		}

		// readCard waits 10000 rather than 3000, and its reply must reach 1295 bytes inside the
		// 2048-byte buffer for unpackReadCard to accept it.
		size = transport.read(rspbuf, 10000);
		if (size <= 0) {
			Log.e("", "recv serchDevice reply failed!");
			return -1;
		}
		if(ProInterface.unpackReadCard(rspbuf, size, card, zp, zpSize)!=0){
			return -1;
		}

		return 0;
	}

	public int serchDevice() {
		byte[] buf = new byte[1024];
		int[] bufSize = new int[1];
		byte[] rspbuf = new byte[2048];
		int size = 0;

		ProInterface.packSerchDevice(buf, bufSize);
		if (transport.write(buf, 0, bufSize[0]) == false) {
			Log.e("", "write serchDevice packet failed!");
			return -1;
		}

		size = transport.read(rspbuf, 3000);
		if (size <= 0) {
			Log.e("", "recv serchDevice reply failed!");
			return -1;
		}
		if(ProInterface.unpackSerchDevice(rspbuf, size)!=0){
			return -1;
		}

		return 0;
	}
}
