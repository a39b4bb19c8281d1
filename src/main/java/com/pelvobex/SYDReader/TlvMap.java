/*
 * Holds tag-to-bytes entries with case-insensitive tags and writes them out as one string of
 * records. Each record is a four-digit hex length, the tag, then the value, with the halves of the
 * length and of the tag swapped. Records come out in HashMap iteration order, not insertion order.
 */
package com.pelvobex.SYDReader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Tlv文件读取写入对象
 */
public final class TlvMap {
    // 索引组
    public HashMap entries;

    public TlvMap() {
        this.entries = new HashMap();
    }

    /**
     * Swaps the two-character halves of a four-character string, e.g. "0007" becomes "0700";
     * strings of other lengths are returned unchanged.
     */
    private static String swapHalves(String data) {
        if (data.length() != 4) {
            return data;
        }
        String low = data.substring(0, 2);
        String high = data.substring(2, 4);
        return high + low;
    }

    /**
     * 存入
     */
    public final void put(String key, byte[] value) {
        this.entries.put(key.toLowerCase(), value);
    }

    /**
     * 判断是否有存在
     */
    public final boolean contains(String key) {
        return this.entries.containsKey(key.toLowerCase());
    }

    /**
     * 按tag取值
     */
    public final byte[] get(String key) {
        return (byte[]) this.entries.get(key.toLowerCase());
    }

    /**
     * 转换文件内容
     */
    @Override
    public final String toString() {
        StringBuffer builder = new StringBuffer();
        Set keySet = this.entries.keySet();
        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String tag = (String) iterator.next();
            byte[] value = (byte[]) this.entries.get(tag);
            String hex = Commen.sprinthax(value, "");
            // The length is half the value string's length plus 4: a 3-byte value gives 7, padded
            // to "0007" and written "0700".
            String lengthHex = Integer.toHexString((hex.length() / 2) + 2 + 2);
            int padding = 4 - lengthHex.length();
            while (padding-- != 0) {
                lengthHex = "0" + lengthHex;
            }
            builder.append(swapHalves(lengthHex))
                    .append(swapHalves(tag)).append(hex);
        }
        return builder.toString();
    }
}
