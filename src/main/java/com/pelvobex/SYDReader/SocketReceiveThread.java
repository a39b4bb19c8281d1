/*
 * Runs for one connection, reading chunks of up to 1600 bytes and copying each frame into
 * SocketClient's ring buffer. A frame starts at a 0x7E seen outside a frame and carries a length
 * in its next two bytes, low byte first. It ends at a 0x7F once count + 2 bytes are stored, and
 * the listener is told after each frame. Bytes outside a frame are dropped, and a 0x7E inside one
 * is kept as data; a frame start split across reads waits in the client's header.
 */
package com.pelvobex.SYDReader;

import android.os.SystemClock;

import java.io.IOException;

final class SocketReceiveThread extends Thread {

    final SocketClient client;

    SocketReceiveThread(SocketClient client) {
        this.client = client;
    }

    /**
     * 启动线程
     */
    @Override
    public final void run() {
        this.client.closed = false;
        byte l_buffer[] = new byte[1600]; // 缓存
        int l_index = 0; // 当前帧已写入的字节数
        int count = 0; // 长度
        while (!this.client.closed) {
            try {
                int readLen = this.client.inputStream.read(l_buffer, 0, l_buffer.length);
                if (readLen > 0) {
                    // Completes a frame start cut off by the last read: while too few bytes exist
                    // the read is only added to header; otherwise the length is built and the
                    // saved bytes go to the ring first, so l_index continues from them.
                    if (this.client.headerLength > 0) {
                        if (this.client.headerLength + readLen < 3) {
                            System.arraycopy(l_buffer, 0, this.client.header, this.client.headerLength, readLen);
                            this.client.headerLength += readLen;
                            continue;
                        }
                        // Two saved bytes are 0x7E and the low length byte, so the high byte is
                        // the first new byte; with one saved, the length is the first two new
                        // bytes.
                        if (this.client.headerLength == 2) {
                            count = (l_buffer[0] << 8) + (this.client.header[1] & 0xFF);
                        } else {
                            count = ((l_buffer[2 - this.client.headerLength] & 0xFF) << 8) + (l_buffer[1 - this.client.headerLength] & 0xFF);
                        }

                        for (int i = 0; i < this.client.headerLength; i++) {
                            // When the ring holds 4096 bytes, the byte is dropped and only logged.
                            if (this.client.bufferCount >= 1024 * 4) {
                                Logger.error("NewSocketClient", "蓝牙接收缓冲溢出!");
                            } else {
                                // 取得缓冲区,并置数
                                this.client.buffer[this.client.writePos++] = this.client.header[i];
                                this.client.writePos %= 1024 * 4;
                                this.client.bufferCount++;
                            }
                        }
                        l_index = this.client.headerLength;
                        this.client.headerLength = 0;
                    }
                    for (int j = 0; j < readLen; j++) {
                        if (l_buffer[j] == 0x7E) {
                            if (!this.client.inFrame) {
                                // Fewer than three bytes from here to the end of this read leave
                                // the length incomplete, so they are saved in header for the next
                                // read.
                                if (readLen > 0 && readLen - j < 3) {
                                    this.client.headerLength = 0;
                                    System.arraycopy(l_buffer, j, this.client.header, this.client.headerLength, readLen - j);
                                    this.client.headerLength = (readLen - j);
                                    this.client.inFrame = true;
                                    continue;
                                }
                                count = ((l_buffer[j + 2] & 0xFF) << 8) + (l_buffer[j + 1] & 0xFF);
                                this.client.inFrame = true;
                                l_index = 0;
                            }
                        } else if ((l_buffer[j] == 0x7F) && (this.client.inFrame)
                                && (count + 2 == (l_index + 1))) {
                            // With count 5 the frame is 7E, two length bytes, three data bytes and
                            // 7F: l_index is 6 when 7F arrives, and 5 + 2 == 6 + 1 ends it; the 7F
                            // is stored here because inFrame is now false.
                            this.client.inFrame = false;
                            if (this.client.bufferCount >= 1024 * 4) {
                                Logger.error("NewSocketClient", "蓝牙接收缓冲溢出!");
                            } else {
                                this.client.buffer[this.client.writePos++] = l_buffer[j];
                                this.client.writePos %= 1024 * 4;
                                this.client.bufferCount++;
                            }
                            this.client.listener.OnRecServerData(); // 通知一次帧完成
                            l_index = 0;
                        }
                        if (this.client.inFrame) {
                            if (this.client.bufferCount >= 1024 * 4) {
                                Logger.error("NewSocketClient", "蓝牙接收缓冲溢出!");
                            } else {
                                this.client.buffer[this.client.writePos++] = l_buffer[j];// 取得缓冲区,并置数
                                this.client.writePos %= 1024 * 4;
                                this.client.bufferCount++;
                            }
                            l_index++;
                        }
                    }
                }
                SystemClock.sleep(1);
            } catch (Exception ex) {
                // reportError sets closed, so the first branch runs unless another thread cleared
                // the flag meanwhile; it clears closed before the thread ends.
                this.client.reportError("服务器端断开链接,请重试!");
                if (this.client.closed) {
                    this.client.closed = false;
                    Logger.info("NewSocketClient", "服务器接收线程退出!");
                    return;
                } else {
                    Logger.info("NewSocketClient", "服务器接收线程发生异常!");
                    //连接已经断开了。
                    try {
                        this.client.disconnect();
                    } catch (IOException ex2) {
                    }
                    return;
                }
            }
        }
    }
}
