// Plain stand-in of a BLE ID-card reader (a device), on Robolectric's Bluetooth shadows.
package com.jalvinor.example.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelvobex.SYDReader.hodble.BLECrc16;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in of a BLE ID-card reader (a plain stand-in of the device, through Robolectric's Bluetooth
 * shadows). It turns the phone's Bluetooth on, advertises its address to every running LE scan, offers
 * one service with a write and a notify characteristic, and answers each command frame written to it
 * (eight 0x55, 0x04, two-byte little-endian length, data, CRC-16/XMODEM, 0x06; the length counts the
 * data and the CRC) with a reply frame of the same form whose data is the command's data followed by
 * the status 90 00, sent in 20-byte notifications. Its GATT events reach the app on a thread of their
 * own, as the Bluetooth stack delivers them.
 */
public class BleCardReader {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BleCardReader");
        thread.setDaemon(true);
        return thread;
    });
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private volatile boolean notifying;

    /** Starts a reader that advertises the given address (every 100 ms on the main looper). */
    public static BleCardReader advertise(Context context, String address) {
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BleCardReader reader = new BleCardReader();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("BLE card reader");
        shadowOf(device).setGattConnectionInterceptor(reader::connected);
        Handler main = new Handler(Looper.getMainLooper());
        byte[] record = {2, 1, 6};
        main.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, -60, record);
                }
                main.postDelayed(this, 100);
            }
        });
        return reader;
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                radio.execute(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                radio.execute(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                radio.execute(() -> app.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = c.getValue().clone();
                radio.execute(() -> {
                    app.onCharacteristicWrite(g, c, status);
                    received(chunk, g, app, notify);
                });
            }
        });
        radio.execute(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    /** Gathers the written chunks into a frame and answers it. */
    private void received(byte[] chunk, BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
        in.write(chunk, 0, chunk.length);
        byte[] frame = in.toByteArray();
        if (frame.length < 11) {
            return;
        }
        int len = (frame[9] & 0xff) | (frame[10] & 0xff) << 8;
        if (frame.length < len + 12) {
            return;
        }
        in.reset();
        int crc = BLECrc16.CRC_XModem(Arrays.copyOfRange(frame, 9, 9 + len));
        if (!Arrays.equals(Arrays.copyOf(frame, 9), new byte[] {0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x04})
                || frame[9 + len] != (byte) crc || frame[10 + len] != (byte) (crc >> 8) || frame[11 + len] != 0x06) {
            return;
        }
        byte[] reply = new byte[len + 14];
        System.arraycopy(frame, 0, reply, 0, 9);
        reply[9] = (byte) (len + 2);
        reply[10] = (byte) ((len + 2) >> 8);
        System.arraycopy(frame, 11, reply, 11, len - 2);
        reply[len + 9] = (byte) 0x90;
        crc = BLECrc16.CRC_XModem(Arrays.copyOfRange(reply, 9, len + 11));
        reply[len + 11] = (byte) crc;
        reply[len + 12] = (byte) (crc >> 8);
        reply[len + 13] = 0x06;
        for (int i = 0; i < reply.length && notifying; i += 20) {
            byte[] value = Arrays.copyOfRange(reply, i, Math.min(i + 20, reply.length));
            notify.setValue(value);
            app.onCharacteristicChanged(gatt, notify, value);
        }
    }
}
