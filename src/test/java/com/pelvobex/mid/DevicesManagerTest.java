/*
 * Checks the Usb static helpers and DevicesManager against readers attached through UsbCardReader
 * and BluetoothCardReader. The first test shows getUsbVersion telling reader kinds apart by the
 * attached device's vendor and product ids. The second takes a bonded Bluetooth reader through
 * connecting, the IdcardReaderProtocol command sequence, a card read and disconnecting.
 */
package com.pelvobex.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvinor.example.standin.BluetoothCardReader;
import com.jalvinor.example.standin.UsbCardReader;
import com.pelvobex.mid.protocol.IDCardInfo;
import com.pelvobex.mid.serial.devices.BluetoothTransportDevice;
import com.pelvobex.mid.serial.protocol.IdcardReaderProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevicesManagerTest {

    @Test
    public void getUsbVersionTellsTheReaderKindsAndOpenNeedsTheReader() {
        UsbCardReader reader = UsbCardReader.attach(RuntimeEnvironment.getApplication(), 0x0400, 0xC35A, null);
        // With this id pair getUsbVersion gives -1 and the no-argument open fails, yet open(0,
        // null, null) still returns 0.
        assertEquals(-1, Usb.getUsbVersion());
        assertFalse(Usb.open());
        assertEquals(0, Usb.open(0, null, null));
        Usb.close();
        // Each reader is detached before the next is attached, so getUsbVersion sees one device at
        // a time.
        reader.detach();
        reader = UsbCardReader.attach(RuntimeEnvironment.getApplication(), 0x0403, 0x6001, null);
        assertEquals(0, Usb.getUsbVersion());
        reader.detach();
        UsbCardReader.attach(RuntimeEnvironment.getApplication(), 0x5678, 0x1434, null);
        assertEquals(1, Usb.getUsbVersion());
    }

    @Test
    public void bluetoothReaderConnectsAndReads() throws Exception {
        BluetoothCardReader.attach("00:15:83:0C:BF:EB", UsbTest.card("20350101"));
        DevicesManager manager = DevicesManager.getInstance();
        List<?> bonded = manager.getBoundedBluetoothDevices();
        assertEquals(1, bonded.size());
        // The bonded list holds BluetoothTransportDevice objects, and getBondState reports the
        // bonded state as Chinese text.
        BluetoothTransportDevice device = (BluetoothTransportDevice) bonded.get(0);
        assertEquals("00:15:83:0C:BF:EB", device.getAddress());
        assertEquals("已配对", device.getBondState());

        assertTrue(manager.connectDevice(device.getId()));
        device.setProtocol(IdcardReaderProtocol.class);
        IdcardReaderProtocol protocol = (IdcardReaderProtocol) device.getProtocol();
        // Commands run in order: search device, search card, select card, then read; each returns
        // 0 on success. readCard fills the IDCardInfo and also takes a 2048-byte buffer and a
        // one-element size array.
        assertEquals(0, protocol.serchDevice());
        assertEquals(0, protocol.serchCard());
        assertEquals(0, protocol.selectCard());
        IDCardInfo card = new IDCardInfo();
        assertEquals(0, protocol.readCard(card, new byte[2048], new int[1]));
        assertEquals("11010119900101123X", new String(card.id_number).trim());

        // After disconnectDevice the device is no longer opened, and discovery can still be
        // started.
        assertTrue(manager.disconnectDevice(device.getId()));
        assertFalse(device.isOpened());
        assertTrue(manager.startDiscoveryBluetooth());
    }
}
