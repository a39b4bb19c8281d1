/*
 * Turns raw BLE payloads and device names into the values the module reports: hex encoding feeds
 * the glucose and oxygen parsers, and whitespace stripping normalises names for comparison with
 * the configured names.
 */
package com.jalvinor.bluetooth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            // Removes every whitespace character, so Yuwell Glucose becomes YuwellGlucose; null
            // input returns the empty string.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * Emits two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives 0AFF; null or empty input
     * returns null, not an empty string.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            hv = hv.toUpperCase();
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }


    // 血糖数据转十进制
    public static String glucoseBytes2Dec(byte[] data) {
        // Takes bytes 10 and 11, swaps them into big-endian hex, reads the top nibble as exponent
        // code and the low 12 bits as mantissa; bytes 5A B0 give B05A, code 11, mantissa 90,
        // divisor 10^5, result 0.9. copyOfRange zero-pads packets shorter than 12 bytes and throws
        // on ones shorter than 10.
        byte[] glucose = Arrays.copyOfRange(data, 10, 12);
        String glucoseStr = StringUtil.bytesToHexString(glucose);

        String swappedHex = glucoseStr.substring(2, 4) + glucoseStr.substring(0, 2);

        int exponentCode = Integer.parseInt(swappedHex.substring(0, 1), 16);

        int mantissa = Integer.parseInt(swappedHex.substring(1, 4), 16);

        double divisor = Math.pow(10, 16 - exponentCode);


        // 1000 * mantissa is int arithmetic with a maximum of 4095000, so it cannot overflow.
        return String.valueOf(1000 * mantissa / divisor);
    }


    // 血氧数据转十进制
    public static Map<String, Integer> getOxygen(byte[] data) {
        String bytes = StringUtil.bytesToHexString(data);
        int index = bytes.indexOf("FE0A55");
        // Needs 12 hex digits (6 bytes) from the header on. Fields are read right after the
        // 3-byte header, e.g. FE0A55 0048 62 gives pr 0x48 = 72 and spo 0x62 = 98.
        if(index != -1 && bytes.length() >= index + 12){
            Map<String, Integer> result = new HashMap<>();
            String value = bytes.substring(index + 6, index + 6+6);
            String prHex = value.substring(0, 0+4);
            String spo2Hex = value.substring(4, 4+2);
            Integer pr = Integer.parseInt(prHex, 16);
            Integer spo2 = Integer.parseInt(spo2Hex, 16);
            result.put("pr", pr);
            result.put("spo", spo2);
            return result;
        }
        return null;
    }

    /**
     * byte转无符号int
     */
    public static int byte2Int(byte data) {
        // Masking drops sign extension: (byte) 0xF0, which is -16, gives 240.
        return data & 0xFF;
    }


}
