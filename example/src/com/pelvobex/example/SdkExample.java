/*
 * Exercises the ID-card reader SDK under Robolectric in up to three parts, USB, BLE and NFC, each
 * printing the SDK's return values and the fields it reads to standard output. main hands the
 * properties file's path to HostRun.start, which runs the test method and exits the JVM with its
 * result. run loads that file and calls usb, ble and nfc in that order, each only if some key
 * starts with its prefix; the parts share no state besides the loaded properties.
 */
package com.pelvobex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.tech.NfcB;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jalvinor.example.HostRun;
import com.jalvinor.example.standin.BleCardReader;
import com.jalvinor.example.standin.DecodeServer;
import com.jalvinor.example.standin.NfcCard;
import com.jalvinor.example.standin.UsbCardReader;
import com.pelvobex.SYDReader.Commen;
import com.pelvobex.SYDReader.IdentityCardInfo;
import com.pelvobex.SYDReader.NfcBTool;
import com.pelvobex.SYDReader.hodble.BLECommand;
import com.pelvobex.SYDReader.hodble.BleDevice;
import com.pelvobex.mid.Usb;
import com.pelvobex.nfc.SYDnfcReaderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A short example of the ID-card reader SDK, run under Robolectric on the stand-in devices.
 * main(file) reads a UTF-8 properties file and runs each part whose keys it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    public static void main(String[] args) {
        HostRun.start(SdkExample.class, "sdk.input", args[0]);
    }

    @Test
    public void run() throws Exception {
        Properties input = new Properties();
        // Reading through a UTF-8 reader keeps non-Latin values intact, which Properties.load on a
        // bare stream (ISO-8859-1) would not.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(System.getProperty("sdk.input")), StandardCharsets.UTF_8)) {
            input.load(reader);
        }
        if (input.stringPropertyNames().stream().anyMatch(k -> k.startsWith("usb."))) {
            usb(input);
        }
        if (input.stringPropertyNames().stream().anyMatch(k -> k.startsWith("ble."))) {
            ble(input);
        }
        if (input.stringPropertyNames().stream().anyMatch(k -> k.startsWith("nfc."))) {
            nfc(input);
        }
    }

    /**
     * A USB reader: Usb.open, get, close. usb.reader: the stand-in reader's vid:pid (default
     * 5678:1434; none: no reader); usb.card: its card file (none or absent: no card on it).
     */
    private void usb(Properties input) throws Exception {
        String ids = input.getProperty("usb.reader", "5678:1434");
        if (!ids.equals("none")) {
            // Both ids are hexadecimal, so the default 5678:1434 gives vid 0x5678 and pid 0x1434;
            // a value without a colon throws here.
            UsbCardReader.attach(RuntimeEnvironment.getApplication(), Integer.parseInt(ids.split(":")[0], 16),
                    Integer.parseInt(ids.split(":")[1], 16), UsbCardReader.card(input.getProperty("usb.card")));
        }
        boolean open = Usb.open();
        System.out.println("Usb.open: " + open);
        if (!open) {
            return;
        }
        String[] fields = new String[9];
        // The code treats 0 as a complete read; the nine fields arrive in the order of names
        // below, with the photo's file path last.
        int got = Usb.get(fields, new byte[4096]);
        System.out.println("Usb.get: " + got);
        String[] names = {"name", "sex", "nation", "birth", "address", "idNumber", "authority", "validity", "photo"};
        for (int i = 0; got == 0 && i < fields.length; i++) {
            System.out.println("  " + names[i] + ": " + fields[i]);
        }
        if (got == 0) {
            // The raw photo block is looked up beside the decoded photo file; File.length gives 0
            // if it is absent.
            System.out.println("  the photo block as read: idcard.wlt, " + new File(new File(fields[8]).getParent(), "idcard.wlt").length() + " bytes");
        }
        System.out.println("Usb.close: " + Usb.close());
    }

    /** A BLE reader: BleDevice initialize, connect, transmitApdu, disconnect2. */
    private void ble(Properties input) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BleCardReader.advertise(activity, input.getProperty("ble.advertise"));
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        BleDevice device = new BleDevice();
        // The listener only records states: the session thread waits on this queue for the outcome
        // of connect.
        System.out.println("initialize: " + device.initialize(activity, state -> {
            System.out.println("state: " + state);
            states.add(state);
        }));
        // The SDK blocks while the main (UI) thread delivers the scan: run it beside the main thread.
        Thread session = new Thread(() -> {
            String address = input.getProperty("ble.address");
            System.out.println("connect " + address + ": " + device.connect(address));
            Integer state;
            do {
                try {
                    // A 30-second silence ends the session, as does an interrupt.
                    state = states.poll(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
            } while (state != null && state != 1 && state != 2 && state != 16);
            // Of the three states that stop the wait, only 1 goes on to send the APDU.
            if (state == null || state != 1) {
                return;
            }
            String hex = input.getProperty("ble.apdu").replace(" ", "");
            // Two leading bytes carry the total length, low byte first. For "00A40000", 8 hex
            // digits give 4 bytes, so body is 6 long: 06 00 00 A4 00 00.
            byte[] body = new byte[hex.length() / 2 + 2];
            body[0] = (byte) body.length;
            body[1] = (byte) (body.length >> 8);
            for (int i = 2; i < body.length; i++) {
                // Body byte i takes hex digits 2i-4 and 2i-3, so the hex starts filling at index
                // 2, after the length bytes.
                body[i] = (byte) Integer.parseInt(hex.substring(2 * i - 4, 2 * i - 2), 16);
            }
            byte[] command = new BLECommand(null).createAPDUCommand(body);
            System.out.println("command: " + BleDevice.byteArrayToString(command));
            byte[] reply = device.transmitApdu(command);
            System.out.println("reply: " + (reply == null ? null : BleDevice.byteArrayToString(reply)));
            device.disconnect2();
        });
        session.start();
        // Under Robolectric the main looper runs only when told to, so this thread advances it in
        // 10 ms steps until the session ends; otherwise the main-thread work the SDK waits on
        // would never run.
        while (session.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * An NFC card: NfcBTool reads it; then SYDnfcReaderHelper reads it through the decode server.
     * nfc.card: the stand-in card's file (none: the card is taken away); nfc.server: the decode
     * server's host:port (absent: no server read; the stand-in server is started for it).
     */
    private void nfc(Properties input) throws Exception {
        NfcB nfcB = NfcCard.tag(UsbCardReader.card(input.getProperty("nfc.card")));
        nfcB.connect();
        NfcBTool tool = new NfcBTool(nfcB);
        byte[] info = new byte[64];
        int[] length = new int[1];
        // A result of 1 means a card was found; length[0] then tells how much of info is valid.
        int found = tool.readCardInfo(info, length);
        System.out.println("NfcBTool.readCardInfo: " + found + (found == 1 ? ", DN " + NfcBTool.cardNo + ", "
                + Commen.sprinthax(Arrays.copyOf(info, length[0]), "") : ""));
        byte[] text = new byte[256];
        // The text block is UTF-16LE; trim also strips the trailing NUL padding from the unused
        // part of the buffer.
        System.out.println("NfcBTool.readBlocks text: " + tool.readBlocks(text, (byte) 0, (byte) 16, (byte) 4, (byte) 0x11)
                + " bytes: " + new String(text, StandardCharsets.UTF_16LE).trim());
        byte[] photo = new byte[1024];
        System.out.println("NfcBTool.readBlocks photo: " + tool.readBlocks(photo, (byte) 3, (byte) 48, (byte) 16, (byte) 0x12)
                + " bytes: " + Commen.sprinthax(Arrays.copyOf(photo, 16), "") + "...");
        // Without nfc.server the part ends after the direct reads, and no decode server is
        // started.
        if (input.getProperty("nfc.server") == null) {
            return;
        }
        DecodeServer.attach();
        BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("nfc");
        thread.start();
        // The looper recycles each message after handling, so a copy is queued for the test thread
        // to read.
        Handler handler = new Handler(thread.getLooper(), message -> messages.add(Message.obtain(message)));
        SYDnfcReaderHelper helper = new SYDnfcReaderHelper(handler, RuntimeEnvironment.getApplication());
        String[] server = input.getProperty("nfc.server").split(":");
        // A host name is resolved first, because setTheServer is given an address string.
        helper.setTheServer(InetAddress.getByName(server[0]).getHostAddress(), Integer.parseInt(server[1]));
        helper.readCard(nfcB);
        Message message = messages.poll(15, TimeUnit.SECONDS);
        // The helper is closed whether or not an answer came within the 15 seconds.
        helper.close();
        // Only what == 0 carries an IdentityCardInfo; any other answer is printed with its obj as
        // is.
        if (message == null || message.what != 0) {
            System.out.println("SYDnfcReaderHelper: " + (message == null ? "no answer" : message.what + " " + message.obj));
            return;
        }
        IdentityCardInfo card = (IdentityCardInfo) message.obj;
        System.out.println("SYDnfcReaderHelper: 0");
        String[] names = {"name", "gender", "nation", "birth", "address", "idNumber", "issuingAuthority", "validPeriod"};
        String[] values = {card.name, card.gender, card.nation, card.birth, card.address, card.idNumber, card.issuingAuthority, card.validPeriod};
        for (int i = 0; i < names.length; i++) {
            System.out.println("  " + names[i] + ": " + values[i]);
        }
    }
}
