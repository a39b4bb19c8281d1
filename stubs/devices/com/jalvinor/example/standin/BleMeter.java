// Plain stand-in of a BLE health meter (blood pressure, glucose, oximeter), made of Robolectric's
// Bluetooth shadows: it advertises its name, offers one service with one characteristic and, once a
// client has turned on notification or indication, sends the packets it was given, one each 200 ms.
// Calls-file line (packets in hex, spaces allowed):
//   attach BleMeter name, MAC, service UUID, characteristic UUID, packet, packet...
package com.jalvinor.example.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jalvinor.example.Host;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleMeter {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static void attach(Host host, String args) {
        final String[] fields = args.trim().split("\\s*,\\s*");
        final List<byte[]> packets = new ArrayList<>();
        for (int i = 4; i < fields.length; i++) {
            packets.add(hex(fields[i]));
        }
        BluetoothAdapter adapter = ((BluetoothManager) host.page.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(fields[1]);
        Shadows.shadowOf(device).setName(fields[0]);
        Shadows.shadowOf(device).setGattConnectionInterceptor(gatt ->
                connected(gatt, fields[1], UUID.fromString(fields[2]), UUID.fromString(fields[3]), packets));
        // Advertising data: flags, then the complete local name.
        byte[] name = fields[0].getBytes(StandardCharsets.UTF_8);
        byte[] advertised = new byte[5 + name.length];
        advertised[0] = 2;
        advertised[1] = 0x01;
        advertised[2] = 0x06;
        advertised[3] = (byte) (name.length + 1);
        advertised[4] = 0x09;
        System.arraycopy(name, 0, advertised, 5, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertised), -60, SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    // A client has called connectGatt: offer the service, accept the connection, and send the packets
    // once the client configuration descriptor turns notification or indication on.
    private static void connected(final BluetoothGatt gatt, final String mac, UUID serviceUuid, UUID characteristicUuid, final List<byte[]> packets) {
        final ShadowBluetoothGatt shadow = Shadows.shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(clientConfig);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> shadow.notifyConnection(mac));
        main.post(new Runnable() {
            private int next = 0;

            @Override
            public void run() {
                if (shadow.isClosed() || next >= packets.size()) {
                    return;
                }
                byte[] on = clientConfig.getValue();
                if (shadow.isConnected() && on != null && on.length > 0 && on[0] != 0) {
                    byte[] packet = packets.get(next++);
                    characteristic.setValue(packet);
                    shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic, packet);
                }
                main.postDelayed(this, 200);
            }
        });
    }

    private static byte[] hex(String text) {
        String digits = text.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
