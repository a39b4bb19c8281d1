package com.pelvobex.example;

import com.jalvinor.example.standin.UsbCardReader;
import com.pelvobex.mid.Usb;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A short example of the ID-card reader SDK, run under Robolectric on the stand-in devices.
 * main(file) reads a UTF-8 properties file and runs each part whose keys it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    public static void main(String[] args) {
        System.setProperty("sdk.input", args[0]);
        Result result = new JUnitCore().run(SdkExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Properties input = new Properties();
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
            UsbCardReader.attach(RuntimeEnvironment.getApplication(), Integer.parseInt(ids.split(":")[0], 16),
                    Integer.parseInt(ids.split(":")[1], 16), UsbCardReader.card(input.getProperty("usb.card")));
        }
        boolean open = Usb.open();
        System.out.println("Usb.open: " + open);
        if (!open) {
            return;
        }
        String[] fields = new String[9];
        int got = Usb.get(fields, new byte[4096]);
        System.out.println("Usb.get: " + got);
        String[] names = {"name", "sex", "nation", "birth", "address", "idNumber", "authority", "validity", "photo"};
        for (int i = 0; got == 0 && i < fields.length; i++) {
            System.out.println("  " + names[i] + ": " + fields[i]);
        }
        if (got == 0) {
            System.out.println("  the photo block as read: idcard.wlt, " + new File(new File(fields[8]).getParent(), "idcard.wlt").length() + " bytes");
        }
        System.out.println("Usb.close: " + Usb.close());
    }

    /** A BLE reader: BleDevice initialize, connect, transmitApdu, disconnect2. */
    private void ble(Properties input) throws Exception {
    }

    /** An NFC card: NfcBTool reads it. */
    private void nfc(Properties input) throws Exception {
    }
}
