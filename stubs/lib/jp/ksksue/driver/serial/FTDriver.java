// Small working replacement of the FTDI USB-serial driver library, which is not to be had.
package jp.ksksue.driver.serial;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Small working replacement of the FTDI USB-serial driver library (not to be had), over Android's
 * UsbManager, for the FTDI reader 0x0403:0x6001 (FT232R): only the members the SDK calls. begin
 * opens the chip, resets it and sets the baud rate, 8N1 and no flow control; read strips the two
 * modem status bytes that the chip puts at the start of every IN packet.
 */
public class FTDriver {
    private static final int VENDOR_ID = 0x0403;
    private static final int PRODUCT_ID = 0x6001;
    private static final int REQTYPE_OUT = 0x40; // vendor request, host to device
    private static final int SIO_RESET = 0;
    private static final int SIO_SET_FLOW_CTRL = 2;
    private static final int SIO_SET_BAUD_RATE = 3;
    private static final int SIO_SET_DATA = 4;

    private final UsbManager manager;
    private PendingIntent permissionIntent;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface iface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private int baudrate = 115200;

    public FTDriver(UsbManager manager) {
        this.manager = manager;
    }

    public void setPermissionIntent(PendingIntent permissionIntent) {
        this.permissionIntent = permissionIntent;
    }

    /** Opens the first FTDI reader at that baud rate; without permission it asks for it and returns false. */
    public boolean begin(int baudrate) {
        this.baudrate = baudrate;
        for (UsbDevice found : manager.getDeviceList().values()) {
            if (found.getVendorId() == VENDOR_ID && found.getProductId() == PRODUCT_ID) {
                return open(found);
            }
        }
        return false;
    }

    private boolean open(UsbDevice found) {
        if (!manager.hasPermission(found)) {
            if (permissionIntent != null) {
                manager.requestPermission(found, permissionIntent);
            }
            return false;
        }
        UsbInterface face = found.getInterface(0);
        UsbDeviceConnection conn = manager.openDevice(found);
        if (conn == null || !conn.claimInterface(face, true)) {
            return false;
        }
        for (int i = 0; i < face.getEndpointCount(); i++) {
            UsbEndpoint ep = face.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    out = ep;
                }
            }
        }
        int divisor = 3000000 / baudrate;
        conn.controlTransfer(REQTYPE_OUT, SIO_RESET, 0, 0, null, 0, 0);
        conn.controlTransfer(REQTYPE_OUT, SIO_SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16, null, 0, 0);
        conn.controlTransfer(REQTYPE_OUT, SIO_SET_DATA, 8, 0, null, 0, 0); // 8 data bits, no parity, 1 stop bit
        conn.controlTransfer(REQTYPE_OUT, SIO_SET_FLOW_CTRL, 0, 0, null, 0, 0);
        device = found;
        iface = face;
        connection = conn;
        return true;
    }

    public void end() {
        if (connection != null) {
            connection.releaseInterface(iface);
            connection.close();
            connection = null;
        }
        device = null;
    }

    public boolean isConnected() {
        return connection != null;
    }

    /** Reads one IN packet into buf (without its status bytes); the number of data bytes, 0 when none. */
    public int read(byte[] buf) {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            return -1;
        }
        byte[] packet = new byte[in.getMaxPacketSize()];
        int n = conn.bulkTransfer(in, packet, packet.length, 100);
        if (n <= 2) {
            return 0;
        }
        n = Math.min(n - 2, buf.length);
        System.arraycopy(packet, 2, buf, 0, n);
        return n;
    }

    /** Writes length bytes of buf; the number written, or a negative value on failure. */
    public int write(byte[] buf, int length) {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            return -1;
        }
        int pos = 0;
        while (pos < length) {
            int size = Math.min(length - pos, out.getMaxPacketSize());
            byte[] packet = new byte[size];
            System.arraycopy(buf, pos, packet, 0, size);
            int n = conn.bulkTransfer(out, packet, size, 3000);
            if (n <= 0) {
                return n;
            }
            pos += n;
        }
        return pos;
    }

    /** An FTDI reader came in: opens it with the last baud rate when none is open. */
    public void usbAttached(Intent intent) {
        UsbDevice found = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (connection == null && found != null && found.getVendorId() == VENDOR_ID && found.getProductId() == PRODUCT_ID) {
            open(found);
        }
    }

    /** The open reader went away: closes it. */
    public void usbDetached(Intent intent) {
        UsbDevice gone = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (gone != null && device != null && gone.getDeviceName().equals(device.getDeviceName())) {
            end();
        }
    }
}
