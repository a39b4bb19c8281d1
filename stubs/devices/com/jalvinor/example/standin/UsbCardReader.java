// Plain stand-in of a USB ID-card reader (a device), on Robolectric's USB shadows.
package com.jalvinor.example.standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import com.jalvinor.example.Host;
import com.pelvobex.mid.DevicesManager;
import com.pelvobex.mid.Reader;
import com.pelvobex.mid.Usb;
import com.pelvobex.mid.util.GetApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A plain stand-in of a USB ID-card reader, plugged in through Robolectric's USB shadows: a device
 * with the vendor and product id it is given (0x5678:0x1434, 0x0400:0xC35A or 0x0403:0x6001), one
 * interface with a bulk IN endpoint (0) and a bulk OUT endpoint (1). It answers the reader commands
 * that ProInterface packs (search device, search card, select card, read card) with the frames that
 * ProInterface.unpack* accept, handing each reply out in transfers of at most the asked length.
 * The read reply carries the card it holds; with no card, search, select and read fail.
 *
 * The card file: a UTF-8 properties file, every key optional (a missing one is left blank):
 * <pre>
 *   name=张三                   up to 15 characters
 *   sex=1                      the card's code: 1 male, 2 female
 *   nation=01                  the card's nation code, 01 to 56 (01 汉)
 *   birth=19900101             yyyyMMdd
 *   address=北京市东城区…        up to 35 characters
 *   idNumber=110101199001011234
 *   authority=北京市公安局东城分局  up to 15 characters
 *   start=20150101             validity start, yyyyMMdd
 *   end=20350101               validity end, yyyyMMdd or 长期
 *   photo=574c66007e00…         the photo block in hex, up to 1024 bytes (zeros after it)
 * </pre>
 * The read reply is 1295 bytes: AA AA AA 96 69, length 05 08, status 00 00 90, text length 01 00,
 * photo length 04 00, the 256-byte UTF-16LE text block (the fields above in that order and widths,
 * space-padded, then 18 spaces), the 1024-byte photo block, and the XOR of bytes 5..1293.
 *
 * Calls file: {@code attach UsbCardReader 5678:1434 example/card.properties} (no file, or "none": no
 * card on the reader). From Java: {@code UsbCardReader.attach(context, 0x5678, 0x1434, card)}.
 * Its connection shadow is named in robolectric.properties.
 */
public class UsbCardReader {
    private static final Map<UsbEndpoint, UsbCardReader> READERS = new IdentityHashMap<>();
    private static int count;

    public final UsbDevice device;
    private final Context context;
    private final UsbManager manager;
    private volatile Properties card;
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private byte[] reply;
    private int sent;
    private byte[] received = new byte[0];

    /** Calls-file line: "vid:pid [card file]", the ids in hex. */
    public static void attach(Host host, String args) throws IOException {
        String[] parts = args.trim().split("\\s+");
        String[] ids = parts[0].split(":");
        attach(host.page, Integer.parseInt(ids[0], 16), Integer.parseInt(ids[1], 16), card(parts.length > 1 ? parts[1] : null));
    }

    /** Plugs a reader in and grants the app its permission; card null: no card on it. */
    public static UsbCardReader attach(Context context, int vendorId, int productId, Properties card) {
        freshProcess();
        return new UsbCardReader(context, vendorId, productId, card);
    }

