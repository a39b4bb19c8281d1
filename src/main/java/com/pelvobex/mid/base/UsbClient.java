/*
 * Lists the attached USB devices as a raw list of UsbDevice objects read from the system USB
 * service.
 */
package com.pelvobex.mid.base;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbClient {
    public static List getDevices(Context context) {
        List devices = new ArrayList();
        devices.clear();
        // Compat returns null below API 12, which yields an empty list. Otherwise entries follow
        // the map's value order, which is not sorted.
        HashMap deviceMap = Compat.getDeviceList((UsbManager) context.getSystemService("usb"));
        if (deviceMap == null) {
            return devices;
        } else {
            Log.v("", "found " + deviceMap.size() + " usb devices");
            Iterator iterator = deviceMap.values().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    return devices;
                }
                devices.add(iterator.next());
            }
        }
    }
}
