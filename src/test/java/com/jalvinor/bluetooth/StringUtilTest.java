/*
 * Unit checks of StringUtil's decoders for glucose and oxygen packets, and of the blank stripping
 * used to match device names.
 */
package com.jalvinor.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Map;

public class StringUtilTest {

    @Test
    public void glucoseIsTheScaledValueOfBytesTenAndEleven() {
        byte[] packet = {0x02, 0x01, 0x00, (byte) 0xE8, 0x07, 0x0C, 0x11, 0x09, 0x1E, 0x00, 0x38, (byte) 0xC0, 0x11};
        assertEquals("5.6", StringUtil.glucoseBytes2Dec(packet));
        packet[10] = 0x4E;
        packet[11] = (byte) 0xB0;
        // Changing only bytes 10 and 11 moves the answer from 5.6 to 0.78.
        assertEquals("0.78", StringUtil.glucoseBytes2Dec(packet));
    }

    @Test
    public void oxygenNeedsTheHeaderAndSixBytes() {
        // After the header FE 0A 55 and a 00 come the pulse, 0x48 = 72, and the saturation, 0x62 =
        // 98; with one byte before the header, the same layout is found one place later.
        Map<String, Integer> oxygen = StringUtil.getOxygen(new byte[]{(byte) 0xFE, 0x0A, 0x55, 0x00, 0x48, 0x62, 0x00});
        assertEquals(Integer.valueOf(72), oxygen.get("pr"));
        assertEquals(Integer.valueOf(98), oxygen.get("spo"));
        oxygen = StringUtil.getOxygen(new byte[]{0x00, (byte) 0xFE, 0x0A, 0x55, 0x00, 0x4B, 0x61});
        assertEquals(Integer.valueOf(75), oxygen.get("pr"));
        assertEquals(Integer.valueOf(97), oxygen.get("spo"));
        // A wrong second header byte, or a packet cut to five bytes, gives null.
        assertNull(StringUtil.getOxygen(new byte[]{(byte) 0xFE, 0x0B, 0x55, 0x00, 0x48, 0x62, 0x00}));
        assertNull(StringUtil.getOxygen(new byte[]{(byte) 0xFE, 0x0A, 0x55, 0x00, 0x48}));
    }

    @Test
    public void deviceNamesAreMatchedWithoutBlanks() {
        assertEquals(BleConfig.PRESS_DEVICE_NAME, StringUtil.replaceBlank("Yuwell BloodPressure"));
        assertEquals(BleConfig.GLUCOSE_DEVICE_NAME, StringUtil.replaceBlank(" Yuwell\tGlucose\n"));
        // A null name becomes the empty string rather than failing.
        assertEquals("", StringUtil.replaceBlank(null));
    }
}
