/*
 * Keeps one process-wide registry of Bluetooth and USB transport devices keyed by their integer
 * id, created lazily by getInstance with the application context. The listing methods ask the
 * platform for bonded Bluetooth devices or attached USB devices. They reuse a registered entry
 * where one exists, register new ones through putDevice and return the resulting list.
 * connectDevice and disconnectDevice look entries up by id and open or close their transport. The
 * SparseArray is read and written by these methods without locking; only getInstance is
 * synchronized.
 */
package com.pelvobex.mid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.pelvobex.SYDReader.Logger;
import com.pelvobex.mid.base.BluetoothClient;
import com.pelvobex.mid.base.UsbClient;
import com.pelvobex.mid.serial.devices.BluetoothTransportDevice;
import com.pelvobex.mid.serial.devices.TransportDevice;
import com.pelvobex.mid.serial.devices.UsbTransportDevice;
import com.pelvobex.mid.util.GetApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DevicesManager {

    private final boolean enabled = true;
    private static DevicesManager instance;
    private Context context;
    private boolean initialized = false;
    private BluetoothClient bluetoothClient;
    /**
     * Maps a device id to its TransportDevice. Entries are added only through putDevice and
     * removed by removeDevice or removeAllDevices.
     */
    private SparseArray devices = new SparseArray();

    public DevicesManager() {
    }

    private void deinit() {
        this.removeAllDevices();
        this.initialized = false;
    }

    /**
     * Turns the "bluetooth_maner" preference into the 1 or 0 passed to new
     * BluetoothTransportDevice instances. An unset preference reads as false, which gives 0.
     */
    private int getBluetoothManner() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this.context);
        return spf.getBoolean("bluetooth_maner", false) ? 1 : 0;
    }

    /**
     * A bonded state gives the "paired" text, and every other state gives the "not paired" text.
     */
    private String getBluetoothState(int bondState) {
        if(bondState == BluetoothDevice.BOND_BONDED) {
            return "已配对";
        }

        return "未配对";
    }

    /**
     * Sets the context before init so the BluetoothClient is created with the application context.
     * The synchronized method keeps two threads from each creating an instance.
     */
    public static synchronized DevicesManager getInstance() {
        if(instance == null) {
            instance = new DevicesManager();
            instance.context= GetApplication.getApplication();
            instance.init();
        }

        return instance;
    }



    private void init() {
        if(!this.initialized) {
            this.devices.clear();
            this.bluetoothClient = BluetoothClient.newInstance(this.context);
            this.initialized = true;
        }
    }

    /**
     * An unknown id is stored directly. For a known id, an opened entry that reports itself lost
     * is closed first. The stored entry is then replaced only if it no longer reports opened, so
     * an entry that is still open is kept and the new object is not stored.
     */
    private void putDevice(TransportDevice device) {
        TransportDevice oldDevice = (TransportDevice)this.devices.get(device.getId());
        if(oldDevice == null) {
            this.devices.put(device.getId(), device);
        } else {
            if(oldDevice.isOpened() && oldDevice.isLost()) {
                oldDevice.getHandleTransport().close();
            }

            if(!oldDevice.isOpened()) {
                this.devices.put(device.getId(), device);
            }
        }

    }

    /**
     * Closes each transport that is still open before clearing, so no entry is dropped while its
     * connection stays open.
     */
    private void removeAllDevices() {
        int count = this.devices.size();

        for(int i = 0; i < count; ++i) {
            TransportDevice device = (TransportDevice)this.devices.valueAt(i);
            if(device.getHandleTransport().isOpened()) {
                device.getHandleTransport().close();
            }
        }

        this.devices.clear();
    }

    private void removeDevice(TransportDevice device) {
        TransportDevice oldDevice = this.getDevice(device.getId());
        if(oldDevice != null && oldDevice.isOpened()) {
            oldDevice.getHandleTransport().close();
        }

        this.devices.remove(device.getId());
    }

    /**
     * Returns false for an unknown id and true at once if the transport is already started.
     * Otherwise an opened transport is closed and reopened, and an open() result of 0 counts as
     * success.
     */
    public boolean connectDevice(int id) {
        TransportDevice device = this.getDevice(id);
        if(device == null) {
            return false;
        } else if(device.getHandleTransport().isStarted()) {
            return true;
        } else {
            if(device.isOpened()) {
                device.getHandleTransport().close();
            }

            if(device.getHandleTransport().open() != 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Closes the transport if it is opened, and returns true in every case, including an unknown
     * id.
     */
    public boolean disconnectDevice(int id) {
        TransportDevice device = this.getDevice(id);
        if(device == null) {
            return true;
        } else {
            if(device.isOpened()) {
                device.getHandleTransport().close();
            }

            return true;
        }
    }

    public List getBoundedBluetoothDevices() {
        ArrayList devices = new ArrayList();
        devices.clear();
        Set pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        Iterator iterator = pairedDevices.iterator();

        while(iterator.hasNext()) {
            BluetoothDevice device = (BluetoothDevice)iterator.next();
            if(device != null) {
                // Devices whose id computes to -1 are skipped and never registered.
                int id = BluetoothTransportDevice.getId(device);
                if(id != -1) {
                    BluetoothTransportDevice rcemaDevice = (BluetoothTransportDevice)this.getDevice(id);
                    if(rcemaDevice == null) {
                        rcemaDevice = new BluetoothTransportDevice(device.getAddress(), this.getBluetoothManner());
                    }

                    rcemaDevice.setBondState(this.getBluetoothState(device.getBondState()));
                    rcemaDevice.setName(device.getName());
                    // Each bonded device listed here gets the fixed signal strength 1000.
                    rcemaDevice.setSignalStrength(1000);
                    rcemaDevice.setBondState(this.getBluetoothState(device.getBondState()));
                    if(rcemaDevice != null) {
                        this.putDevice(rcemaDevice);
                        devices.add(rcemaDevice);
                    }
                }
            }
        }
        Logger.error("", "=======getBoundedBluetoothDevices1=====");
        return devices;
    }

    public TransportDevice getDevice(int id) {
        return (TransportDevice)this.devices.get(id);
    }

    /**
     * Runs a full getUsbDevices refresh first, so matching devices are registered as a side
     * effect. It then returns the first device whose vendor and product ids both match, or null.
     */
    public UsbTransportDevice getUsbDevice(int vid, int pid) {
        List devices = getUsbDevices();
        Iterator iterator = devices.iterator();

        while(iterator.hasNext()) {
            UsbTransportDevice device = (UsbTransportDevice)iterator.next();
            Logger.debug("", "deviceid =" + device.getVid() + "devicepid =" + device.getPid());
            if(device.getVid() == vid && device.getPid() == pid) {
                return device;
            }
        }

        return null;
    }

    public List getUsbDevices() {
        ArrayList devices = new ArrayList();
        devices.clear();
        // Without a context no USB devices are listed or registered.
        if(this.context == null) {
            return devices;
        } 
        UsbManager usbManager = (UsbManager)this.context.getSystemService("usb");
        ArrayList usbs = new ArrayList();
        usbs.clear();
        List dev_list = UsbClient.getDevices(this.context);
        Iterator iterator = dev_list.iterator();

        while(iterator.hasNext()) {
            UsbDevice device = (UsbDevice)iterator.next();
            int id = UsbTransportDevice.getId(device);
            if(id != -1) {
            	UsbTransportDevice rcemaDevice = (UsbTransportDevice)this.getDevice(id);
                if(rcemaDevice != null) {
                    if(rcemaDevice.isOpened() && rcemaDevice.isLost()) {
                        rcemaDevice.getHandleTransport().close();
                    }

                    // An entry that is still open after the lost check is returned as it is. Any
                    // other entry is replaced by a new UsbTransportDevice built from the current
                    // UsbDevice.
                    if(rcemaDevice.isOpened()) {
                        devices.add(rcemaDevice);
                        continue;
                    }
                }

                rcemaDevice = new UsbTransportDevice(this.context, usbManager, device);
                this.putDevice(rcemaDevice);
                devices.add(rcemaDevice);
            }
        }

        return devices;
    }

    /**
     * Walks the refreshed USB list in order and returns 1 or 0 for the first device that matches
     * one of the two vendor/product pairs, or -1 if none matches. When both kinds are attached,
     * the one earlier in the list decides.
     */
    public int getUsbVersion(){
    	int usb_platform_version = -1;
    	List devices = getUsbDevices();
        Iterator iterator = devices.iterator();
        while(iterator.hasNext()) {
            UsbTransportDevice device = (UsbTransportDevice)iterator.next();
            Logger.debug("", "usb deviceid =" + device.getVid() + "devicepid =" + device.getPid());
            if(device.getVid() == 0x5678 && device.getPid() == 0x1434){
            	usb_platform_version = 1;
            	return usb_platform_version;
            }else if(device.getVid()==0x403 && device.getPid()==0x6001){
            	usb_platform_version = 0;
            	return usb_platform_version;
            }
        }
        return usb_platform_version;
    }

    /**
     * Delegates to the BluetoothClient created in init.
     */
    public boolean startDiscoveryBluetooth() {
        return this.bluetoothClient.startDiscovery();
    }
}
