/*
 * Starts and cancels Bluetooth discovery on the default adapter and lists bonded devices.
 * startDiscovery registers a BluetoothDiscoveryReceiver for the found and finished actions, and
 * that receiver unregisters itself when discovery finishes, so one registration lasts for one
 * discovery run. Without an adapter, startDiscovery shows a toast and returns false.
 */
package com.pelvobex.mid.base;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.widget.Toast;

import java.util.Set;

public class BluetoothClient {
    private BluetoothAdapter adapter;
    /**
     * Built with this client as owner so it can reach the context and unregister itself.
     */
    BroadcastReceiver receiver = new BluetoothDiscoveryReceiver(this);
    Context context;

    private BluetoothClient(Context context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static BluetoothClient newInstance(Context context) {
        return new BluetoothClient(context);
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        filter.addAction("android.bluetooth.device.action.FOUND");
        context.registerReceiver(receiver, filter);
    }

    public boolean cancelDiscovery() {
        if (adapter == null) {
            return false;
        }

        // Returns true when nothing is running, so the result means "not discovering" rather than
        // "cancelled".
        if (!adapter.isDiscovering()) {
            return true;
        }

        return adapter.cancelDiscovery();
    }

    public Set getBoundedDevices() {
        return adapter.getBondedDevices();
    }

    public boolean startDiscovery() {
        if (adapter == null) {
            Toast.makeText(context, "there is no bluetooth on the phone", Toast.LENGTH_SHORT).show();
            return false;
        }

        // enable only requests the change and returns before the adapter is on, so discovery may
        // be started while the adapter is still turning on.
        if (!adapter.isEnabled()) {
            adapter.enable();
        }

        if (adapter.isDiscovering()) {
            Toast.makeText(context, "Discovering,please wait", Toast.LENGTH_SHORT).show();
            return true;
        }

        // The receiver is registered only when a new discovery starts. It unregisters itself when
        // discovery finishes, or here when discovery does not start.
        registerReceivers();
        if (!adapter.startDiscovery()) {
            context.unregisterReceiver(receiver);
            return false;
        }
        return true;
    }
}
