/*
 * Tests IdcardReaderProtocol.read, which assembles one reply frame from whatever chunks the
 * transport returns. A dynamic proxy stands in for IBaseHandleTransport and hands out the next
 * scripted chunk on each call, so the test can split a frame anywhere and end input early.
 */
package com.pelvobex.mid.serial.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelvobex.mid.serial.transport.IBaseHandleTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class IdcardReaderProtocolTest {

    /** A transport whose read(timeout) hands out these chunks, then null. */
    private static IBaseHandleTransport chunks(byte[]... chunks) {
        // One iterator serves every call on the proxy, whatever the method, so each chunk is
        // handed out once and null follows the last.
        Iterator<byte[]> next = Arrays.asList(chunks).iterator();
        return (IBaseHandleTransport) Proxy.newProxyInstance(IBaseHandleTransport.class.getClassLoader(),
                new Class<?>[]{IBaseHandleTransport.class}, (proxy, method, args) -> next.hasNext() ? next.next() : null);
    }

    /**
     * Takes ints so values such as 0xAA need no cast; each keeps only its low eight bits.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void readAssemblesOneFrameAcrossChunks() {
        IdcardReaderProtocol protocol = new IdcardReaderProtocol();
        // Noise before the preamble, the length split between chunks, bytes after the frame.
        protocol.setTransport(chunks(bytes(0x01, 0x02, 0xAA, 0xAA), bytes(0xAA, 0x96, 0x69, 0x00),
                bytes(0x08, 0x00, 0x00, 0x9F), bytes(0x00, 0x00, 0x00, 0x00, 0x97, 0x55, 0x66)));
        byte[] buf = new byte[64];
        // The leading 01 02 are skipped until the preamble, the length 00 08 spans two chunks, and
        // 7 + 8 = 15 bytes are copied while the trailing 55 66 are left out.
        assertEquals(15, protocol.read(buf, 100));
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x08, 0x00, 0x00, 0x9F, 0x00, 0x00, 0x00, 0x00, 0x97),
                Arrays.copyOf(buf, 15));

        // A frame cut short (no more chunks) or longer than the buffer gives 0.
        protocol.setTransport(chunks(bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x08, 0x00)));
        // The length promises 15 bytes but only 8 arrive before null.
        assertEquals(0, protocol.read(buf, 100));
        protocol.setTransport(chunks(bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x08, 0x00, 0x00, 0x9F)));
        // The 15-byte frame cannot fit in this 8-byte buffer.
        assertEquals(0, protocol.read(new byte[8], 100));
    }
}