    /** Reads a card file; null or "none" gives no card. */
    public static Properties card(String file) throws IOException {
        if (file == null || file.equals("none")) {
            return null;
        }
        Properties card = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            card.load(reader);
        }
        return card;
    }

    private UsbCardReader(Context context, int vendorId, int productId, Properties card) {
        this.card = card;
        this.context = context;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface iface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        iface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{iface});
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++count), vendorId, productId,
                0, 0, 0, "stand-in", "ID card reader", "1.0", new UsbConfiguration[]{configuration},
                null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        synchronized (READERS) {
            READERS.put(in, this);
            READERS.put(out, this);
        }
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    /** Puts a card on the reader (null takes it away). */
    public void setCard(Properties card) {
        this.card = card;
    }

    /** Unplugs the reader, with the broadcast that Android sends then. */
    public void detach() {
        shadowOf(manager).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /**
     * Robolectric gives each run a new Application, while the SDK keeps the first one (with its
     * DevicesManager and the Usb facade's reader) for the process: when they are another run's, they
     * are dropped, as in a newly started process.
     */
    static void freshProcess() {
        Object application = ReflectionHelpers.getStaticField(GetApplication.class, "application");
        if (application != null && application != RuntimeEnvironment.getApplication()) {
            ReflectionHelpers.setStaticField(GetApplication.class, "application", null);
            ReflectionHelpers.setStaticField(DevicesManager.class, "instance", null);
            ReflectionHelpers.setStaticField(Usb.class, "reader", new Reader());
        }
    }

    /** The host wrote to the OUT endpoint: each whole command frame gets its reply. */
    private synchronized void write(byte[] data, int offset, int length) {
        received = answer(received, data, offset, length, card, replies::add);
    }

    /**
     * Adds data to the bytes pending, answers each whole command frame among them (bytes before a
     * frame's AA AA AA 96 69 are dropped) and returns the bytes left over.
     */
    static byte[] answer(byte[] pending, byte[] data, int offset, int length, Properties card, Consumer<byte[]> replies) {
        byte[] all = new byte[pending.length + length];
        System.arraycopy(pending, 0, all, 0, pending.length);
        System.arraycopy(data, offset, all, pending.length, length);
        int start = 0;
        while (all.length - start >= 7) {
            if (!(all[start] == (byte) 0xAA && all[start + 1] == (byte) 0xAA && all[start + 2] == (byte) 0xAA
                    && all[start + 3] == (byte) 0x96 && all[start + 4] == 0x69)) {
                start++;
                continue;
            }
            int size = 7 + ((all[start + 5] & 0xFF) << 8 | all[start + 6] & 0xFF);
            if (all.length - start < size) {
                break;
            }
            byte[] command = new byte[size];
            System.arraycopy(all, start, command, 0, size);
            replies.accept(answer(command, card));
            start += size;
        }
        byte[] rest = new byte[all.length - start];
        System.arraycopy(all, start, rest, 0, rest.length);
        return rest;
    }

    /** The host reads the IN endpoint: the next part of the pending reply, -1 when none comes in time. */
    private int read(byte[] buffer, int offset, int length, int timeout) {
        if (reply == null || sent == reply.length) {
            try {
                reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                reply = null;
            }
            sent = 0;
            if (reply == null) {
                return -1;
            }
        }
        int status = device.getVendorId() == 0x0403 ? 2 : 0; // an FTDI chip starts each IN packet with 2 modem status bytes
        int n = Math.min(length - status, reply.length - sent);
        System.arraycopy(new byte[]{0x01, 0x60}, 0, buffer, offset, status);
        System.arraycopy(reply, sent, buffer, offset + status, n);
        sent += n;
        return status + n;
    }

    /** The reader's reply to one command frame (AA AA AA 96 69, length, command, parameter, XOR). */
    static byte[] answer(byte[] command, Properties card) {
        if (command.length != 10 || xor(command, 5, 9) != command[9]) {
            return frame(0x10, new byte[0]);
        }
        int code = (command[7] & 0xFF) << 8 | command[8] & 0xFF;
        if (code == 0x12FF) {
            return frame(0x90, new byte[]{0x05, 0x01, 0x20, 0x26, 0x12, 0x17, 0, 0, 0, 0x12, 0x34, 0x56, 0x78, 0, 0, 0x01}); // its id
        } else if (code == 0x2001) {
            return card == null ? frame(0x80, new byte[0]) : frame(0x9F, new byte[4]);
        } else if (code == 0x2002) {
            return card == null ? frame(0x81, new byte[0]) : frame(0x90, new byte[8]);
        } else if (code == 0x3001) {
            return card == null ? frame(0x41, new byte[0]) : readReply(card);
        }
        return frame(0x21, new byte[0]);
    }

    /** A reply frame: AA AA AA 96 69, length, status 00 00 status, the data, the XOR of bytes 5 on. */
    private static byte[] frame(int status, byte[] data) {
        byte[] frame = new byte[11 + data.length];
        frame[0] = frame[1] = frame[2] = (byte) 0xAA;
        frame[3] = (byte) 0x96;
        frame[4] = 0x69;
        frame[5] = (byte) ((data.length + 4) >> 8);
        frame[6] = (byte) (data.length + 4);
        frame[9] = (byte) status;
        System.arraycopy(data, 0, frame, 10, data.length);
        frame[frame.length - 1] = xor(frame, 5, frame.length - 1);
        return frame;
    }

    /** The 1295-byte read reply for a card (see the card file above). */
    public static byte[] readReply(Properties card) {
        String text = field(card, "name", 15) + field(card, "sex", 1) + field(card, "nation", 2) + field(card, "birth", 8)
                + field(card, "address", 35) + field(card, "idNumber", 18) + field(card, "authority", 15)
                + field(card, "start", 8) + field(card, "end", 8) + field(card, "", 18);
        byte[] data = new byte[4 + 256 + 1024];
        data[0] = 0x01;
        data[2] = 0x04;
        System.arraycopy(text.getBytes(StandardCharsets.UTF_16LE), 0, data, 4, 256);
        String photo = card.getProperty("photo", "").replaceAll("\\s", "");
        for (int i = 0; i < photo.length() / 2 && i < 1024; i++) {
            data[260 + i] = (byte) Integer.parseInt(photo.substring(2 * i, 2 * i + 2), 16);
        }
        return frame(0x90, data);
    }

    /** The card's value for key cut or space-padded to width characters. */
    private static String field(Properties card, String key, int width) {
        String value = card.getProperty(key, "");
        value = value.length() > width ? value.substring(0, width) : value;
        return String.format("%-" + width + "s", value);
    }

    private static byte xor(byte[] data, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum ^= data[i];
        }
        return sum;
    }

    /** The reader's end of the USB connection: IN transfers read its replies, OUT ones carry commands to it. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbCardReader reader;
            synchronized (READERS) {
                reader = READERS.get(endpoint);
            }
            if (reader == null) {
                return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return reader.read(buffer, offset, length, timeout);
            }
            reader.write(buffer, offset, length);
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
