/*
 * Wraps Android USB host calls, and one Bluetooth socket call, behind an SDK level check. Each USB
 * method calls the platform only at API level 12 (HONEYCOMB_MR1) or above. Below that level it
 * logs an error and returns a failure value: -1 for int results, null for objects, false for
 * booleans, and nothing for void methods. Callers must check these values, because no exception
 * signals the lower level.
 */
package com.pelvobex.mid.base;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class Compat {
    /**
     * A negative result means failure, both from the platform call and from the fallback below API
     * 12, so callers can treat the two alike. Otherwise the result is the number of bytes
     * transferred.
     */
    public static int bulkTransfer(UsbDeviceConnection connection,
                                   UsbEndpoint endpoint,
                                   byte[] buffer, int length, int timeout) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return connection
                    .bulkTransfer(
                            endpoint,
                            buffer,
                            length,
                            timeout);
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    public static boolean claimInterface(
            UsbDeviceConnection connection,
            UsbInterface usbInterface, boolean force) {
        // force asks the platform to detach a kernel driver bound to the interface before claiming
        // it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return connection.claimInterface(usbInterface,
                    force);
        } else {
            Log.e("", "sdk version must >=12");
            return false;
        }
    }

    public static void close(UsbDeviceConnection connection) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            connection.close();
        } else {
            Log.e("", "sdk version must >=12");
        }
    }

    /**
     * The -1 returned below API 12 matches the platform's own negative failure result.
     */
    public static int controlTransfer(
            UsbDeviceConnection connection, int requestType,
            int request, int value, int index,
            byte[] buffer, int length, int timeout) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return connection.controlTransfer(requestType,
                    request, value, index, buffer,
                    length, timeout);
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    /**
     * Uses the insecure socket factory at API 10 (GINGERBREAD_MR1) or above. Below that it falls
     * back to a secure socket for the same UUID. Both paths return null when an IOException is
     * thrown.
     */
    public static BluetoothSocket createInsecureRfcommSocketToServiceRecord(
            BluetoothDevice device, UUID uuid) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            return BluetoothSocketFactory.createInsecureSocket(
                    device, uuid);
        }
        try {
            return device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The null result below API 12 is the case UsbClient.getDevices checks for.
     */
    public static HashMap getDeviceList(UsbManager manager) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return manager.getDeviceList();
        } else {
            Log.e("", "sdk version must >=12");
            return null;
        }
    }

    public static String getDeviceName(UsbDevice device) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return device.getDeviceName();
        } else {
            Log.e("", "sdk version must >=12");
            return null;
        }
    }

    public static UsbEndpoint getEndpoint(UsbInterface usbInterface,
                                          int index) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return usbInterface.getEndpoint(index);
        } else {
            Log.e("", "sdk version must >=12");
            return null;
        }
    }

    /**
     * A loop bounded by the returned -1 runs zero times, so callers that iterate see no endpoints
     * rather than an error; getInterfaceCount behaves the same way.
     */
    public static int getEndpointCount(UsbInterface usbInterface) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return usbInterface.getEndpointCount();
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    public static UsbInterface getInterface(UsbDevice device,
                                            int index) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return device.getInterface(index);
        } else {
            Log.e("", "sdk version must >=12");
            return null;
        }
    }

    public static int getInterfaceCount(UsbDevice device) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return device.getInterfaceCount();
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    public static int getProductId(UsbDevice device) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return device.getProductId();
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    public static int getVendorId(UsbDevice device) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return device.getVendorId();
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    /**
     * false below API 12 looks the same to callers as a denied permission.
     */
    public static boolean hasPermission(UsbManager manager,
                                        UsbDevice device) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return manager
                    .hasPermission(device);
        } else {
            Log.e("", "sdk version must >=12");
            return false;
        }
    }

    /**
     * null comes back both below API 12 and from the platform when the device cannot be opened.
     */
    public static UsbDeviceConnection openDevice(
            UsbManager manager, UsbDevice device) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return manager.openDevice(device);
        } else {
            Log.e("", "sdk version must >=12");
            return null;
        }
    }

    /**
     * The user's answer arrives through pendingIntent, not through a return value.
     */
    public static void requestPermission(UsbManager manager,
                                         UsbDevice device, PendingIntent pendingIntent) {
        // Below API 12 only an error is logged and the pending intent is never sent, so a caller
        // waiting on it gets no answer.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            manager
                    .requestPermission(device,
                            pendingIntent);
        } else {
            Log.e("", "sdk version must >=12");
        }
    }
}
