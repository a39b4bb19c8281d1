package com.pelvobex.mid.base;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbClient {
    /**
     * Returns attached USB devices in the map's unspecified iteration order. Returns an empty
     * list, never null, when the device list is unavailable.
     */
    public static List getDevices(Context paramContext) {
        List localArrayList = new ArrayList();
        localArrayList.clear();
        HashMap localHashMap = Compat.getDeviceList((UsbManager) paramContext.getSystemService("usb"));
        if (localHashMap == null) {
            return localArrayList;
        } else {
            Log.v("", "found " + localHashMap.size() + " usb devices");
            Iterator localIterator = localHashMap.values().iterator();
            while (true) {
                if (!localIterator.hasNext()) {
                    return localArrayList;
                }
                UsbDevice localUsbDevice = (UsbDevice) localIterator.next();
                localArrayList.add(localUsbDevice);
            }
        }
    }
}
