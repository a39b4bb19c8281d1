/*
 * Feeds ProInterface's reply unpackers raw frames and checks that only a full-length reply with a
 * matching checksum is accepted. The read reply comes from UsbCardReader.readReply.
 */
package com.pelvobex.mid.protocol;

import static org.junit.Assert.assertEquals;

import com.jalvinor.example.standin.UsbCardReader;

import org.junit.Test;

import java.util.Arrays;
import java.util.Properties;

public class ProInterfaceTest {

    @Test
    public void unpackRefusesShortRepliesAndBadChecksums() {
        // The length 0x0008 counts the bytes after it, so the frame is 7 + 8 = 15 bytes; the last
        // byte is the XOR from the length on: 0x08 ^ 0x9F = 0x97.
        byte[] search = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x08, 0x00, 0x00, (byte) 0x9F,
                0x00, 0x00, 0x00, 0x00, (byte) 0x97};
        assertEquals(0, ProInterface.unpackSerchCard(search, 15));
        // Passing 14 makes the reply one byte short, so it is refused although the array holds 15.
        assertEquals(-1, ProInterface.unpackSerchCard(search, 14));
        search[9] = (byte) 0x80;
        assertEquals(-1, ProInterface.unpackSerchCard(search, 15));

        Properties card = new Properties();
        card.setProperty("name", "李四");
        card.setProperty("sex", "1");
        card.setProperty("nation", "01");
        byte[] read = UsbCardReader.readReply(card);
        IDCardInfo info = new IDCardInfo();
        byte[] zp = new byte[2048];
        int[] zpSize = new int[1];
        // The read reply needs 1295 bytes; one fewer fails. On success the sex and nation codes
        // come back as numbers and zpSize is 1024.
        assertEquals(-1, ProInterface.unpackReadCard(read, 1294, info, zp, zpSize));
        assertEquals(0, ProInterface.unpackReadCard(read, 1295, info, zp, zpSize));
        assertEquals("李四", new String(info.name).trim());
        assertEquals(1, info.sex);
        assertEquals(1, info.nation);
        assertEquals(1024, zpSize[0]);
        // Flipping one bit in the body breaks the checksum.
        read[100] ^= 0x01;
        assertEquals(-1, ProInterface.unpackReadCard(read, 1295, info, zp, zpSize));

        byte[] device = Arrays.copyOf(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x14,
                0x00, 0x00, (byte) 0x90}, 27);
        // All bytes after the preamble except 0x14 and 0x90 are zero, so the checksum is their
        // XOR.
        device[26] = 0x14 ^ (byte) 0x90;
        assertEquals(-1, ProInterface.unpackSerchDevice(device, 26));
        assertEquals(0, ProInterface.unpackSerchDevice(device, 27));
        device[20] = 0x01;
        assertEquals(-1, ProInterface.unpackSerchDevice(device, 27));
    }
}
