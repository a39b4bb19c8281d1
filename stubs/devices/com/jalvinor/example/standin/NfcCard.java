// Plain stand-in of an ID card at the NFC antenna (a device), an NfcB tag made through Robolectric.
package com.jalvinor.example.standin;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.RemoteException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A plain stand-in of an ID card held to the phone's NFC antenna: an NfcB on an Android Tag whose
 * tag service (the part of the NFC stack that talks to the chip) is this class, answering the
 * commands that NfcBTool sends from the card it is given:
 * <pre>
 *   05 00 00               REQB: ATQB (50, PUPI, application data, protocol info)
 *   1D ...                 ATTRIB: 08
 *   00 36 00 00 08         read DN: the card's 8-byte serial, 90 00
 *   00 A4 00 00 02 60 xx   select file 60xx: 90 00, or 6A 82 when there is none
 *   80 B0 hi lo n          read binary: n bytes of the selected file from offset hi lo, 90 00
 *   00 84 00 00 08         read tail: 8 random bytes, 90 00
 *   anything else          6D 00
 * </pre>
 * Its files: 6002 the card's 32-byte info (the DN, then zeros), 6011 the 256-byte text block, 6012
 * the 1024-byte photo block (both as in UsbCardReader's read reply), 6021 the fingerprints (zeros:
 * none). The card file is UsbCardReader's, plus {@code dn=} the serial in 16 hex digits. With no card
 * (null) every command finds the tag lost, as when the card is taken away.
 */
public class NfcCard extends INfcTag.Default {
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final byte[] dn = new byte[8];
    private final boolean present;
    private byte[] selected;

    /** An NfcB on the card (null: none), not connected yet, as an app gets it from a discovered Tag. */
    public static NfcB tag(Properties card) {
        NfcCard service = new NfcCard(card);
        Bundle extras = new Bundle();
        extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[]{0x00, (byte) 0x80, (byte) 0x80});
        Tag tag = new Tag(new byte[4], new int[]{TagTechnology.NFC_B}, new Bundle[]{extras}, 1, 1L, service);
        // Robolectric's NfcB.connect() only marks the NfcB connected; the tag's side, which
        // transceive checks, is set here as the NFC stack sets it when it connects.
        tag.setConnectedTechnology(TagTechnology.NFC_B);
        return NfcB.get(tag);
    }

    private NfcCard(Properties card) {
        present = card != null;
        if (!present) {
            return;
        }
        String serial = card.getProperty("dn", "").replaceAll("\\s", "");
        for (int i = 0; i < serial.length() / 2 && i < 8; i++) {
            dn[i] = (byte) Integer.parseInt(serial.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] reply = UsbCardReader.readReply(card);
        byte[] info = new byte[32];
        System.arraycopy(dn, 0, info, 0, 8);
        files.put(0x6002, info);
        files.put(0x6011, slice(reply, 14, 256));
        files.put(0x6012, slice(reply, 270, 1024));
        files.put(0x6021, new byte[1024]);
    }

    /** The card's answer to one command. */
    private byte[] answer(byte[] command) {
        if (command.length == 3 && command[0] == 0x05) {
            return new byte[]{0x50, 0, 0, 0, 0, 0, 0, 0, 0, 0x00, (byte) 0x80, (byte) 0x80};
        } else if (command.length > 0 && command[0] == 0x1D) {
            return new byte[]{0x08};
        }
        int header = command.length >= 4 ? (command[0] & 0xFF) << 8 | command[1] & 0xFF : -1;
        if (header == 0x0036 && command.length == 5) {
            return join(dn, OK);
        } else if (header == 0x00A4 && command.length == 7) {
            selected = files.get((command[5] & 0xFF) << 8 | command[6] & 0xFF);
            return selected == null ? new byte[]{0x6A, (byte) 0x82} : OK;
        } else if (header == 0x80B0 && command.length == 5 && selected != null) {
            int offset = (command[2] & 0xFF) << 8 | command[3] & 0xFF;
            int length = Math.max(0, Math.min(command[4] & 0xFF, selected.length - offset));
            return join(slice(selected, offset, length), OK);
        } else if (header == 0x0084 && command.length == 5) {
            byte[] challenge = new byte[command[4] & 0xFF];
            new SecureRandom().nextBytes(challenge);
            return join(challenge, OK);
        }
        return new byte[]{0x6D, 0x00};
    }

    private static byte[] slice(byte[] data, int from, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, from, part, 0, length);
        return part;
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Override
    public int connect(int handle, int technology) {
        return 0;
    }

    @Override
    public boolean isPresent(int handle) {
        return present;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public synchronized TransceiveResult transceive(int handle, byte[] data, boolean raw) throws RemoteException {
        return present ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(data))
                : new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
    }
}
