package com.pelvobex.mid.protocol;

import java.nio.charset.StandardCharsets;

/**
 * Reads the read-card reply: a 14-byte header, the 256-byte UTF-16LE text block, then the
 * 1024-byte photo block. The text block holds, in characters: name 15, sex 1, nation 2, birth 8,
 * address 35, id number 18, issuing authority 15, valid from 8, valid to 8, and 18 more.
 */
public class IDCardProc {
	public int Parse_card_info(byte[] data, IDCardInfo card, int[] zpSize, byte[] zp) {
		String text = new String(data, 14, 256, StandardCharsets.UTF_16LE);
		card.name = text.substring(0, 15).toCharArray();
		card.sex = code(text.substring(15, 16));
		card.nation = code(text.substring(16, 18));
		card.birthdate = text.substring(18, 26).toCharArray();
		card.address = text.substring(26, 61).toCharArray();
		card.id_number = text.substring(61, 79).toCharArray();
		card.organize = text.substring(79, 94).toCharArray();
		card.valid_period = text.substring(94, 110).toCharArray();

		System.arraycopy(data, 270, zp, 0, 1024);
		zpSize[0] = 1024;
		return 0;
	}

	/**
	 * The number that the digits of a code field make; 0 when it holds none.
	 */
	private static int code(String field) {
		int value = 0;
		for (char c : field.trim().toCharArray()) {
			if (c < '0' || c > '9') {
				return 0;
			}
			value = value * 10 + (c - '0');
		}
		return value;
	}
}
