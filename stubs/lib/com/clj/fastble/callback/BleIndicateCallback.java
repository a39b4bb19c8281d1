// Replaces FastBle (com.clj.fastble), which is not to be had: indications of one characteristic, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleIndicateCallback {
    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    /** The value that the device indicated. */
    public abstract void onCharacteristicChanged(byte[] data);
}
