// Replaces FastBle (com.clj.fastble), which is not to be had: notifications of one characteristic, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** The value that the device notified. */
    public abstract void onCharacteristicChanged(byte[] data);
}
