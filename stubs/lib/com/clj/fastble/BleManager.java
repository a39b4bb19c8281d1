// Replaces FastBle (com.clj.fastble), which is not to be had: a small BLE client over Android's own
// API with only what BlueToothModule calls. It scans with BluetoothLeScanner for the rule's names
// until the rule's time-out, connects with connectGatt, discovers the services and turns on
// notification or indication through the client configuration descriptor. Every callback runs on
// the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private Context context;
    private Handler handler;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig rule = new BleScanRuleConfig.Builder().build();
    private boolean log = false;

    // The running scan (null when none) and what it found, by MAC.
    private ScanCallback scanner;
    private BleScanCallback scanCallback;
    private final Map<String, BleDevice> found = new LinkedHashMap<>();
    private final Runnable scanTimeOut = new Runnable() {
        @Override
        public void run() {
            finishScan();
        }
    };

    // Open GATT clients by MAC, connected or connecting.
    private final Map<String, Connection> connections = new HashMap<>();

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application application) {
        context = application;
        handler = new Handler(Looper.getMainLooper());
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public void enableLog(boolean enable) {
        log = enable;
    }

    public void initScanRule(BleScanRuleConfig config) {
        rule = config;
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    /** Scans for the rule's time-out, then reports the devices found; a scan still running ends first. */
    public void scan(final BleScanCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A scan still running is finished here, and its callback gets onScanFinished,
                // before the new scan starts. FastBle's own scan works the other way: while a scan
                // runs, it refuses the new one with onScanStarted(false) and leaves the first one
                // running.
                finishScan();
                BluetoothLeScanner leScanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
                if (leScanner == null) {
                    // A scan that could not start does not finish either.
                    callback.onScanStarted(false);
                    return;
                }
                found.clear();
                scanCallback = callback;
                scanner = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if (scanner == this) {
                            found(result);
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        log("scan failed: " + errorCode);
                        if (scanner == this) {
                            finishScan();
                        }
                    }
                };
                log("scan for " + rule.getScanTimeOut() + " ms");
                callback.onScanStarted(true);
                leScanner.startScan(null, new ScanSettings.Builder().build(), scanner);
                handler.postDelayed(scanTimeOut, rule.getScanTimeOut());
            }
        });
    }

    /** Ends the running scan now, with the devices found so far. */
    public void cancelScan() {
        handler.post(scanTimeOut);
    }

    private void found(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null) {
            name = device.getName();
        }
        if (!rule.matches(name) || found.containsKey(device.getAddress())) {
            return;
        }
        BleDevice bleDevice = new BleDevice(device, name);
        found.put(device.getAddress(), bleDevice);
        log("found " + name + " " + device.getAddress());
        scanCallback.onScanning(bleDevice);
    }

    private void finishScan() {
        if (scanner == null) {
            return;
        }
        handler.removeCallbacks(scanTimeOut);
        BluetoothLeScanner leScanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (leScanner != null) {
            leScanner.stopScan(scanner);
        }
        BleScanCallback callback = scanCallback;
        scanner = null;
        scanCallback = null;
        log("scan ended: " + found.size() + " found");
        callback.onScanFinished(new ArrayList<>(found.values()));
    }

    /**
     * Returns nothing, unlike FastBle's connect, which returns the BluetoothGatt it opens. Here
     * the GATT client reaches the caller only through onConnectSuccess and onDisConnected.
     */
    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
                Connection connection = new Connection(bleDevice, callback);
                connections.put(bleDevice.getMac(), connection);
                log("connect " + bleDevice.getMac());
                BluetoothDevice device = bleDevice.getDevice();
                connection.gatt = Build.VERSION.SDK_INT >= 23
                        ? device.connectGatt(context, rule.isAutoConnect(), connection, BluetoothDevice.TRANSPORT_LE)
                        : device.connectGatt(context, rule.isAutoConnect(), connection);
                if (connection.gatt == null) {
                    connection.fail("connectGatt refused");
                }
            }
        });
    }

    public void indicate(BleDevice bleDevice, String uuidService, String uuidIndicate, BleIndicateCallback callback) {
        subscribe(bleDevice, uuidService, uuidIndicate, callback, true);
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        subscribe(bleDevice, uuidService, uuidNotify, callback, false);
    }

    // Turns on indication or notification: on the client, then in the device's client configuration
    // descriptor; success or failure comes when the device has answered the descriptor write.
    private void subscribe(final BleDevice bleDevice, final String uuidService, final String uuidCharacteristic,
                           final Object callback, final boolean indicate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.get(bleDevice.getMac());
                BluetoothGattService service = connection == null || !connection.connected
                        ? null : connection.gatt.getService(UUID.fromString(uuidService));
                BluetoothGattCharacteristic characteristic = service == null
                        ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
                int property = indicate ? BluetoothGattCharacteristic.PROPERTY_INDICATE : BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                String kind = indicate ? "indicate" : "notify";
                if (characteristic == null || (characteristic.getProperties() & property) == 0) {
                    subscribed(callback, new BleException("no characteristic " + uuidCharacteristic + " with " + kind + " in service " + uuidService));
                    return;
                }
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
                    subscribed(callback, new BleException("characteristic " + uuidCharacteristic + " refuses " + kind));
                    return;
                }
                connection.subscribers.put(characteristic.getUuid(), callback);
                descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!connection.gatt.writeDescriptor(descriptor)) {
                    connection.subscribers.remove(characteristic.getUuid());
                    subscribed(callback, new BleException("writing the client configuration of " + uuidCharacteristic + " failed"));
                }
            }
        });
    }

    private static void subscribed(Object callback, BleException exception) {
        if (callback instanceof BleIndicateCallback) {
            if (exception == null) {
                ((BleIndicateCallback) callback).onIndicateSuccess();
            } else {
                ((BleIndicateCallback) callback).onIndicateFailure(exception);
            }
        } else if (exception == null) {
            ((BleNotifyCallback) callback).onNotifySuccess();
        } else {
            ((BleNotifyCallback) callback).onNotifyFailure(exception);
        }
    }

    /** Disconnects and closes every GATT client; each connection reports an active disconnection. */
    public void disconnectAllDevice() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Connection> all = new ArrayList<>(connections.values());
                connections.clear();
                for (Connection connection : all) {
                    if (connection.gatt != null) {
                        connection.gatt.disconnect();
                        connection.gatt.close();
                    }
                    log("disconnected " + connection.device.getMac());
                    connection.callback.onDisConnected(true, connection.device, connection.gatt, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
    }

    /** Closes everything: the running scan and every connection. */
    public void destroy() {
        cancelScan();
        disconnectAllDevice();
    }

    private void log(String text) {
        if (log) {
            Log.d(TAG, text);
        }
    }

    // One GATT client. The stack calls it on its own thread: each event is handed to the main thread,
    // where a client that is no longer in connections is ignored.
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, Object> subscribers = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected = false;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        private boolean open() {
            return connections.get(device.getMac()) == this;
        }

        void fail(String description) {
            connections.remove(device.getMac());
            if (gatt != null) {
                gatt.close();
            }
            log("connect " + device.getMac() + " failed: " + description);
            callback.onConnectFail(device, new BleException(description));
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!open()) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!gatt.discoverServices()) {
                            fail("service discovery refused");
                        }
                    } else if (connected) {
                        connections.remove(device.getMac());
                        gatt.close();
                        log("lost " + device.getMac() + ": " + status);
                        callback.onDisConnected(false, device, gatt, status);
                    } else {
                        fail("gatt status " + status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!open() || connected) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail("service discovery: gatt status " + status);
                        return;
                    }
                    connected = true;
                    log("connected " + device.getMac());
                    callback.onConnectSuccess(device, gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UUID uuid = descriptor.getCharacteristic().getUuid();
                    Object subscriber = subscribers.get(uuid);
                    if (!open() || subscriber == null) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        subscribers.remove(uuid);
                    }
                    subscribed(subscriber, status == BluetoothGatt.GATT_SUCCESS
                            ? null : new BleException("writing the client configuration of " + uuid + ": gatt status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic, value);
        }

        private void changed(final BluetoothGattCharacteristic characteristic, byte[] value) {
            final byte[] data = value == null ? new byte[0] : value.clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Object subscriber = subscribers.get(characteristic.getUuid());
                    if (!open() || subscriber == null) {
                        return;
                    }
                    if (subscriber instanceof BleIndicateCallback) {
                        ((BleIndicateCallback) subscriber).onCharacteristicChanged(data);
                    } else {
                        ((BleNotifyCallback) subscriber).onCharacteristicChanged(data);
                    }
                }
            });
        }
    }
}
