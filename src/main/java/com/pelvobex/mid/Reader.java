/*
 * Drives an ID card reader over USB. open finds a device by vendor and product ID through
 * DevicesManager, connects it and installs IdcardReaderProtocol on it. get, read and write then go
 * through that protocol, and close releases the transport. Every operation except open and close
 * first checks the connected flag, returning -1 when it is false, and then calls setProtocol so
 * the device carries this reader's protocol before use. get runs search, select and read in that
 * order, writes the card's raw data to a .wlt file in app storage, and fills caller-supplied
 * arrays with text fields and Base64 bytes of a .bmp file when one exists.
 */
package com.pelvobex.mid;

import android.util.Base64;

import com.pelvobex.SYDReader.Logger;
import com.pelvobex.mid.protocol.IDCardInfo;
import com.pelvobex.mid.serial.devices.TransportDevice;
import com.pelvobex.mid.serial.devices.UsbTransportDevice;
import com.pelvobex.mid.serial.protocol.IBaseDeviceProtocol;
import com.pelvobex.mid.serial.protocol.IdcardReaderProtocol;
import com.pelvobex.mid.util.FileUtil;
import com.pelvobex.mid.util.GetApplication;

import java.io.File;

public class Reader {
    /**
     * Set by open from the found USB device and used by every later DevicesManager lookup; it
     * stays 0 until the first open finds a device.
     */
    private int deviceId = 0;
    /**
     * Set true only after connectDevice succeeds and set false by close; it gates get, read and
     * write.
     */
    private boolean connected = false;

    /**
     * Cached protocol instance. It is null before open and after close, which makes setProtocol
     * install a fresh one.
     */
    private IdcardReaderProtocol protocol;

    /**
     * Compares the device's current protocol object with the cached one by identity. When the
     * cache is null or a different protocol has been put on the device, it installs a new
     * IdcardReaderProtocol on the device and caches what the device then reports. When they match,
     * nothing changes.
     */
    private void setProtocol() {
        DevicesManager devicesManager = DevicesManager.getInstance();
        IBaseDeviceProtocol protocol = devicesManager.getDevice(deviceId).getProtocol();
        if (this.protocol == null || this.protocol != protocol) {
            devicesManager.getDevice(deviceId).setProtocol(IdcardReaderProtocol.class);
            this.protocol = (IdcardReaderProtocol) devicesManager.getDevice(deviceId).getProtocol();
        }
    }

    /**
     * Clears the connected flag first, so later calls are refused even when no device is
     * registered under deviceId. The transport is closed and the cache dropped only when the
     * device exists. Returns 0 in every case.
     */
    public int close() {
        connected = false;
        TransportDevice transportDevice = DevicesManager.getInstance().getDevice(deviceId);
        if (transportDevice != null) {
            transportDevice.getHandleTransport().close();
            protocol = null;
        }
        Logger.info("", "close ok");
        return 0;
    }

    /**
     * identityInfo must hold at least nine slots, and baseCode receives as many Base64 bytes as
     * fit. Returns 0 on success. Returns -1 when not connected or when the search, select or read
     * step returns non-zero; those failures leave both arrays untouched.
     */
    public int get(String[] identityInfo, byte[] baseCode) {
        if (connected) {
            setProtocol();
            if (protocol.serchCard() != 0) {
                Logger.error("", "serch card fail");
                return -1;
            }

            if (protocol.selectCard() != 0) {
                Logger.error("", "select card fail");
                return -1;
            }

            IDCardInfo idCardInfo = new IDCardInfo();
            // readCard fills datas and reports the used byte count in length[0]; a count above
            // 2048 would make the copy into wlt throw.
            byte[] datas = new byte[2048];
            int[] length = new int[]{0};
            if (protocol.readCard(idCardInfo, datas, length) != 0) {
                Logger.error("", "read card fail");
                return -1;
            }

            String rootPath = GetApplication.getApplication()
                    .getFilesDir()
                    .getAbsolutePath() + File.separator;
            String wltPath = rootPath + "idcard.wlt";
            String bmp = rootPath + "idcard.bmp";

            // Both output files are deleted before new data is written, so a file left by an
            // earlier call is not read back as this card's data.
            File wltFile = new File(wltPath);
            if (wltFile.exists()) {
                wltFile.delete();
            }

            File bmpFile = new File(bmp);
            if (bmpFile.exists()) {
                bmpFile.delete();
            }

            byte[] wlt = new byte[length[0]];
            System.arraycopy(datas, 0, wlt, 0, wlt.length);

            //写wlt文件
            FileUtil.writeFile(wltFile, wlt);

            //赋值
            identityInfo[0] = new String(idCardInfo.name).trim();
            // Any sex byte other than 0x01, including 0 or unknown values, takes the second label.
            identityInfo[1] = idCardInfo.sex == 0x01 ? "男" : "女";
            identityInfo[2] = getNationString(idCardInfo.nation);
            identityInfo[3] = new String(idCardInfo.birthdate).trim();
            identityInfo[4] = new String(idCardInfo.address).trim();
            identityInfo[5] = new String(idCardInfo.id_number).trim();
            identityInfo[6] = new String(idCardInfo.organize).trim();

            String valid_period = new String(idCardInfo.valid_period).trim();
            // valid_period must be at least 8 characters after trimming, or substring throws. A
            // 16-character value becomes its first 8 characters, a hyphen, and the last 8.
            identityInfo[7] = valid_period.substring(0, 8) + "-" + valid_period.substring(8);
            // Slot 8 holds the path of the .bmp file, not its contents.
            identityInfo[8] = bmp;

            byte[] bmpBytes = FileUtil.read(bmp);
            if (bmpBytes != null) {
                byte[] encoded = Base64.encode(bmpBytes, Base64.DEFAULT);
                // Copies min(baseCode.length, encoded.length) bytes. A short baseCode gets a
                // truncated prefix with no error, and a long one keeps its old bytes past the
                // copied part. Base64.DEFAULT inserts line breaks into the output.
                int l = baseCode.length > encoded.length ? encoded.length : baseCode.length;
                System.arraycopy(encoded, 0, baseCode, 0, l);
            }

            Logger.info("", "read ok");
            return 0;
        } else {
            Logger.error("", "device has not opened");
            return -1;
        }
    }

