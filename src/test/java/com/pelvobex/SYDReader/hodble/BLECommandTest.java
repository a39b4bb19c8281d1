/*
 * Checks BLECommand framing. parseCommand assembles a frame that follows eight 0x55 sync bytes,
 * from one packet or from two, and rejects a bad sync byte, head or tail. waitReply gives up by
 * tick count, and createAPDUCommand wraps data in sync, head, CRC and tail.
 */
package com.pelvobex.SYDReader.hodble;

import static com.pelvobex.SYDReader.hodble.BleDeviceTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BLECommandTest {
    private static final String SYNC = "5555555555555555";
    // head, length 7 (data and CRC), five bytes of data, CRC, tail
    private static final String FRAME = "04" + "0700" + "0084000008" + "1234" + "06";

    @Test
    public void parseCommandTakesAFrameInOnePacketOrTwo() {
        BLECommand one = new BLECommand(null);
        one.parseCommand(hex(SYNC + FRAME));
        // The result data is the frame alone, with the sync bytes dropped.
        assertEquals(FRAME, BleDevice.byteArrayToString(one.getResultData()));

        BLECommand two = new BLECommand(null);
        // The first 12 hex digits are six bytes, 04 0700 008400, and no result is ready until the
        // rest arrives.
        two.parseCommand(hex(SYNC + FRAME.substring(0, 12)));
        assertFalse(two.getResult());
        two.parseCommand(hex(FRAME.substring(12)));
        assertEquals(FRAME, BleDevice.byteArrayToString(two.getResultData()));
    }

    @Test
    public void parseCommandRefusesBadSyncHeadAndTail() {
        String[] bad = {
            "54" + SYNC.substring(2) + FRAME,
            SYNC + "05" + FRAME.substring(2),
            SYNC + FRAME.substring(0, FRAME.length() - 2) + "07",
        };
        for (String packet : bad) {
            BLECommand cmd = new BLECommand(null);
            cmd.parseCommand(hex(packet));
            // waitReply answers true for a rejected frame, but no result data is left.
            assertTrue(cmd.waitReply());
            assertNull(packet, cmd.getResultData());
        }
        BLECommand two = new BLECommand(null);
        two.parseCommand(hex(SYNC + FRAME.substring(0, 12)));
        // A frame split over two packets is still rejected when its tail is 07.
        two.parseCommand(hex(FRAME.substring(12, FRAME.length() - 2) + "07"));
        assertNull(two.getResultData());
    }

    @Test
    public void waitReplyTimesOutAfter15SecondsWithoutReply() {
        BLECommand cmd = new BLECommand(null);
        cmd.mTickCount = 14800;
        // With the tick count started at 14800, waitReply returns false and no result is left.
        assertFalse(cmd.waitReply());
        assertNull(cmd.getResultData());
    }

    @Test
    public void createAPDUCommandAppendsTheXModemCrc() {
        // CRC-16/XMODEM of "123456789" is 0x31C3, low byte first
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        // The output carries no length field; the caller puts the length into the data, as
        // BleDeviceTest does.
        assertEquals(SYNC + "04" + "313233343536373839" + "C331" + "06",
                BleDevice.byteArrayToString(new BLECommand(null).createAPDUCommand(data)));
    }
}
