package com.pelvobex.mid.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Socket factories. The channel-based variants call BluetoothDevice methods by reflection, looked
 * up by name with one int parameter.
 */
public class CreateBluetoothSocket {
    /**
     * i is the RFCOMM channel, and -1 yields null. Any reflection failure is swallowed and also
     * yields null, so callers cannot tell the cause.
     */
    public static BluetoothSocket createInsecureRfcommSocket(
            BluetoothDevice device, int i) {
        BluetoothSocket localObject = null;
        if (i != -1)
            try {
                Class localClass = device.getClass();
                Class[] arrayOfClass = new Class[1];
                arrayOfClass[0] = Integer.TYPE;
                Method localMethod = localClass.getMethod(
                        "createInsecureRfcommSocket", arrayOfClass);
                Object[] arrayOfObject = new Object[1];
                arrayOfObject[0] = Integer.valueOf(i);
                localObject = (BluetoothSocket) localMethod
                        .invoke(device, arrayOfObject);
            } catch (Exception e) {

            }
        return localObject;
    }

    public static BluetoothSocket createInsecureRfcommSocketToServiceRecord(
            BluetoothDevice device, UUID uuid) {
        return Compat.createInsecureRfcommSocketToServiceRecord(device, uuid);
    }

    /**
     * Same as the insecure variant: -1 or any reflection failure yields null.
     */
    public static BluetoothSocket createRfcommSocket(BluetoothDevice device,
                                                     int i) {
        BluetoothSocket localObject = null;
        if (i != -1)
            try {
                Class localClass = device.getClass();
                Class[] arrayOfClass = new Class[1];
                arrayOfClass[0] = Integer.TYPE;
                Method localMethod = localClass.getMethod("createRfcommSocket",
                        arrayOfClass);
                Object[] arrayOfObject = new Object[1];
                arrayOfObject[0] = Integer.valueOf(i);
                localObject = (BluetoothSocket) localMethod
                        .invoke(device, arrayOfObject);
            } catch (Exception e) {

            }
        return localObject;
    }

    /**
     * Returns null when the secure socket cannot be created.
     */
    public static BluetoothSocket createRfcommSocketToServiceRecord(
            BluetoothDevice device, UUID uuid) {
        try {
            return device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the string form of the API level. parseInt throws NumberFormatException if it is not
     * numeric.
     */
    public static int getSDKVersion() {
        return Integer.parseInt(Build.VERSION.SDK);
    }
}
