package com.pelvobex.mid.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Static helpers for the app's U12 change broadcast and for USB attach, detach and state events.
 */
public class BroadcastController {
    public static void registerU12BtChangeReceiver(Context context,
                                            BroadcastReceiver paramBroadcastReceiver) {
        context.registerReceiver(paramBroadcastReceiver, new IntentFilter("com.pelvobex.app.ACTION_U12_CHANGE"));
    }

    public static void registerUsbReceiver(Context context,
                                     BroadcastReceiver paramBroadcastReceiver) {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        localIntentFilter.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
        localIntentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        localIntentFilter.addAction("android.hardware.usb.action.USB_STATE");
        context.registerReceiver(paramBroadcastReceiver, localIntentFilter);
    }

    /**
     * Receivers registered through registerU12BtChangeReceiver read msgWhat and result from the
     * extras "MSG_WHAT" and "RESULT".
     */
    public static void sendU12BtChangeBroadCast(Context context,
                                          int msgWhat, int result) {
        Intent localIntent = new Intent("com.pelvobex.app.ACTION_U12_CHANGE");
        localIntent.putExtra("MSG_WHAT", msgWhat);
        localIntent.putExtra("RESULT", result);
        context.sendBroadcast(localIntent);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. It is
     * caught and logged, so repeated calls do not throw.
     */
    public static void unregisterReceiver(Context context,
                                    BroadcastReceiver paramBroadcastReceiver) {
        try {
            context.unregisterReceiver(paramBroadcastReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
