package com.pelvobex.SYDReader;

import com.pelvobex.protocol.FrameCodec;

/**
 * PacketCodec, 把手机NFC寻卡得到的数据编成发往解码服务器的报文（FrameCodec报文，终端类型为手机）
 */
public final class PacketCodec {

    /**
     * 编码
     *
     * @param len    寻卡数据长度
     * @param data   寻卡数据
     * @param packet 存放报文的数组
     * @param aid    应用id，十六进制串
     * @return 写入packet的字节数
     */
    public static int pack(int len, byte[] data, byte[] packet, String aid) {
        return FrameCodec.encodeFrame(data, len, SYDReaderHelper.factoryKey, packet, aid, true);
    }
}
