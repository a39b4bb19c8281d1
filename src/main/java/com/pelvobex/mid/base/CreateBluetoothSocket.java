/*
 * Creates Bluetooth RFCOMM sockets, either by channel number through reflection on the device's
 * runtime class or by service UUID through the platform API and Compat. Each creator returns null
 * rather than throwing when creation fails.
 */
package com.pelvobex.mid.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class CreateBluetoothSocket {
    /**
     * channel is the RFCOMM channel, and -1 yields null. Any reflection failure is swallowed and also
     * yields null, so callers cannot tell the cause.
     */
    public static BluetoothSocket createInsecureRfcommSocket(
            BluetoothDevice device, int channel) {
        BluetoothSocket socket = null;
        if (channel != -1)
            try {
                Class deviceClass = device.getClass();
                Class[] parameterTypes = new Class[1];
                parameterTypes[0] = Integer.TYPE;
                // Looks up a public method by name that takes one primitive int. Integer.TYPE is
                // int.class, so a method with an Integer parameter would not match.
                Method method = deviceClass.getMethod(
                        "createInsecureRfcommSocket", parameterTypes);
                Object[] args = new Object[1];
                // Autoboxed to Integer, which invoke unboxes back into the int parameter.
                args[0] = channel;
                socket = (BluetoothSocket) method
                        .invoke(device, args);
            } catch (Exception e) {

            }
        return socket;
    }

    public static BluetoothSocket createInsecureRfcommSocketToServiceRecord(
            BluetoothDevice device, UUID uuid) {
        return Compat.createInsecureRfcommSocketToServiceRecord(device, uuid);
    }

    /**
     * Follows the same reflection path as the insecure variant, but for the secure socket method;
     * channel -1 or any exception yields null.
     */
    public static BluetoothSocket createRfcommSocket(BluetoothDevice device,
                                                     int channel) {
        BluetoothSocket socket = null;
        if (channel != -1)
            try {
                Class deviceClass = device.getClass();
                Class[] parameterTypes = new Class[1];
                parameterTypes[0] = Integer.TYPE;
                Method method = deviceClass.getMethod("createRfcommSocket",
                        parameterTypes);
                Object[] args = new Object[1];
                args[0] = channel;
                socket = (BluetoothSocket) method
                        .invoke(device, args);
            } catch (Exception e) {

            }
        return socket;
    }

    /**
     * Unlike the insecure path, this has no SDK check; an IOException prints a trace and returns
     * null.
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

    public static int getSDKVersion() {
        // Build.VERSION.SDK is the API level as a string, so parsing gives the same number as
        // SDK_INT; a non-numeric value would throw NumberFormatException.
        return Integer.parseInt(Build.VERSION.SDK);
    }
}
