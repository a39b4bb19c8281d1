/*
 * Wraps a command in a 0x7E ... 0x7F frame and writes it to the static link, which
 * SYDnfcReaderHelper sets to its server stream when it starts a read.
 */
package com.pelvobex.SYDReader;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ApduTransport, 把ApduCommand的字节夹在开始标记(0x7E)与结束标记(0x7F)之间, 发到已打开的服务器链路
 */
public final class ApduTransport {

    /**
     * 已打开的服务器链路, 由读卡助手连上服务器时设置
     */
    public static OutputStream link;

    /**
     * 发送
     *
     * @return 发出的字节数, 链路未打开或发送失败返回-1
     */
    public static int send(byte[] command, int length) {
        if (link == null) {
            Logger.error("ApduTransport", "服务器链路未打开");
            return -1;
        }
        // Only the first length bytes of command are copied. For example, length 5 gives a 7-byte
        // frame of 7E, the five bytes, then 7F, and 7 is returned.
        byte[] frame = new byte[length + 2];
        frame[0] = '~';
        System.arraycopy(command, 0, frame, 1, length);
        frame[length + 1] = 0x7F;
        try {
            link.write(frame, 0, frame.length);
            // Flushing sends the frame at once. An IOException from either call returns -1 and
            // leaves link as it is.
            link.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return frame.length;
    }
}
