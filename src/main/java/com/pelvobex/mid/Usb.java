/*
 * Static facade over one Reader created at class load, so every caller in the process shares the
 * same connection state and device. Each method forwards unchanged, except getUsbVersion, which
 * goes to DevicesManager.
 */
package com.pelvobex.mid;

public class Usb {
    private static Reader reader = new Reader();

    public static int close() {
        return reader.close();
    }

    public static int get(String[] identityInfo, byte[] baseCode) {
        return reader.get(identityInfo, baseCode);
    }

    public static int getUsbVersion() {
        return DevicesManager.getInstance().getUsbVersion();
    }

    public static boolean isConnected() {
        return reader.isConnected();
    }

    public static int open(int i, String str, String str1) {
        return reader.open(i, str, str1);
    }

    public static boolean open() {
        return reader.open();
    }

    public static int read(byte[] datas) {
        return reader.read(datas);
    }

    public static int write(byte[] datas, int length) {
        return reader.write(datas, length);
    }
}
