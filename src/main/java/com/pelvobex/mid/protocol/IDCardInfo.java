package com.pelvobex.mid.protocol;

/**
 * One card as IDCardProc.Parse_card_info reads it from the read reply. The text fields keep the
 * card's padding, so callers trim them; sex and nation are the card's codes.
 */
public class IDCardInfo {
	public char[] name = new char[0];
	public int sex;
	public int nation;
	public char[] birthdate = new char[0];
	public char[] address = new char[0];
	public char[] id_number = new char[0];
	public char[] organize = new char[0];
	public char[] valid_period = new char[0];
}
