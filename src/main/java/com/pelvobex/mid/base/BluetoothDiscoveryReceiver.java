/*
 * Receives discovery broadcasts for a BluetoothClient and unregisters the client's receiver once
 * discovery finishes, ending the registration that startDiscovery made.
 */
package com.pelvobex.mid.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    final BluetoothClient owner;

    BluetoothDiscoveryReceiver(BluetoothClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Unregisters through the owner's context, which registered it, not through the context
        // passed to onReceive.
        if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
            owner.context.unregisterReceiver(owner.receiver);
        } else if (action.equals("android.bluetooth.device.action.FOUND")) {
            intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            HashMap extras = new HashMap();
            extras.clear();
            int rssi = intent.getExtras().getShort("android.bluetooth.device.extra.RSSI");
            extras.put("android.bluetooth.device.extra.RSSI", rssi);
        }
    }
}
