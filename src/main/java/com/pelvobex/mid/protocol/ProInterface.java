/*
 * Builds fixed request frames and checks reply frames for a card reader exchange. Each pack method
 * copies a constant frame into the caller's buffer and reports its length through dataSize[0].
 * Each unpack method returns 0 or -1, either by comparing the start of the reply byte for byte
 * with a constant frame or by XORing bytes from index 5 up to a fixed end and requiring zero.
 * unpackReadCard then hands an accepted reply to IDCardProc for parsing.
 */
package com.pelvobex.mid.protocol;

public class ProInterface {
	public static int packReadCard(byte[] data, int[] dataSize){
		byte[] tmp = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
				(byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x30, (byte) 0x01,
				(byte) 0x32 };

		// The caller's buffer must hold at least tmp.length (10) bytes or arraycopy throws; the
		// method returns 0 whenever the copy succeeds.
		System.arraycopy(tmp, 0, data, 0, tmp.length);
		dataSize[0] = tmp.length;
		return 0;
	}

	public static int packSelectCard(byte[] data, int[] dataSize){
		byte[] tmp = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
				(byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x02,
				(byte) 0x21 };

		System.arraycopy(tmp, 0, data, 0, tmp.length);
		dataSize[0] = tmp.length;
		return 0;
	}

	public static int packSerchCard(byte[] data, int[] dataSize){
		byte[] tmp = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
				(byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x01,
				(byte) 0x22 };

		System.arraycopy(tmp, 0, data, 0, tmp.length);
		dataSize[0] = tmp.length;
		return 0;
	}

	public static int packSerchDevice(byte[] data, int[] dataSize) {
		
		byte[] tmp = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03,
				(byte) 0x12, (byte) 0xFF, (byte) 0xEE };

		System.arraycopy(tmp, 0, data, 0, tmp.length);
		dataSize[0] = tmp.length;
		return 0;
	}

	public static int unpackReadCard(byte[] data, int dataSize,
			IDCardInfo card, byte[] zp, int[] zpSize) {
		
		if (dataSize < 1295)
			return -1;
		int sum = 0;
		// A correct reply makes the running XOR cancel to zero; bytes 0 to 4 are left out of the
		// check, and anything past index 1294 is ignored.
		for (int i = 5; i < 1295; i++) {
			sum ^= (data[i] );
		}

		if (sum != 0)
			return -1;
		IDCardProc cardproc = new IDCardProc();
		// Parsing runs only after the length and XOR checks pass; card, zp and zpSize are filled
		// by IDCardProc.
		cardproc.Parse_card_info(data, card, zpSize, zp);
		return 0;
	}

	public static int unpackSelectCard(byte[] data, int dataSize) {
		byte[] tmp = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
				(byte) 0x69, (byte) 0x00, (byte) 12, (byte) 0x00, (byte) 0x00,
				(byte) 0x90, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x9C };

		// A reply shorter than 19 bytes fails before any comparison; a longer one passes if its
		// first 19 bytes match.
		if (dataSize < 19)
			return -1;
		for (int i = 0; i < 19; i++) {
			if (data[i] != tmp[i])
				return -1;
		}
		return 0;
	}

	public static int unpackSerchCard(byte[] data, int dataSize) {
		byte[] tmp = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
				(byte) 0x69, (byte) 0x00, (byte) 8, (byte) 0x00, (byte) 0x00,
				(byte) 0x9F, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x97 };

		// A reply shorter than 15 bytes fails at once; extra bytes after the first 15 are not
		// examined.
		if (dataSize < 15)
			return -1;
		for (int i = 0; i < 15; i++) {
			if (data[i] != tmp[i])
				return -1;
		}
		return 0;

	}

	public static int unpackSerchDevice(byte[] data, int dataSize) {
		

		if (dataSize < 27)
			return -1;
		int sum = 0;
		// Uses the same XOR rule as unpackReadCard, over bytes 5 to 26; the reply is not parsed
		// further.
		for (int i = 5; i < 27; i++) {
			sum ^=( data[i]);
		}

		if (sum != 0)
			return -1;
		return 0;
	}
}
