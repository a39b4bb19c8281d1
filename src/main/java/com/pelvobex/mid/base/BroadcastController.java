/*
 * Registers receivers for a custom app broadcast and for USB system actions, sends that custom
 * broadcast, and unregisters receivers. The send and register methods use the same action string,
 * so a receiver registered here gets every broadcast sent here.
 */
package com.pelvobex.mid.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BroadcastController {
    public static void registerU12BtChangeReceiver(Context context,
                                            BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter("com.pelvobex.app.ACTION_U12_CHANGE"));
    }

    public static void registerUsbReceiver(Context context,
                                     BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // Covers device attach, accessory attach, device detach and USB state changes in one
        // receiver.
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction("android.hardware.usb.action.USB_STATE");
        context.registerReceiver(receiver, filter);
    }

    public static void sendU12BtChangeBroadCast(Context context,
                                          int msgWhat, int result) {
        // Receivers read the two values under the keys MSG_WHAT and RESULT.
        Intent intent = new Intent("com.pelvobex.app.ACTION_U12_CHANGE");
        intent.putExtra("MSG_WHAT", msgWhat);
        intent.putExtra("RESULT", result);
        context.sendBroadcast(intent);
    }

    public static void unregisterReceiver(Context context,
                                    BroadcastReceiver receiver) {
        // Any exception, such as the IllegalArgumentException for a receiver that is not
        // registered, is printed and swallowed, so calling this twice does not throw.
        try {
            context.unregisterReceiver(receiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
