/*
 * Round-trips frames through FrameCodec together with CommcenterDc's escaping. encodeFrame wraps
 * the data with its header fields, a TLV and a MAC, then escapes the result between 0x7E and 0x7F;
 * decodeFrame parses a hand-built body escaped with TransferredMeaning.
 */
package com.pelvobex.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelvobex.SYDReader.Response;
import com.pelvobex.mid.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import pelvobex.jni.CommcenterDc;

@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {

    @Test
    public void encodedFrameIsEscapedBetweenItsDelimitersAndComesBack() {
        // The data holds both delimiters and 0x7D, so escaping has bytes to rewrite.
        byte[] data = {0x7E, 0x01, 0x7F, 0x7D};
        byte[] wire = new byte[64];
        int len = FrameCodec.encodeFrame(data, data.length, "0102030405060708", wire, "FFFF", false);
        wire = Arrays.copyOf(wire, len);
        assertEquals(0x7E, wire[0]);
        assertEquals(0x7F, wire[len - 1]);
        // The two bytes after 0x7E, little-endian, equal the frame's length less its two
        // delimiters.
        assertEquals(len - 2, wire[1] & 0xFF | (wire[2] & 0xFF) << 8);
        for (int i = 3; i < len - 1; i++) {
            // No delimiter may appear inside the frame, so its end can be found by scanning for
            // 0x7F.
            assertEquals(false, wire[i] == 0x7E || wire[i] == 0x7F);
        }
        // length, key, mode 02, terminal type 02 and version 01, aid, the TLV "0102" with the data, MAC
        assertEquals("1800 0102030405060708 02 0201 ffff 0800 0201 7e017f7d 75".replace(" ", ""),
                StringUtil.formatHexArray(CommcenterDc.ReverseTransferredMeaning(wire)));
    }

    @Test
    public void decodedFrameGivesAidErrorBusinessCodeAndTlv() {
        // TransferredMeaning returns the escaped array and writes how much of it is used into
        // len[0]; only that prefix is decoded.
        byte[] body = StringUtil.hexstr2byte("1a00 0000000000000000 02 01 ffff 00 01 0700 4601 7e7d7f 00".replace(" ", ""));
        int[] len = new int[1];
        byte[] wire = CommcenterDc.TransferredMeaning(body, len);
        Response response = FrameCodec.decodeFrame(Arrays.copyOf(wire, len[0]));
        assertEquals("00", response.getErrorCode());
        assertEquals("01", response.getBusinessCode());
        // TLV keys come back as hex strings with the tag's two bytes swapped: 4601 in the body is
        // looked up as "0146", and the value 7e7d7f survives the escape round trip.
        assertArrayEquals(new byte[]{0x7E, 0x7D, 0x7F}, response.getTlvData().get("0146"));
    }
}
