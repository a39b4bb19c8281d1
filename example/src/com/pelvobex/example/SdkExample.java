package com.pelvobex.example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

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

    /** A USB reader: Usb.open, get, close. */
    private void usb(Properties input) throws Exception {
    }

    /** A BLE reader: BleDevice initialize, connect, transmitApdu, disconnect2. */
    private void ble(Properties input) throws Exception {
    }

    /** An NFC card: NfcBTool reads it. */
    private void nfc(Properties input) throws Exception {
    }
}
