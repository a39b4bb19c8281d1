/*
 * Talks to an NFC-B card through an Android NfcB handle, sending fixed command byte arrays and
 * packing the replies into caller-supplied buffers. readBlocks drives exchange to select a file
 * and read it in 60-byte steps, while readCardInfo and readTail call transceive directly and
 * append fixed trailing bytes. Whether a reply ends with 0x90 0x00 decides how many of its
 * trailing bytes are kept. Results come back as a byte count, or as 1/-1 with the length in a
 * one-element int array; readCardInfo also stores the card number in the static cardNo, shared by
 * all instances.
 */
package com.pelvobex.SYDReader;

import android.nfc.tech.NfcB;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class NfcBTool {

    private NfcB nfcB;
    private String logTag = "NfcBTool";

    /**
     * Set by readCardInfo to the first 16 hex digits of the DN reply, or to an empty string when
     * that reply is shorter than 8 bytes; the last read from any instance wins.
     */
    public static String cardNo;

    public NfcBTool(NfcB nfcB) {
        this.nfcB = nfcB;
    }

    /**
     * Two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF".
     */
    private static String toHex(final byte[] buf) {
        StringBuffer l_sb = new StringBuffer();
        int l_l = buf.length;
        String str[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        for (int i = 0; i < l_l; i++) {
            int k = buf[i] & 0xFF;
            l_sb.append(str[(k >> 4) & 0xF]);
            l_sb.append(str[k & 0xF]);
        }
        return l_sb.toString();
    }

    /**
     * A ByteArrayInputStream reports all of its bytes as available, so this returns data.length.
     */
    private static int availableLength(byte[] data) {
        int length;
        InputStream dis = new ByteArrayInputStream(data);
        try {
            length = dis.available();
        } catch (IOException e) {
            length = 0;
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return length;
    }

    /**
     * Returns the number of bytes written into buffer, or 0 when an exchange fails, the select
     * reply does not begin 0x90 0x00, the zero scan gives up or a reply has nothing left after
     * trimming; buffer must fit all the reads.
     */
    public final int readBlocks(byte[] buffer, byte flag, byte realLen, byte blockNum, byte blockLen) {
        byte[] selectFile = {(byte) 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, (byte) 0x11}; //选择文件
        byte[] readBinary = {(byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x3C};  //读取二进制文件

        int pos = 0;
        byte[] responseData = new byte[24];
        byte[] dataBytes = new byte[1024];
        int[] respLen = new int[1];

        // blockLen replaces the last byte of the select command, so it chooses which file is
        // selected.
        selectFile[6] = blockLen;

        int result = exchange(selectFile, responseData, respLen);
        if (result == -1) {
            return 0;
        }
        if (responseData[0] != (byte) 0x90 || responseData[1] != (byte) 0x00) {
            return 0;
        }


        //读文件内容
        int index = 0;
        byte firstByte = 0;
        // Each pass reads the next 60 bytes, matching readBinary[4] = 0x3C; the offset goes high
        // byte first, e.g. the sixth read at 300 sends 0x01 0x2C.
        for (byte i = 0; i < blockNum; i++) {

            readBinary[2] = (byte) (index >> 8 & 0xFF);
            readBinary[3] = (byte) (index & 255);
            result = exchange(readBinary, dataBytes, respLen);
            if (result == -1) {
                return 0;
            }

            // Runs once, on the first reply: for blockLen 0x21 the reply is scanned from its start
            // and the read is abandoned after 33 zero bytes, while a nonzero byte jumps b to the
            // reply length.
            if (firstByte == 0) {
                if (blockLen == 0x21) {
                    firstByte = 1;
                    for (byte b = 0; b < 34; b++) {
                        if (dataBytes[pos + b] == 0) {
                            firstByte++;
                            if (firstByte == 34) {
                                return 0;
                            }
                        } else {
                            b = (byte) respLen[0];
                        }
                    }
                } else {
                    firstByte = 1;
                }
            }

            index = (index + 60);
            // Keeps the offset within 16 bits, wrapping past 32767.
            index = (short) index;
            // For a reply ending 0x90 0x00, exchange reported one extra byte, so 60 data bytes
            // plus status give 62 + 1 - 3 = 60 bytes copied.
            respLen[0] -= 3;
            if (respLen[0] <= 0) {
                return 0;
            }

            System.arraycopy(dataBytes, 0, buffer, pos, respLen[0]);
            pos += respLen[0];

        }

        // After the whole blocks, one more read at the next offset fetches realLen bytes.
        readBinary[2] = (byte) (index >> 8 & 0xFF);
        readBinary[3] = (byte) (index & 255);
        readBinary[4] = realLen;
        result = exchange(readBinary, dataBytes, respLen);
        if (result == -1) {
            return 0;
        }
        respLen[0] -= 3;
        if (respLen[0] <= 0) {
            return 0;
        }
        System.arraycopy(dataBytes, 0, buffer, pos, respLen[0]);
        pos += respLen[0];
        // Flag 0x03 adds a fixed 16-byte read at offset 0x03F0.
        if (flag == 0x03) {
            readBinary[2] = 0x03;
            readBinary[3] = (byte) 0xF0;
            readBinary[4] = (byte) 0x10;
            if (exchange(readBinary, dataBytes, respLen) == -1) {
                return 0;
            }
            respLen[0] -= 3;
            if (respLen[0] <= 0) {
                return 0;
            }
            System.arraycopy(dataBytes, 0, buffer, pos, respLen[0]);
            pos += respLen[0];

        }
        return pos;
    }

    /**
     * 发送数据接收数据
     */
    public final int exchange(byte[] sData, byte[] buffer, int[] reLen) {
        // Returns 1 on success and -1 when anything throws; the reply is copied to the start of
        // buffer, which must be large enough.
        int retCode = 1;
        try {
            byte[] rec = nfcB.transceive(sData);
            // The byte cast only holds for replies up to 127 bytes; a longer reply gives a
            // negative length, the copy throws and -1 is returned.
            byte dataLen = (byte) availableLength(rec);
            System.arraycopy(rec, 0, buffer, 0, dataLen);
            // 大QF要削脚，小QF不要削脚
            if (rec[rec.length - 1] != 0x0
                    || rec[rec.length - 2] != (byte) 0x90) { // 判断是否大QF
                reLen[0] = dataLen;
            } else {
                // 大QF尾加一个00
                reLen[0] = dataLen + 1;
            }
        } catch (Exception e) {
            retCode = -1;
            e.printStackTrace();
        }
        return retCode;
    }

    /**
     * 卡片信息数据
     */
    public final int readCardInfo(byte[] buffer, int[] retLength) {
        StringBuffer log = new StringBuffer();
        int pos = 0;
        byte[] rec;
        try {
            // Order is find card, select card, read DN, find and select again, select a file, then
            // read binary; only the last reply goes into buffer, and an IOException anywhere
            // returns -1 before buffer is touched.
            byte[] findCard = {0x05, 0x00, 0x00};
            rec = nfcB.transceive(findCard);
            log.append("寻卡指令:" + toHex(findCard) + "\n");
            log.append("收:" + toHex(rec) + "\n");

            byte[] selectCard = {0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01,
                    0x08};
            byte[] selectResp = nfcB.transceive(selectCard);
            log.append("选卡指令:" + toHex(selectCard) + "\n");
            log.append("收:" + toHex(selectResp) + "\n");

            log.append("读固定信息指令\n");
            // 读取DN
            byte[] ReadBinaryDn = {0x00, 0x36, 0x00, 0x00, 0x08};
            byte[] read = nfcB.transceive(ReadBinaryDn);
            log.append("读Dn指令\n");
            log.append("发:" + toHex(ReadBinaryDn) + "\n");
            log.append("收:" + toHex(read) + "\n");
            if (read.length >= 8) {
                cardNo = toHex(read).substring(0, 16);
            } else {
                cardNo = "";
            }

            byte[] findCardAgain = {0x05, 0x00, 0x00};
            byte[] findAgainResp = nfcB.transceive(findCardAgain);
            log.append("寻卡指令:" + toHex(findCardAgain) + "\n");
            log.append("收:" + toHex(findAgainResp) + "\n");

            byte[] selectCardAgain = {0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x08};
            byte[] selectAgainResp = nfcB.transceive(selectCardAgain);
            log.append("选卡指令:" + toHex(selectCardAgain) + "\n");
            log.append("收:" + toHex(selectAgainResp) + "\n");

            log.append("读固定信息指令\n");
            byte[] selectFile = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x02};
            byte[] selectFileResp = nfcB.transceive(selectFile);
            log.append("发:" + toHex(selectFile) + "\n");
            log.append("收:" + toHex(selectFileResp) + "\n");
            log.append("读固定信息指令\n");
            byte[] ReadBinary = {(byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x20};
            rec = nfcB.transceive(ReadBinary);
            log.append("发:" + toHex(ReadBinary) + "\n");
            log.append("收:" + toHex(rec) + "\n");
            // The whole command log is written at error level once every exchange has succeeded.
            Logger.error(logTag, log.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        try {
            int dataLen;

            // Output is 0x00, 0x24, the last reply, its length once (twice when it ends 0x90
            // 0x00), then the 19 bytes of ba; e.g. a 34-byte reply ending 0x90 0x00 gives 2 + 34 +
            // 2 + 19 = 57.
            buffer[pos++] = 0x00;

            // 大QF要削脚，小QF不要削脚
            dataLen = (byte) availableLength(rec);
            buffer[pos++] = 0x24;
            System.arraycopy(rec, 0, buffer, pos, dataLen);
            pos += dataLen;
            if (rec[rec.length - 1] != 0x0
                    || rec[rec.length - 2] != (byte) 0x90) { // 判断是否大QF
                buffer[pos++] = (byte) dataLen;
            } else {
                buffer[pos++] = (byte) dataLen;
                buffer[pos++] = (byte) dataLen;
            }
            byte[] ba = {0x0E, 0x50, 0x00, 0x00, 0x00, 0x00, (byte) 0xD1,
                    0x03, (byte) 0x86, 0x05, 0x00, (byte) 0x80, (byte) 0x80, 0x42,
                    (byte) 0x92, 0x03, 0x08, 0x30, 0x7c};

            System.arraycopy(ba, 0, buffer, pos, ba.length);
            pos += ba.length;

            retLength[0] = pos;
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Copies one fixed command's reply to the start of buffer, then appends 0x1A 0x1A; returns 1
     * with the total in retLength, or -1 on IOException.
     */
    public final int readTail(byte[] buffer, int[] retLength) {
        byte[] readTail = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        int pos = 0;
        try {
            byte[] rec = this.nfcB.transceive(readTail);
            int dataLen;
            // 大QF要削脚，小QF不要削脚
            if (rec[rec.length - 1] != 0x0
                    || rec[rec.length - 2] != 0x0
                    || rec[rec.length - 3] != (byte) 0x90) {
                dataLen = rec.length;
                System.arraycopy(rec, 0, buffer, 0, dataLen);
            } else {
                // 截断rec后面多余的0X00
                dataLen = rec.length - 1;
                System.arraycopy(rec, 0, buffer, 0, rec.length - 1);
            }
            pos += dataLen;
            buffer[pos++] = 0x1A;
            buffer[pos++] = 0x1A;
            retLength[0] = pos;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 1;
    }
}
