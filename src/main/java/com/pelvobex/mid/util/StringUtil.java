/*
 * Converts between bytes and hex text, checks hex input, and swaps digit pairs for IMSI or ICCID
 * strings. Bytes become hex either by indexing a digit table with each nibble or through
 * Integer.toHexString. Hex becomes bytes by parsing two characters per byte.
 */
package com.pelvobex.mid.util;

import java.util.Locale;

public class StringUtil {
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * 二进制转字符串
     *
     * @param b
     *            二进制数组 {@link byte[]}
     * @param len
     *            数据长度
     * @return 字符串 {@link String}
     */
    public static String byte2HexStr(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // For 0xA5, (0xA5 & 0xF0) >> 4 gives 10, which is 'A', and 0xA5 & 0x0F gives 5. The
            // masks drop the sign bits that a negative byte gets when it is widened.
            sb.append(hexDigits[(b[i] & 0xF0) >> 4]);
            sb.append(hexDigits[b[i] & 0x0F]);
            sb.append(' ');
        }
        // trim removes the space after the last byte. A len of 0 gives "".
        return sb.toString().trim().toUpperCase(Locale.US);
    }

    private byte charToByte(char c) {
        // Returns -1 for any character that is not an uppercase hex digit.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 检查输入16进制字符串的合法性
     *
     * @param s
     *            字符串 {@link String}
     * @return boolean true,合法 ,false, 非法
     */
    public static boolean checkHexStr(String s) {
        int n = 0;
        s = s.trim().replace(" ", "").toUpperCase(Locale.US);
        n = s.length();
        // Spaces are removed before this check, so "0A 1B" counts as 4 characters and passes. An
        // empty, one-character or odd-length string fails.
        if (n <= 1 || n % 2 != 0) {
            return false;
        }

        for (int i = 0; i < n; ++i) {
            if (!"0123456789ABCDEF".contains(s.substring(i, i + 1))) {
                return false;
            }
        }

        return true;
    }

    /**
     * IMSI,ICCID解码
     *
     * @param input
     *            字符串 {@link String}
     * @param begin
     *            起始位置
     * @param end
     *            结束位置
     * @return 字符串 {@link String}
     */
    public static String decodeImsi(String input, int begin, int end) {
        int i;
        String in = input.substring(begin, end);

        String ret = "";

        // Swaps each pair of characters, so "2143" becomes "1234". With an odd length the last
        // character is dropped, because the loop stops before length - 1.
        for (i = 0; i < in.length() - 1; i = i + 2) {
            ret += in.substring(i + 1, i + 2);
            ret += in.substring(i, i + 1);
        }

        return ret;
    }

    // 依据传入的byte数组，输出其字符串的16进制格式
    public static String formatHexArray(byte[] array) {
        return formatHexArray(array, 0, array.length, "");
    }

    public static String formatHexArray(byte[] array, String sDivide) {
        return formatHexArray(array, 0, array.length, sDivide);
    }

    public static String formatHexArray(byte[] array, int startidx, int count,
                                        String sDivide) {
        if (array == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        int d;
        int idx = startidx;
        String sTemp;
        // Covers indices startidx to startidx + count - 1. The divider also follows the last byte,
        // unlike byte2HexStr.
        for (; idx < count + startidx; idx++) {
            d = array[idx] & 0xff;
            sTemp = Integer.toHexString(d);
            // toHexString gives lowercase without a leading zero, so 0x0F becomes "f" and then
            // "0f".
            if (sTemp.length() == 1) {
                sTemp = "0" + sTemp;
            }
            sb.append(sTemp);
            sb.append(sDivide);
        }

        return sb.toString();
    }

    public static byte[] hexstr2byte(String hexStr) {
        byte[] bytes;
        int l = hexStr.length() / 2; // 每两个字符描述一个字节

        int tmp;

        // Odd lengths return null. A pair that is not hex makes parseInt throw
        // NumberFormatException. "FF" parses to 255, which is cast to byte -1.
        if (hexStr.length() % 2 != 0) {
            return null;
        }
        bytes = new byte[l];
        for (int i = 0; i < l; i++) {
            tmp = i * 2;
            bytes[i] = (byte) Integer.parseInt(hexStr.substring(tmp, tmp + 2), 16);
        }

        return bytes;
    }

    // 16进制表示的字符串转换为字节数组
    public byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }

        int len;
        int pos;
        byte[] d;
        char[] hexChars;
        int d1;
        int d2;
        // Uppercasing lets charToByte match lowercase digits. The length is halved rounding down,
        // so an odd trailing character is ignored. For "a5", d1 is 10 << 4 = 160 and d2 is 5, so
        // together they give the byte 0xA5.
        hexString = hexString.toUpperCase();
        len = hexString.length() / 2;
        hexChars = hexString.toCharArray();
        d = new byte[len];
        for (int i = 0; i < len; i++) {
            pos = i * 2;
            d1 = charToByte(hexChars[pos]) << 4;
            d2 = charToByte(hexChars[pos + 1]);
            d[i] = (byte) (d1 | d2);
        }
        return d;
    }
}
