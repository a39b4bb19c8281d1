// Replaces FastBle (com.clj.fastble), which is not to be had: what a connection reports, on the main thread.
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

public abstract class BleGattCallback {
    public abstract void onStartConnect();

    /** The connection or its service discovery failed; the GATT client is closed. */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /** Connected and the services discovered. */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /** The connection is gone: asked for (disconnectAllDevice/destroy) or lost. */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
