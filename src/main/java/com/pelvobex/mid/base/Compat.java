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

/**
 * Wrappers over USB host calls that exist from API level 12. Below that level each one logs and
 * returns a failure value: -1 for transfers, counts and ids, null for objects, and false for
 * booleans. Void calls simply do nothing, so callers must check results.
 */
public class Compat {
    /**
     * Arguments are buffer, length and timeout in milliseconds. Returns the number of bytes moved,
     * or a negative value on failure.
     */
    public static int bulkTransfer(UsbDeviceConnection paramUsbDeviceConnection,
                                   UsbEndpoint paramUsbEndpoint,
                                   byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbDeviceConnection
                    .bulkTransfer(
                            paramUsbEndpoint,
                            paramArrayOfByte,
                            paramInt1,
                            paramInt2);
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    public static boolean claimInterface(
            UsbDeviceConnection paramUsbDeviceConnection,
            UsbInterface paramUsbInterface, boolean paramBoolean) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbDeviceConnection.claimInterface(paramUsbInterface,
                    paramBoolean);
        } else {
            Log.e("", "sdk version must >=12");
            return false;
        }
    }

    public static void close(UsbDeviceConnection paramUsbDeviceConnection) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            paramUsbDeviceConnection.close();
        } else {
            Log.e("", "sdk version must >=12");
        }
    }

    /**
     * Arguments pass through in Android's order: request type, request, value, index, buffer,
     * length, timeout.
     */
    public static int controlTransfer(
            UsbDeviceConnection paramUsbDeviceConnection, int paramInt1,
            int paramInt2, int paramInt3, int paramInt4,
            byte[] paramArrayOfByte, int paramInt5, int paramInt6) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbDeviceConnection.controlTransfer(paramInt1,
                    paramInt2, paramInt3, paramInt4, paramArrayOfByte,
                    paramInt5, paramInt6);
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    /**
     * From API level 10 an insecure RFCOMM socket is created. Older levels fall back to the secure
     * call. Returns null when creation throws IOException.
     */
    public static BluetoothSocket createInsecureRfcommSocketToServiceRecord(
            BluetoothDevice paramBluetoothDevice, UUID paramUUID) {
        if (android.os.Build.VERSION.SDK_INT >= 10) {
            return BluetoothSocketFactory.createInsecureSocket(
                    paramBluetoothDevice, paramUUID);
        }
        try {
            return paramBluetoothDevice.createRfcommSocketToServiceRecord(paramUUID);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The map is keyed by device name. Null is returned only below API level 12.
     */
    public static HashMap getDeviceList(UsbManager paramUsbManager) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbManager.getDeviceList();
        } else {
            Log.e("", "sdk version must >=12");
            return null;
        }
    }

    public static String getDeviceName(UsbDevice paramUsbDevice) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbDevice.getDeviceName();
        } else {
            Log.e("", "sdk version must >=12");
            return null;
        }
    }

    public static UsbEndpoint getEndpoint(UsbInterface paramUsbInterface,
                                          int paramInt) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbInterface.getEndpoint(paramInt);
        } else {
            Log.e("", "sdk version must >=12");
            return null;
        }
    }

    /**
     * A count of -1 makes a loop starting at 0 run zero times.
     */
    public static int getEndpointCount(UsbInterface paramUsbInterface) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbInterface.getEndpointCount();
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    public static UsbInterface getInterface(UsbDevice paramUsbDevice,
                                            int paramInt) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbDevice.getInterface(paramInt);
        } else {
            Log.e("", "sdk version must >=12");
            return null;
        }
    }

    /**
     * As with the endpoint count, -1 makes a loop starting at 0 run zero times.
     */
    public static int getInterfaceCount(UsbDevice paramUsbDevice) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbDevice.getInterfaceCount();
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    public static int getProductId(UsbDevice paramUsbDevice) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbDevice.getProductId();
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    /**
     * -1 cannot equal a real vendor id, which fits in 16 bits.
     */
    public static int getVendorId(UsbDevice paramUsbDevice) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbDevice.getVendorId();
        } else {
            Log.e("", "sdk version must >=12");
            return -1;
        }
    }

    public static boolean hasPermission(UsbManager paramUsbManager,
                                        UsbDevice paramUsbDevice) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbManager
                    .hasPermission(paramUsbDevice);
        } else {
            Log.e("", "sdk version must >=12");
            return false;
        }
    }

    /**
     * Android also returns null when the device cannot be opened, so null does not only mean an
     * old API level.
     */
    public static UsbDeviceConnection openDevice(
            UsbManager paramUsbManager, UsbDevice paramUsbDevice) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            return paramUsbManager.openDevice(paramUsbDevice);
        } else {
            Log.e("", "sdk version must >=12");
            return null;
        }
    }

    /**
     * The user's answer arrives through paramPendingIntent, not through a return value.
     */
    public static void requestPermission(UsbManager paramUsbManager,
                                         UsbDevice paramUsbDevice, PendingIntent paramPendingIntent) {
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            paramUsbManager
                    .requestPermission(paramUsbDevice,
                            paramPendingIntent);
        } else {
            Log.e("", "sdk version must >=12");
        }
    }
}
