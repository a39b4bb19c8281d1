/*
 * Checks that DeviceModule.uniqueId answers the Android ID the host was set to, and null once it
 * is unset, with status true both times.
 */
package com.jalvinor.device;

import static org.junit.Assert.assertEquals;

import com.jalvinor.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceModuleTest {

    @Test
    public void uniqueIdAnswersTheAndroidIdOrNull() throws Exception {
        List<String> out = new ArrayList<>();
        Host host = new Host(out::add);
        host.run("set androidId 5f2c9a07b1e34d88");
        host.run("DeviceModule uniqueId {}");
        // Setting androidId with no value clears it; the idle lets the second reply arrive before
        // close.
        host.run("set androidId");
        host.run("DeviceModule uniqueId {}");
        host.idle(100);
        host.close();
        assertEquals("DeviceModule.uniqueId: {\"msg\":\"获取唯一ID\",\"data\":\"5f2c9a07b1e34d88\",\"status\":true}", out.get(0));
        assertEquals("DeviceModule.uniqueId: {\"msg\":\"获取唯一ID\",\"data\":null,\"status\":true}", out.get(1));
    }
}
