/*
 * Checks DeviceInfo's two static parsers against hand-built inputs: getDeviceInfo gets a 118-byte
 * record with GB2312 text at fixed offsets, and develop_to_16byte gets hex strings of several
 * lengths.
 */
package com.pelvobex.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /**
     * Bytes after the copied text keep the zeros of the new array, so each field ends in zero
     * bytes; text running past the buffer's end makes arraycopy throw.
     */
    private static void put(byte[] buffer, int at, String text) {
        byte[] bytes = text.getBytes(Charset.forName("GB2312"));
        System.arraycopy(bytes, 0, buffer, at, bytes.length);
    }

    @Test
    public void getDeviceInfoSplitsThe118Bytes() {
        // Layout used: id at 0 (16 bytes), factory number at 16, use flag at 17, device type from
        // 18, software version from 38, hardware version from 78.
        byte[] buffer = new byte[118];
        put(buffer, 0, "SYD123");
        buffer[16] = 7;
        buffer[17] = 2;
        put(buffer, 18, "读卡器A");
        put(buffer, 38, "V1.2.3");
        put(buffer, 78, "HW-4");
        DeviceInfo info = DeviceInfo.getDeviceInfo(buffer);
        // the id's bytes move to the end of the 16
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'S', 'Y', 'D', '1', '2', '3'}, info.getDeviceId());
        assertEquals(7, info.getFactoryNo());
        assertEquals(2, info.getUseFlg());
        assertEquals("读卡器A", info.getDeviceType());
        assertEquals("V1.2.3", info.getSoftVersion());
        assertEquals("HW-4", info.getHardwareVersion());
        // A record shorter than 118 bytes gives null.
        assertNull(DeviceInfo.getDeviceInfo(new byte[100]));
    }

    @Test
    public void develop_to_16bytePadsOrCutsTo16HexDigits() {
        // Four digits fill two bytes and leave six zero; eighteen digits are cut to sixteen.
        assertArrayEquals(new byte[]{0x12, (byte) 0xAB, 0, 0, 0, 0, 0, 0}, DeviceInfo.develop_to_16byte("12AB"));
        assertArrayEquals(new byte[]{0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF},
                DeviceInfo.develop_to_16byte("0123456789ABCDEF99"));
        assertNull(DeviceInfo.develop_to_16byte(""));
    }
}
