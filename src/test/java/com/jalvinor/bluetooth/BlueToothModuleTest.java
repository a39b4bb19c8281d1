/*
 * Drives the Bluetooth module against a BLE meter attached by script line, and finds each reply in
 * out by its msg. The tests check that a scan and a connect yield the pressure values from the
 * meter's packet, that connect and scan refuse bad calls, that a scan which could not start does
 * not block the next one, and that disconnect still works after a failed subscription.
 */
package com.jalvinor.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvinor.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BlueToothModuleTest {
    /**
     * Name with a blank, MAC, service UUID and characteristic UUID; each test appends the packet
     * bytes the meter sends, or nothing.
     */
    private static final String PRESSURE_METER = "attach BleMeter Yuwell BloodPressure, C4:7F:51:00:12:01, "
            + "00001810-0000-1000-8000-00805f9b34fb, 00002A35-0000-1000-8000-00805f9b34fb, ";

    /**
     * CopyOnWriteArrayList lets await iterate the list while callbacks append replies to it.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host(out::add);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void scanThenConnectGivesTheBloodPressureOfThePacket() throws Exception {
        // Fields are read low byte first: 8C00 is 140 systolic, 5A00 is 90 diastolic, 6A00 is 106
        // mean pressure and 4E00 is 78 pulse, as the assertions below expect.
        host.run(PRESSURE_METER + "1E 8C00 5A00 6A00 E8070C11092000 4E00 00 0000");
        host.run("BlueToothModule init {}");
        host.run("BlueToothModule scan {}");
        JSONObject devices = await("扫描结束").getJSONObject("devices");
        // The scanned name is reported with its blank removed, so connect has to use
        // YuwellBloodPressure.
        assertEquals("C4:7F:51:00:12:01", devices.getString("YuwellBloodPressure"));
        host.run("BlueToothModule connect {\"name\":\"YuwellBloodPressure\"}");
        JSONObject pressure = await("数值改变通知");
        assertEquals(140, pressure.getIntValue("systolic"));
        assertEquals(90, pressure.getIntValue("diastolic"));
        assertEquals(106, pressure.getIntValue("meanAp"));
        assertEquals(78, pressure.getIntValue("pulse"));
    }

    @Test
    public void connectNeedsAnArgumentAndAScannedDeviceAndASecondScanIsRefused() throws Exception {
        host.run("BlueToothModule connect {}");
        host.run("BlueToothModule connect {\"mac\":\"C4:7F:51:00:12:01\"}");
        host.run(PRESSURE_METER);
        host.run("BlueToothModule scan {}");
        await("开始寻找设备");
        host.run("BlueToothModule scan {}");
        await("扫描结束");
        host.run("BlueToothModule connect {\"name\":\"Yuwell BloodPressure\"}");
        // The replies by index: 0 is for no argument, 1 is an unknown MAC before any scan, 2 is
        // scan started, 3 is the second scan refused while the first runs, 4 is scan ended, and 5
        // is the name with its blank, which is not found.
        assertTrue(out.get(0).contains("参数异常"));
        assertTrue(out.get(1).contains("未找到设备"));
        assertTrue(out.get(3).contains("请勿重复扫描"));
        assertTrue(out.get(5).contains("未找到设备"));
    }

    @Test
    public void aScanThatCouldNotStartRefusesNoLaterScan() throws Exception {
        host.run(PRESSURE_METER);
        host.run("BlueToothModule init {}");
        // With the adapter off the first scan cannot start; its reply, out[1] after the init
        // reply, carries status false.
        BluetoothAdapter.getDefaultAdapter().disable();
        host.run("BlueToothModule scan {}");
        host.idle(200);
        BluetoothAdapter.getDefaultAdapter().enable();
        // Once the adapter is back on, the new scan runs to its end instead of being refused as a
        // repeat.
        host.run("BlueToothModule scan {}");
        await("扫描结束");
        assertTrue(out.get(1).contains("\"status\":false"));
    }

    @Test
    public void aFailedSubscriptionLeavesTheDisconnectionToReachThePage() throws Exception {
        // An oximeter whose characteristic is not the one that the module subscribes to.
        host.run("attach BleMeter Tv221u-69200F02, 00:A0:50:69:20:0F, 0000ffe0-0000-1000-8000-00805f9b34fb, "
                + "0000ffe9-0000-1000-8000-00805f9b34fb, FE0A55 0048 62 0000");
        host.run("BlueToothModule init {}");
        host.run("BlueToothModule scan {}");
        await("扫描结束");
        host.run("BlueToothModule connect {\"name\":\"Tv221u-69200F02\"}");
        await("连接成功");
        host.idle(500);
        // After the subscription fails, the last line reports state fail.
        assertTrue(out.get(out.size() - 1).contains("\"state\":\"fail\""));
        host.run("BlueToothModule disconnect {}");
        // Disconnect still reaches the page with its own message.
        await("连接已经断开了");
    }

    /** Lets the page run until a callback with that msg arrives; answers its data. */
    private JSONObject await(String msg) throws Exception {
        // Each round checks every line from the start, for up to 300 rounds with a 50 ms idle
        // between them, about 15 s in all. The first line with that msg wins, so a msg that
        // arrived earlier is answered again at once. Each line is parsed from its first brace,
        // which skips the prefix naming the call.
        for (int i = 0; i < 300; i++) {
            for (String line : out) {
                JSONObject reply = JSON.parseObject(line.substring(line.indexOf('{')));
                if (msg.equals(reply.getString("msg"))) {
                    return reply.getJSONObject("data");
                }
            }
            host.idle(50);
        }
        throw new AssertionError("no " + msg + " in " + out);
    }
}
