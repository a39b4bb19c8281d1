/*
 * Builds card dumps from fixed-width text for three kinds of card and checks that both
 * IdentityCardInfo parsers decode the same fields, one from a 10-byte header and one from a
 * 14-byte header. Each text is exactly 128 characters, which UTF-16LE turns into the 256 bytes
 * that card() copies.
 */
package com.pelvobex.SYDReader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class IdentityCardInfoTest {
    /**
     * The widths 15+1+2+8+35+18+15+8+8+18 sum to 128: name, gender 1, nation 01, birth, address,
     * number, authority, validity start and end, then padding.
     */
    private static final String ID_CARD = f("王小明", 15) + "1" + "01" + "20000229" + f("上海市黄浦区中山东一路1号", 35)
            + "310101200002290011" + f("上海市公安局黄浦分局", 15) + "20200101" + "20400101" + f("", 18);
    /**
     * Also 128 characters: English name, gender, number, nationality code, Chinese name, the
     * validity dates, birth, version 01, issuer 1500 and a trailing I.
     */
    private static final String FOREIGN = f("SMITH JOHN", 60) + "1" + f("USA310099010101", 15) + "USA" + f("史密斯", 15)
            + "20230101" + "20330101" + "19990101" + "01" + "1500" + f("I", 4);
    /**
     * Gender 2, a blank nation, an empty address, the permit number in the number field and again
     * in its own place, visa count 03 and a trailing J.
     */
    private static final String HK_MACAO = f("陈大文", 15) + "2" + "  " + "19801010" + f("", 35) + f("H60123456", 18)
            + f("公安部出入境管理局", 15) + "20190101" + "20290101" + "H60123456" + "03" + f("", 3) + f("J", 4);

    /** value space-padded to width characters */
    private static String f(String value, int width) {
        return String.format("%-" + width + "s", value);
    }

    /** header bytes, the 256-byte text, a 1024-byte photo starting 0x57 0x4C, zeros up to size */
    private static byte[] card(int header, String text, int size) {
        // Every byte past the text and the photo's first two stays zero; with header 10 and size
        // 1291, one byte follows the 1024-byte photo region.
        byte[] data = new byte[size];
        // UTF-16LE writes two bytes per character and no byte order mark, so copying 256 bytes
        // takes in all 128 characters.
        System.arraycopy(text.getBytes(StandardCharsets.UTF_16LE), 0, data, header, 256);
        data[header + 256] = 0x57;
        data[header + 257] = 0x4C;
        return data;
    }

    @Test
    public void bothParsersReadTheThreeCardKinds() {
        for (int layout = 0; layout < 2; layout++) {
            IdentityCardInfo[] cards = new IdentityCardInfo[3];
            String[] texts = {ID_CARD, FOREIGN, HK_MACAO};
            for (int kind = 0; kind < 3; kind++) {
                cards[kind] = layout == 0 ? IdentityCardInfo.parseVersionedCardInfo(card(10, texts[kind], 1291))
                        : IdentityCardInfo.parseFixedCardInfo(card(14, texts[kind], 1295));
                // The three texts give cardType 0, 1 and 2 in order, and the bytes after the text
                // come back as fingerprintData.
                assertEquals(kind, cards[kind].cardType);
                assertEquals(0x57, cards[kind].fingerprintData[0]);
                assertEquals(0x4C, cards[kind].fingerprintData[1]);
            }
            IdentityCardInfo id = cards[0];
            assertEquals("王小明", id.name);
            // Gender code 1 reads 男 and nation 01 reads 汉族; on the third card, 2 reads 女 and the
            // blank nation reads 其他.
            assertEquals("男", id.gender);
            assertEquals("汉族", id.nation);
            assertEquals("20000229", id.birth);
            assertEquals("上海市黄浦区中山东一路1号", id.address);
            assertEquals("310101200002290011", id.idNumber);
            assertEquals("上海市公安局黄浦分局", id.issuingAuthority);
            // The start and end dates are joined by a hyphen.
            assertEquals("20200101-20400101", id.validPeriod);

            IdentityCardInfo foreign = cards[1];
            assertEquals("SMITH JOHN", foreign.englishName);
            assertEquals("史密斯", foreign.name);
            assertEquals("USA310099010101", foreign.idNumber);
            assertEquals("USA", foreign.nationalityCode);
            assertEquals("19990101", foreign.birth);
            assertEquals("20230101-20330101", foreign.validPeriod);
            assertEquals("01", foreign.cardVersion);
            assertEquals("1500", foreign.issuerCode);

            IdentityCardInfo hk = cards[2];
            assertEquals("陈大文", hk.name);
            assertEquals("女", hk.gender);
            assertEquals("其他", hk.nation);
            assertEquals("H60123456", hk.idNumber);
            assertEquals("H60123456", hk.travelPermitNumber);
            assertEquals("03", hk.visaCount);
        }
    }
}
