// Replaces FastBle (com.clj.fastble), which is not to be had: what a scan reports, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    /** The scan has begun (false: Bluetooth is off or has no LE scanner). */
    public abstract void onScanStarted(boolean success);

    /** A device that the scan rule lets through, once a device. */
    public abstract void onScanning(BleDevice bleDevice);

    /** The scan has ended (time-out or cancelScan) with every device found. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
