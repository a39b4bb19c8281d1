/*
 * Covers Usb.get, which reads the card on an attached USB reader into nine strings. The card
 * helper builds a card as Properties and is shared with DevicesManagerTest. The tests check how
 * codes become text, how the validity dates are joined, where the image files are written, and the
 * failures with no card or with the reader closed.
 */
package com.pelvobex.mid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvinor.example.standin.UsbCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {

    /**
     * Sex and nation are codes and photo is hex bytes; only the validity end date varies between
     * callers.
     */
    static Properties card(String end) {
        Properties card = new Properties();
        card.setProperty("name", "张三");
        card.setProperty("sex", "2");
        card.setProperty("nation", "03");
        card.setProperty("birth", "19900101");
        card.setProperty("address", "北京市东城区景山前街4号");
        card.setProperty("idNumber", "11010119900101123X");
        card.setProperty("authority", "北京市公安局东城分局");
        card.setProperty("start", "20150101");
        card.setProperty("end", end);
        card.setProperty("photo", "574c6600ff");
        return card;
    }

    @Test
    public void getReadsTheCardOnTheReader() throws Exception {
        UsbCardReader.attach(RuntimeEnvironment.getApplication(), 0x5678, 0x1434, card("20350101"));
        assertTrue(Usb.open());
        // Asking for the reader kind while it is open leaves it open.
        assertEquals(1, Usb.getUsbVersion());
        String[] fields = new String[9];
        // With a card present get returns 0 and fills all nine slots.
        assertEquals(0, Usb.get(fields, new byte[100]));
        Usb.close();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Sex code 2 becomes 女 and nation 03 becomes 回族; the two dates are joined with a dash; the
        // last slot is the path of idcard.bmp in the app's files directory.
        assertArrayEquals(new String[]{"张三", "女", "回族", "19900101", "北京市东城区景山前街4号", "11010119900101123X",
                "北京市公安局东城分局", "20150101-20350101", new File(files, "idcard.bmp").getPath()}, fields);
        // The card's five photo bytes land in idcard.wlt, padded with zeros to 1024 bytes.
        byte[] photo = Arrays.copyOf(new byte[]{0x57, 0x4c, 0x66, 0x00, (byte) 0xff}, 1024);
        assertArrayEquals(photo, Files.readAllBytes(new File(files, "idcard.wlt").toPath()));
    }

    @Test
    public void getFailsWithNoCardAndSplitsTheValidityAfterEightCharacters() {
        UsbCardReader reader = UsbCardReader.attach(RuntimeEnvironment.getApplication(), 0x5678, 0x1434, null);
        assertTrue(Usb.open());
        String[] fields = new String[9];
        // With no card get returns -1 and leaves fields untouched.
        assertEquals(-1, Usb.get(fields, new byte[100]));
        assertEquals(null, fields[0]);
        reader.setCard(card("长期"));
        assertEquals(0, Usb.get(fields, new byte[100]));
        // An end value that is not a date, such as 长期, is still joined after the eight-character
        // start date.
        assertEquals("20150101-长期", fields[7]);
        Usb.close();
        // Once closed, get fails again with -1.
        assertEquals(-1, Usb.get(fields, new byte[100]));
    }
}
