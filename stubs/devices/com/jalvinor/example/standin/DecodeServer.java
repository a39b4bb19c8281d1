// Plain stand-in of the ID-card decode server (a server that commands other machines), on loopback.
package com.jalvinor.example.standin;

import com.jalvinor.example.Host;
import com.pelvobex.mid.protocol.IDCardInfo;
import com.pelvobex.mid.protocol.ProInterface;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import pelvobex.jni.CommcenterDc;

/**
 * A plain stand-in of the ID-card decode server (a server that commands other machines, not
 * rebuilt), on 127.0.0.1:23800. For each connection of the reader helper it waits for the helper's
 * request, then sends the reader commands that ProInterface packs (search card, select card, read
 * card) one at a time through the helper and reads the reader's replies; it answers with the read
 * reply as the decoded card (from its 0x69 on). A failed step ends with error code 4 (search),
 * 5 (select) or 6 (read).
 *
 * Frames as the helper's FrameCodec writes and reads them (escaped by CommcenterDc): from the helper
 * key(8) mode(1) terminal type(1) version(1) aid(2) TLV mac(1); to the helper key(8) mode(1)
 * version(1) aid(2) error code(1) business code(1: 01 reader command, 02 the card) TLV "0146" mac(1).
 *
 * A phone's NFC helper (terminal type 01) is served by serveNfc below.
 *
 * Calls file: {@code attach DecodeServer}. From Java: {@code DecodeServer.attach()}, {@code detach()}.
 */
public class DecodeServer {
    private static ServerSocket server;

    public static void attach(Host host, String args) throws IOException {
        attach();
    }

    /** Starts the server (once). */
    public static synchronized void attach() throws IOException {
        if (server != null) {
            return;
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 23800));
        ServerSocket listening = server;
        Thread thread = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    Thread session = new Thread(() -> serve(socket));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the server. */
    public static synchronized void detach() throws IOException {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] request = receive(in);
            if (request[11] == 0x01) {
                serveNfc(in, out, request);
                return;
            }
            int[] size = new int[1];
            byte[] command = new byte[10];
            ProInterface.packSerchCard(command, size);
            send(out, request, 0, 1, command);
            byte[] reply = reply(in);
            if (ProInterface.unpackSerchCard(reply, reply.length) != 0) {
                send(out, request, 4, 1, new byte[0]);
                return;
            }
            ProInterface.packSelectCard(command, size);
            send(out, request, 0, 1, command);
            reply = reply(in);
            if (ProInterface.unpackSelectCard(reply, reply.length) != 0) {
                send(out, request, 5, 1, new byte[0]);
                return;
            }
            ProInterface.packReadCard(command, size);
            send(out, request, 0, 1, command);
            reply = reply(in);
            if (ProInterface.unpackReadCard(reply, reply.length, new IDCardInfo(), new byte[1024], size) != 0) {
                send(out, request, 6, 1, new byte[0]);
                return;
            }
            byte[] card = new byte[reply.length - 4];
            System.arraycopy(reply, 4, card, 0, card.length);
            send(out, request, 0, 2, card);
            in.read(); // until the helper hangs up
        } catch (IOException e) {
            // the helper went away
        }
    }

    /**
     * A phone reading the card by NFC (terminal type 01, its request the search-card data): reads the
     * text (file 6011, 256 bytes) and photo (6012, 1024 bytes) through the phone with select and read
     * binary (60 bytes at a time) and answers them as the read reply carries them from its 0x69 on
     * (with its XOR at the end).
     */
    private static void serveNfc(DataInputStream in, OutputStream out, byte[] request) throws IOException {
        byte[] card = {0x69, 0x05, 0x08, 0x00, 0x00, (byte) 0x90, 0x01, 0x00, 0x04, 0x00};
        card = Arrays.copyOf(card, 10 + 256 + 1024 + 1);
        if (!readFile(in, out, request, 0x11, card, 10, 256) || !readFile(in, out, request, 0x12, card, 266, 1024)) {
            send(out, request, 6, 1, new byte[0]);
            return;
        }
        for (int i = 1; i < card.length - 1; i++) {
            card[card.length - 1] ^= card[i];
        }
        send(out, request, 0, 2, card);
        in.read(); // until the helper hangs up
    }

    private static boolean readFile(DataInputStream in, OutputStream out, byte[] request, int file, byte[] card, int offset, int length) throws IOException {
        if (apdu(in, out, request, new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, (byte) file}, card, offset) != 0) {
            return false;
        }
        for (int done = 0, n; done < length; done += n) {
            n = apdu(in, out, request, new byte[]{(byte) 0x80, (byte) 0xB0, (byte) (done >> 8), (byte) done, (byte) Math.min(60, length - done)}, card, offset + done);
            if (n <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a command for the card through the phone; its reply (7E, type, command, length(2), the
     * card's answer with 90 00 00 at its end, 7F) gives the answer's data to card at offset. Returns
     * the data's length, -1 unless the card answered 90 00.
     */
    private static int apdu(DataInputStream in, OutputStream out, byte[] request, byte[] command, byte[] card, int offset) throws IOException {
        send(out, request, 0, 1, command);
        byte[] reply = reply(in);
        int n = (reply[3] & 0xFF | (reply[4] & 0xFF) << 8) - 3;
        if (n < 0 || reply[5 + n] != (byte) 0x90 || reply[6 + n] != 0 || offset + n > card.length) {
            return -1;
        }
        System.arraycopy(reply, 5, card, offset, n);
        return n;
    }

    /** Reads one frame from the helper: length(2) and body, unescaped. */
    private static byte[] receive(DataInputStream in) throws IOException {
        while (in.readUnsignedByte() != 0x7E) {
            // up to the start of a frame
        }
        byte[] frame = new byte[2 + (in.readUnsignedByte() | in.readUnsignedByte() << 8)];
        frame[0] = 0x7E;
        in.readFully(frame, 3, frame.length - 3);
        return CommcenterDc.ReverseTransferredMeaning(frame);
    }

    /** The reader's reply that a frame from the helper carries: the data of its TLV (at 15). */
    private static byte[] reply(DataInputStream in) throws IOException {
        byte[] frame = receive(in);
        byte[] data = new byte[(frame[15] & 0xFF | (frame[16] & 0xFF) << 8) - 4];
        System.arraycopy(frame, 19, data, 0, data.length);
        return data;
    }

    /** Sends the helper a frame: request's key, mode, version and aid, then error, business code and TLV "0146" with data. */
    private static void send(OutputStream out, byte[] request, int error, int business, byte[] data) throws IOException {
        byte[] body = new byte[16 + 4 + data.length + 1];
        System.arraycopy(request, 2, body, 2, 9); // key, mode
        System.arraycopy(request, 12, body, 11, 3); // version, aid
        body[14] = (byte) error;
        body[15] = (byte) business;
        body[16] = (byte) (4 + data.length);
        body[17] = (byte) ((4 + data.length) >> 8);
        body[18] = 0x46;
        body[19] = 0x01;
        System.arraycopy(data, 0, body, 20, data.length);
        for (int i = 2; i < body.length - 1; i++) {
            body[body.length - 1] ^= body[i];
        }
        body[0] = (byte) body.length;
        body[1] = (byte) (body.length >> 8);
        int[] length = new int[1];
        byte[] frame = CommcenterDc.TransferredMeaning(body, length);
        out.write(frame, 0, length[0]);
        out.flush();
    }
}
