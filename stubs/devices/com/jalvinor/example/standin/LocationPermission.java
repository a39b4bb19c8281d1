// Plain stand-in of the user's answer to the location permission that BLE scanning needs.
// Calls-file line: attach LocationPermission granted   (or: denied)
package com.jalvinor.example.standin;

import android.Manifest;

import com.jalvinor.example.Host;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

public class LocationPermission {

    public static void attach(Host host, String args) {
        ShadowApplication application = Shadows.shadowOf(host.page.getApplication());
        if (args.trim().equals("granted")) {
            application.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            application.denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }
}
