/*
 * Checks that ApduCommand.transmit writes its frame to the static ApduTransport.link and returns
 * the number of bytes it wrote.
 */
package com.pelvobex.SYDReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ApduCommandTest {

    @Test
    public void transmitSendsTheCommandBetweenItsMarkers() {
        ByteArrayOutputStream link = new ByteArrayOutputStream();
        ApduTransport.link = link;
        ApduCommand command = new ApduCommand();
        command.setCls((byte) 0x80);
        command.setIns((byte) 0xB0);
        command.setData(new byte[]{0x7E, 0x01, 0x02}, 3);
        command.setDataLength(3);
        // 9 is 7E, cls, ins, the two length bytes 03 00, three data bytes and 7F; the data byte 7E
        // goes out unescaped, and with length 0 the data is left out, giving 6.
        assertEquals(9, command.transmit());
        command.setDataLength(0);
        assertEquals(6, command.transmit());
        assertArrayEquals(new byte[]{0x7E, (byte) 0x80, (byte) 0xB0, 0x03, 0x00, 0x7E, 0x01, 0x02, 0x7F,
                0x7E, (byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x7F}, link.toByteArray());
        // Clearing the static link also keeps it from leaking into later tests; transmit then
        // answers -1.
        ApduTransport.link = null;
        assertEquals(-1, command.transmit());
    }
}
