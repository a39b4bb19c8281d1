// Replaces FastBle (com.clj.fastble), which is not to be had: a device that a scan found.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;
    private final String name;

    public BleDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The name the device advertised. */
    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }
}
