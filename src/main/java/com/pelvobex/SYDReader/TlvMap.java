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
        String str = key.toLowerCase();
        return this.entries.containsKey(str);
    }

    /**
     * 按tag取值
     */
    public final byte[] get(String key) {
        String str = key.toLowerCase();
        return (byte[]) this.entries.get(str);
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
            String st = (String) iterator.next();
            byte[] va = (byte[]) this.entries.get(st);
            String hex = Commen.sprinthax(va, "");
            String lengthHex = Integer.toHexString((hex.length() / 2) + 2 + 2);
            int padding = 4 - lengthHex.length();
            while (padding-- != 0) {
                lengthHex = "0" + lengthHex;
            }
            builder = builder.append(swapHalves(lengthHex))
                    .append(swapHalves(st)).append(hex);
        }
        String result = builder.toString();
        return result;
    }
}
