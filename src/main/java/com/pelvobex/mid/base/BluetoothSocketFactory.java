/*
 * Creates an insecure RFCOMM socket found by service UUID; when creation throws IOException it
 * prints the stack trace and returns null.
 */
package com.pelvobex.mid.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

final class BluetoothSocketFactory {
    public static BluetoothSocket createInsecureSocket(BluetoothDevice btDevice, UUID uuid) {
        try {
            return btDevice.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
