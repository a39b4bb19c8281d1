/*
 * Parses a fixed-layout device information block into a holder for the id, factory number,
 * interface flag, model and version strings. It also pads or cuts a hex id string to 16 characters
 * before a Commen conversion. getDeviceInfo slices the buffer at fixed offsets, decodes the text
 * fields as GB2312 and trims them, and logs each value. It then passes the pieces to the
 * constructor, which copies the id into the object's own 16-byte array.
 */
package com.pelvobex.com;

import android.text.TextUtils;

import com.pelvobex.SYDReader.Commen;
import com.pelvobex.SYDReader.Logger;

import java.util.Arrays;

public class DeviceInfo {
    public DeviceInfo(byte[] deviceId, byte factoryNo, byte useFlg,
            String deviceType, String softVersion, String hardwareVersion) {
        super();
        // Only the first 16 bytes of deviceId are copied into the field's own array, and a shorter
        // array makes arraycopy throw.
        System.arraycopy(deviceId, 0, this.deviceId, 0, 16);
        this.factoryNo = factoryNo;
        this.useFlg = useFlg;
        this.deviceType = deviceType;
        this.softVersion = softVersion;
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Returns null for a null or empty string. Otherwise the string is padded with '0' on the
     * right or cut to exactly 16 characters, so "AB12" becomes "AB12000000000000", and its
     * default-charset bytes go to Commen.str2bcdhfirst.
     */
    public static byte[] develop_to_16byte(String hexDevId) {
        if (TextUtils.isEmpty(hexDevId)) {
            return null;
        }
        // 如果未到16个字符则后面补0，否则截取前16个字符
        if (hexDevId.length() < 16) {
            StringBuffer sb = new StringBuffer();
            sb.append(hexDevId);
            for (int i = 0; i < 16 - hexDevId.length(); i++) {
                sb.append("0");
            }
            hexDevId = sb.toString();
        } else {
            hexDevId = hexDevId.substring(0, 16);
        }
        return Commen.str2bcdhfirst((hexDevId).getBytes());
    }

    /**
     * Expects at least 118 bytes: id at 0-15, factory number at 16, interface flag at 17, model at
     * 18-37, software version at 38-77 and hardware version at 78-117. Any exception, such as a
     * shorter buffer, is printed and null is returned.
     */
    public static DeviceInfo getDeviceInfo(byte[] deviceBuff) {
        // 这里对收到的数据buffer进行解析，得到id，factoryNo，useFlg，deviceType，softVersion，hardwareVersion数据进行打印
        // 分段解析
        DeviceInfo info = null;
        try {
            byte[] deviceId = new byte[16];
            byte[] deviceIdTemp = new byte[16];// 设备id的字节数组 16个字节
            for (int i = deviceIdTemp.length - 1; i > 0; i--) {
                deviceId[i] = 0;
                deviceIdTemp[i] = 0;
            }
            System.arraycopy(deviceBuff, 0, deviceIdTemp, 0, 16);
            int j;
            // Scans backward for the last non-zero id byte. The loop stops at index 1, so an
            // all-zero id leaves j at 0.
            for (j = deviceIdTemp.length - 1; j > 0; j--) {
                if (deviceIdTemp[j] != 0) {
                    break;
                }
            }
            // j becomes the count of bytes up to and including that last non-zero one, and the
            // copy right-aligns them in deviceId behind leading zeros. If bytes 0-9 are set and
            // 10-15 are zero, j is 10 and the bytes land at 6-15.
            j++;
            System.arraycopy(deviceIdTemp, 0, deviceId, 16 - j, j);
            Logger.debug("DeviceInfo", "设备id :");
            Commen.printhax(deviceId, 16, "DeviceInfo", 'e');
            System.out.println("设备id为" + new String(deviceId, "GB2312").trim());

            byte factoryNo = deviceBuff[16];
            System.out.println("厂家编码为 " + String.valueOf(factoryNo));
            byte useFlg = deviceBuff[17];
            System.out.println("接口标识为" + String.valueOf(useFlg));
            byte[] deviceType_byte = new byte[20];
            System.arraycopy(deviceBuff, 18, deviceType_byte, 0, 20);
            String deviceType = new String(deviceType_byte, "GB2312").trim();
            System.out.println("设备型号:" + String.valueOf(deviceType));
            byte[] softVersion_byte = new byte[40];
            System.arraycopy(deviceBuff, 38, softVersion_byte, 0, 40);
            String softVersion = new String(softVersion_byte, "GB2312").trim();
            System.out.println("软件版本:" + String.valueOf(softVersion));
            byte[] hardwareVersion_byte = new byte[40];
            System.arraycopy(deviceBuff, 78, hardwareVersion_byte, 0, 40);
            String hardwareVersion = new String(hardwareVersion_byte, "GB2312")
                    .trim();
            System.out.println("硬件版本:" + String.valueOf(hardwareVersion));
            info = new DeviceInfo(deviceId, factoryNo, useFlg, deviceType,
                    softVersion, hardwareVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns the internal array itself, so changes a caller makes to it are seen by this object.
     */
    public byte[] getDeviceId() {
        return deviceId;
    }

    public byte getFactoryNo() {
        return factoryNo;
    }

    public byte getUseFlg() {
        return useFlg;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    private byte[] deviceId = new byte[16];// 设备id
    private byte factoryNo;// 厂家编码
    private byte useFlg;// 接口标识
    private String deviceType;// 设备型号
    private String softVersion;// 软件版本
    private String hardwareVersion;// 硬件版本

    @Override
    public String toString() {
        return "DeviceInfo [mDeviceId=" + Arrays.toString(deviceId)
                + ", mFactoryNo=" + factoryNo + ", mUseFlg=" + useFlg
                + ", mDeviceType=" + deviceType + ", mSoftVersion="
                + softVersion + ", mHardwareVersion=" + hardwareVersion + "]";
    }

}
