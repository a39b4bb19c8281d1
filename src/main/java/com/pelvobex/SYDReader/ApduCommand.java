/*
 * Holds the fields of one outgoing command and packs some of them into a byte frame for
 * ApduTransport.send. transmit uses only the class and instruction bytes, the data length and the
 * payload, so setData and setDataLength must be called first and must agree. The marker and
 * response-length fields are only stored for callers to read back.
 */
package com.pelvobex.SYDReader;

public final class ApduCommand {

    // ------------------------------------------
    private byte startMarker;
    private byte cls;
    private byte ins;
    private int dataLength;
    private int responseLength;
    private byte data[];
    private byte endMarker;

    /**
     * 发送数据
     */
    public final int transmit() {
        // 创建数据
        byte[] command = new byte[dataLength + 4];
        // Frame layout is cls, ins, a two-byte length with the low byte first, then the payload;
        // data must hold at least dataLength bytes or the copy throws.
        command[0] = cls;
        command[1] = ins;
        if (dataLength > 0) {
            // E.g. dataLength 300 (0x12C) gives 0x2C then 0x01; bits above 16 are lost here.
            command[2] = (byte) (dataLength & 0xFF);
            command[3] = (byte) (dataLength >> 8);
            System.arraycopy(data, 0, command, 4, dataLength);
        } else {
            command[2] = 0;
            command[3] = 0;
        }
        // 发送
        return ApduTransport.send(command, dataLength + 4);
    }

    /**
     * 获取StartMarker
     */
    public final byte getStartMarker() {
        return startMarker;
    }

    /**
     * 标记开始
     */
    public final void markStart() {
        // '~' is 0x7E, the same value SocketReceiveThread and receiveFrame take as a frame start.
        startMarker = '~';
    }

    /**
     * 获取cls
     */
    public final byte getCls() {
        return cls;
    }

    /**
     * 设置Cls
     */
    public final void setCls(byte cls) {
        this.cls = cls;
    }

    /**
     * 获取ins
     */
    public final byte getIns() {
        return ins;
    }

    /**
     * 设置ins
     */
    public final void setIns(byte ins) {
        this.ins = ins;
    }

    /**
     * 数据长度
     */
    public final int getDataLength() {
        return dataLength;
    }

    /**
     * 设置数据长
     */
    public final void setDataLength(int dataLen) {
        this.dataLength = dataLen;
    }

    /**
     * 获取数据
     */
    public final byte[] getData() {
        return data;
    }

    /**
     * 设置数据
     */
    public final void setData(byte[] bytes, int length) {
        // Copies the first length bytes and does not change dataLength.
        data = new byte[length];
        System.arraycopy(bytes, 0, data, 0, length);
    }

    /**
     * 获取返回长度
     */
    public final int getResponseLength() {
        return responseLength;
    }

    /**
     * 设置返回长度
     */
    public final void setResponseLength(int responseLength) {
        this.responseLength = responseLength;
    }

    /**
     * 获取结束标记
     */
    public final byte getEndMarker() {
        return endMarker;
    }

    /**
     * 标记结束
     */
    public final void markEnd() {
        // 0x7F is the byte SocketReceiveThread accepts as a frame end.
        endMarker = 0x7F;
    }
}
