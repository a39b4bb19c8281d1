/*
 * Checks how TlvMap lays out its items and finds them again.
 */
package com.pelvobex.SYDReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TlvMapTest {

    @Test
    public void eachItemIsLengthTagAndValueWithLengthAndTagLowByteFirst() {
        TlvMap tlv = new TlvMap();
        tlv.put("0146", new byte[]{(byte) 0xAA, 0x01, 0x7E});
        // The length 7 counts the two length bytes, the two tag bytes and the three value bytes.
        assertEquals("07004601aa017e", tlv.toString());
        assertEquals(3, tlv.get("0146").length);
        tlv.put("01A0", new byte[]{0x01});
        assertTrue(tlv.contains("01A0"));
        assertEquals(1, tlv.get("01A0").length);
    }
}
