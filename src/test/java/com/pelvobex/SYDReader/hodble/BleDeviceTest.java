/*
 * Connects BleDevice to a BLE card reader advertised on a Robolectric activity, sends one APDU
 * frame and checks the reassembled reply. The session runs on its own thread while the test thread
 * keeps idling the main looper, so callbacks posted there are delivered. The connection state
 * callback feeds a queue that the session waits on.
 */
package com.pelvobex.SYDReader.hodble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalvinor.example.standin.BleCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {

    @Test
    public void connectThenTransmitApduAnswersTheReadersReply() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BleCardReader.advertise(activity, "C8:FD:19:4A:02:7E");
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        BleDevice device = new BleDevice();
        assertTrue(device.initialize(activity, states::add));
        String[] reply = new String[1];
        Thread session = new Thread(() -> {
            try {
                device.connect("C8:FD:19:4A:02:7E");
                // Waits for state 1 before sending; if 10 s pass with no state, poll returns null,
                // unboxing it throws, and the exception text ends up in reply[0].
                while (states.poll(10, TimeUnit.SECONDS) != 1) {
                }
                // 19 bytes of APDU: the command goes in two writes, the reply comes in two notifications
                byte[] body = hex("1500" + "00A404000E315041592E5359532E4444463031");
                reply[0] = BleDevice.byteArrayToString(device.transmitApdu(new BLECommand(null).createAPDUCommand(body)));
            } catch (Exception e) {
                reply[0] = e.toString();
            }
        });
        session.start();
        // Idles the main looper in 10 ms steps until the session thread ends.
        while (session.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Length 1700 is 23: the 19 echoed bytes, status 9000 and two CRC bytes, between head 04
        // and tail 06.
        assertEquals("04" + "1700" + "00A404000E315041592E5359532E4444463031" + "9000" + "D35D" + "06", reply[0]);
    }

    static byte[] hex(String s) {
        // Two hex digits make one byte, and an odd final digit is ignored.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
