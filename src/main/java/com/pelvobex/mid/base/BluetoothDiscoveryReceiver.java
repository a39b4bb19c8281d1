package com.pelvobex.mid.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Registered by BluetoothClient.startDiscovery. When discovery finishes it unregisters itself
 * through its owner, so the next discovery can register it again.
 */
final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    final BluetoothClient owner;

    BluetoothDiscoveryReceiver(BluetoothClient param) {
        owner = param;
    }

    @Override
    public final void onReceive(Context paramContext, Intent paramIntent) {
        String str = paramIntent.getAction();
        if (str.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
            owner.context.unregisterReceiver(owner.receiver);
        } else if (str.equals("android.bluetooth.device.action.FOUND")) {
            paramIntent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            HashMap localHashMap = new HashMap();
            localHashMap.clear();
            int i = paramIntent.getExtras().getShort("android.bluetooth.device.extra.RSSI");
            localHashMap.put("android.bluetooth.device.extra.RSSI", Integer.valueOf(i));
        }
    }
}
