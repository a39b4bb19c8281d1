/*
 * Reads a card through NfcBTool from an NfcB tag that NfcCard.tag builds from properties. The test
 * checks the card number, the info block, the text and photo files, and the answers for an empty
 * file, an absent file and a removed card.
 */
package com.pelvobex.SYDReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.NfcB;

import com.jalvinor.example.standin.NfcCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class NfcBToolTest {

    @Test
    public void readsTheCardInfoAndItsFiles() throws Exception {
        Properties card = new Properties();
        card.setProperty("dn", "0102030405060708");
        card.setProperty("name", "张三");
        card.setProperty("photo", "574c66");
        NfcB nfcB = NfcCard.tag(card);
        nfcB.connect();
        NfcBTool tool = new NfcBTool(nfcB);

        byte[] info = new byte[64];
        int[] length = new int[1];
        // 1 means the read succeeded, and the dn property becomes the static cardNo.
        assertEquals(1, tool.readCardInfo(info, length));
        assertEquals("0102030405060708", NfcBTool.cardNo);
        // 00 24, the 32-byte info file with 90 00, its length twice (it ends in 90 00), the 19-byte tail
        assertEquals(2 + 34 + 2 + 19, length[0]);
        // Index 34 = 2 + 32 holds the 90 that follows the info file, 36 and 37 both hold 34, and
        // 56 is the last of the 57 bytes.
        assertEquals(0x24, info[1]);
        assertEquals(0x08, info[9]);
        assertEquals((byte) 0x90, info[34]);
        assertEquals(34, info[36]);
        assertEquals(34, info[37]);
        assertEquals(0x7C, info[56]);

        byte[] text = new byte[256];
        // The return value is the number of bytes filled: 256 for the text and 1024 for the photo.
        assertEquals(256, tool.readBlocks(text, (byte) 0, (byte) 16, (byte) 4, (byte) 0x11));
        assertTrue(new String(text, StandardCharsets.UTF_16LE).startsWith("张三 "));
        byte[] photo = new byte[1024];
        assertEquals(1024, tool.readBlocks(photo, (byte) 3, (byte) 48, (byte) 16, (byte) 0x12));
        // The photo property 574c66 comes back as the file's first bytes, so index 2 holds 66.
        assertEquals(0x66, photo[2]);
        // an empty fingerprint file, a file the card has not, a card taken away
        assertEquals(0, tool.readBlocks(new byte[1024], (byte) 3, (byte) 48, (byte) 16, (byte) 0x21));
        assertEquals(0, tool.readBlocks(text, (byte) 0, (byte) 16, (byte) 4, (byte) 0x13));
        // A tag built from null properties makes readCardInfo answer -1.
        assertEquals(-1, new NfcBTool(NfcCard.tag(null)).readCardInfo(info, length));
    }
}
