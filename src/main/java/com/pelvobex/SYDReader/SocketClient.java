/*
 * Keeps one TCP connection to a server and passes incoming frames to callers through a 4096-byte
 * ring buffer. connect2 opens the socket, empties the ring and starts a SocketReceiveThread, which
 * fills the ring and calls the listener after each frame; receiveFrame drains one frame, and send
 * writes raw bytes out. The closed flag is shared with that thread: reportError sets it, and the
 * thread stops looping when it sees it set. Until connect2 succeeds, send only logs an error and
 * receiveFrame times out with 0.
 */
package com.pelvobex.SYDReader;

import android.os.Handler;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class SocketClient {

    public Socket              socket       = null;                 // 链接的socket
    boolean                    closed       = false;                // 链接断开
    UsbDataListener            listener;                            // 回调监听
    /**
     * writePos is advanced by SocketReceiveThread and readPos by receiveFrame, and both change
     * bufferCount; positions wrap at 4096, the length of buffer.
     */
    int                        writePos;                            // 写索引
    private int                readPos;                             // 读索引
    int                        bufferCount;                         // 缓存中的字节数
    byte                       buffer[]     = new byte[4096];       // 中转缓存
    /**
     * header keeps a frame start that arrived at the end of a read until the next read supplies
     * the rest of its length bytes.
     */
    byte                       header[]     = new byte[5];          // 记录一个包的头
    int                        headerLength = 0;                    // 记录字头长度
    InputStream                inputStream;                         // 输入流
    private OutputStream       outputStream;                        // 输出流
    private DataOutputStream   dataOutput;                          // 发送数据流
    private ReentrantReadWriteLock lock         = new ReentrantReadWriteLock();          // 锁
    private Handler            handler      = null;                 // 接收消息句柄
    boolean                    inFrame      = false;                // 帧开始
    private int                spare        = 0;


    /**
     * 设置监听接口
     *
     * @param listener 数据回调接口
     */
    public SocketClient(UsbDataListener listener) {
        this.listener = listener;
    }

    /**
     * Only logs and sets closed; the socket stays open.
     */
    void reportError(String strMsg) {
        System.out.println("socket错误:" + strMsg);
        closed = true;
    }

    /**
     * 获取一包数据，如果收到包头返回的数据是整包，否则就不是
     *
     * @param rec 返回的数据
     */
    public final int receiveFrame(byte[] rec) {
        // Returns the frame length, or 0 after 6 seconds or when rec fills. Bytes before a 0x7E
        // are skipped, the length is read low byte first from the next two bytes, and the frame
        // ends when count reaches length + 2, e.g. 7E 05 00 plus four bytes returns 7.
        boolean isFirst = true; // 是否第一位
        int count = 0; // 已接收长度
        int length = 0; // 包头中的数据长度
        //读取数据
        long outTimer = SystemClock.uptimeMillis() + 6000;
        byte byteData[] = new byte[1];

        // The deadline is checked only between bytes, and an empty ring costs a 500 ms sleep, so a
        // frame can be noticed up to that late.
        while (outTimer >= SystemClock.uptimeMillis()) {
            boolean flag = false;
            if (this.bufferCount != 0) {
                byteData[0] = this.buffer[this.readPos++];
                this.readPos %= 4096;
                this.bufferCount--;
                flag = true;
            }
            if (flag) {
                if (!isFirst) {
                    if (count >= rec.length) {
                        Logger.error("NewSocketClient", "接收数据超出缓冲区长度");
                        return 0;
                    }
                    rec[count++] = byteData[0];
                    if (count == 2) {
                        length += (byteData[0] & 0xff);
                    } else if (count == 3) {
                        length += (byteData[0] & 0xff) << 8;
                    } else if (length > 0 && length + 2 == count) {
                        return count;
                    }
                } else if (byteData[0] == 0x7E) {
                    Logger.debug("NewSocketClient", "接收到包头");
                    rec[count++] = byteData[0];
                    isFirst = false;
                }
            } else {
                SystemClock.sleep(500);
            }
        }
        Logger.info("", "socket数据超时...");
        return 0;
    }

    /**
     * Closing the socket makes the receive thread's blocked read throw, which ends that thread;
     * socket becomes null even if it was not connected.
     */
    public final void disconnect() throws IOException {
        if (this.socket != null && this.socket.isConnected()) {
            Logger.info("NewSocketClient", "close");
            this.socket.close();
            this.closed = true;
        }
        this.socket = null;
    }

    /**
     * 设置Handler
     *
     * @param h 句柄
     */
    public final void setHandler(Handler h) {
        this.handler = h;
    }

    public final void send(final byte b[], final int off, final int len) {
        // Writing is refused only when both socket and stream are null; each write is flushed at
        // once, and a failure marks the link closed through reportError.
        if (this.socket == null && this.dataOutput == null) {
            if (this.socket == null) {
                Logger.error("socket_send", "发送的链接出现问题！m_socket=null");
                reportError("发送的链接出现问题！m_socket=null");
            } else {
                Logger.error("socket_send", "发送的链接出现问题！m_socket.getOutputStream()=null");
                reportError("发送的链接出现问题！m_socket.getOutputStream()=null");
            }
            return;
        }
        try {
            this.dataOutput.write(b, off, len);
            this.dataOutput.flush();
        } catch (Exception e) {
            reportError("与服务器通信失败,请检查网络状态.");
            e.printStackTrace();
        }
    }

    /**
     * Returns true at once for a live link; otherwise opens a new socket with a 5-second connect
     * timeout, and returns false with closed set if connecting or setup fails.
     */
    public final boolean connect2(String server, int port) {
        String msg = "";
        try {
            Logger.info("socket_reconn", server + "," + port);
            // isConnected stays true once a socket has connected, so a closed or failed link is
            // told by isClosed and the closed flag.
            if (this.socket != null && this.socket.isConnected() && !this.socket.isClosed() && !this.closed) {
                return true;
            }
            InetSocketAddress sockaddr = new InetSocketAddress(server, port);
            this.socket = new Socket();
            this.socket.connect(sockaddr, 5000); //设置连接超时时间5秒。
        } catch (Exception e) {
            this.socket = null;
            msg = "连接服务器失败,请检查您的网络和服务器设置!";
            reportError(msg);
            return false;
        }
        try {
            this.socket.setTcpNoDelay(true);
            // Linger 0 makes close reset the connection at once and discard unsent data.
            this.socket.setSoLinger(true, 0);
            this.socket.setKeepAlive(true);
            this.socket.setTrafficClass(0x0000014);
            // Streams of an earlier socket are closed before the new ones are taken.
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
            if (this.dataOutput != null) {
                this.dataOutput.close();
                this.dataOutput = null;
            }
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
            this.dataOutput = new DataOutputStream(this.outputStream);
            // The ring is emptied under the write lock before the new thread starts, so that
            // thread begins writing at position 0.
            this.lock.writeLock().lock();
            this.writePos = 0;
            this.readPos = 0;
            this.bufferCount = 0;
            this.lock.writeLock().unlock();
            // Each successful connect starts a new receive thread, and its run clears closed.
            SocketReceiveThread l_receiveThread = new SocketReceiveThread(this);
            l_receiveThread.start();

        } catch (Exception e) {
            msg = "Socket启动接收线程失败";
            try {
                Logger.info("NewSocketClient", "close EX");
                this.socket.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            this.socket = null;
            reportError(msg);
            return false;
        }
        return true;
    }
}