    /**
     * Maps each of the codes 1 through 56 to a fixed label; any other value, including 0 and
     * negatives, gets the default label.
     */
    public String getNationString(int nation) {
        String s;
        switch (nation) {
            case 1:
                s = "汉族";
                break;
            case 2:
                s = "蒙族";
                break;
            case 3:
                s = "回族";
                break;
            case 4:
                s = "藏族";
                break;
            case 5:
                s = "维吾尔族";
                break;
            case 6:
                s = "苗族";
                break;
            case 7:
                s = "彝族";
                break;
            case 8:
                s = "壮族";
                break;
            case 9:
                s = "布依族";
                break;
            case 10:
                s = "朝鲜族";
                break;
            case 11:
                s = "满族";
                break;
            case 12:
                s = "侗族";
                break;
            case 13:
                s = "瑶族";
                break;
            case 14:
                s = "白族";
                break;
            case 15:
                s = "土家族";
                break;
            case 16:
                s = "哈尼族";
                break;
            case 17:
                s = "哈萨克族";
                break;
            case 18:
                s = "傣族";
                break;
            case 19:
                s = "黎族";
                break;
            case 20:
                s = "僳僳族";
                break;
            case 21:
                s = "佤族";
                break;
            case 22:
                s = "畲族";
                break;
            case 23:
                s = "高山族";
                break;
            case 24:
                s = "拉祜族";
                break;
            case 25:
                s = "水族";
                break;
            case 26:
                s = "东乡族";
                break;
            case 27:
                s = "纳西族";
                break;
            case 28:
                s = "景颇族";
                break;
            case 29:
                s = "柯尔克孜族";
                break;
            case 30:
                s = "土族";
                break;
            case 31:
                s = "达斡尔族";
                break;
            case 32:
                s = "仫佬族";
                break;
            case 33:
                s = "羌族";
                break;
            case 34:
                s = "布朗族";
                break;
            case 35:
                s = "撒拉族";
                break;
            case 36:
                s = "毛难族";
                break;
            case 37:
                s = "仡佬族";
                break;
            case 38:
                s = "锡伯族";
                break;
            case 39:
                s = "阿昌族";
                break;
            case 40:
                s = "普米族";
                break;
            case 41:
                s = "塔吉克族";
                break;
            case 42:
                s = "怒族";
                break;
            case 43:
                s = "乌孜别克族";
                break;
            case 44:
                s = "俄罗斯族";
                break;
            case 45:
                s = "鄂温克族";
                break;
            case 46:
                s = "崩龙族";
                break;
            case 47:
                s = "保安族";
                break;
            case 48:
                s = "裕固族";
                break;
            case 49:
                s = "京族";
                break;
            case 50:
                s = "塔塔尔族";
                break;
            case 51:
                s = "独龙族";
                break;
            case 52:
                s = "鄂伦春族";
                break;
            case 53:
                s = "赫哲族";
                break;
            case 54:
                s = "门巴族";
                break;
            case 55:
                s = "珞巴族";
                break;
            case 56:
                s = "基诺族";
                break;
            default:
                s = "少数民族";
                break;

        }
        return s;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns 0 at once when already connected, without checking that the IDs match the open
     * device. Otherwise it returns -1 when no USB device matches or when connectDevice fails.
     * deviceId is updated before connecting, so it holds the found device's ID even after a failed
     * connect.
     */
    public int open(int vendorId, int productId) {
        if (connected) {
            return 0;
        }

        // Thread ID 1 is treated as the main thread; opening there only logs a warning and goes
        // on.
        if ((Thread.currentThread()).getId() == 1L) {
            Logger.warn("", "do not open it in main thread!");
        }

        DevicesManager devicesManager = DevicesManager.getInstance();
        UsbTransportDevice usbTransportDevice = devicesManager.getUsbDevice(vendorId, productId);
        if (usbTransportDevice == null) {
            Logger.error("", "device not found");
            return -1;
        } else {
            deviceId = usbTransportDevice.getId();
        }

        if (devicesManager.connectDevice(deviceId)) {
            setProtocol();
            connected = true;
            Logger.info("", "open ok");
            return 0;
        } else {
            Logger.error("", "device connect fail");
            return -1;
        }
    }

    /**
     * The three arguments do not affect the call; it always opens the fixed vendor and product
     * pair given here.
     */
    public int open(int i, String str, String str1) {
        return open(0x400, 0xC35A);
    }

    public boolean open() {
        // Turns the int result into a boolean that is true only for 0.
        return open(0x5678, 0x1434) == 0;
    }

    /**
     * Returns whatever usbRead returns into the caller's buffer, or -1 when not connected.
     */
    public int read(byte[] datas) {
        if (connected) {
            setProtocol();
            return protocol.usbRead(datas);
        } else {
            Logger.error("", "device has not opened");
            return -1;
        }
    }

    /**
     * Passes straight through to the protocol's USB write with the given length, or returns -1
     * when not open.
     */
    public int write(byte[] datas, int length) {
        if (connected) {
            setProtocol();
            return protocol.usbWrite(datas, length);
        } else {
            Logger.error("", "device has not opened");
            return -1;
        }
    }
}
