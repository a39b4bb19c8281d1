/*
 * Holds the name filter used while scanning, the spaceless device names that connect compares
 * against, and the service and characteristic UUIDs each device subscription uses. The singleton
 * instance exists only so a static initializer can call the private helper that turns a 16-bit
 * short UUID into a full one.
 */
package com.jalvinor.bluetooth;

import java.util.UUID;

public final class BleConfig {


    /**
     * Passed to the scan rule as the name filter; two entries contain a space, which replaceBlank
     * strips before names are compared with the constants below.
     */
    public static final String[] AllDEVICE = new String[]{"Yuwell Glucose", "Tv221u-69200F02", "Yuwell BloodPressure"};
    /**
     * Must stay declared before oxygen_notify_uuid, whose initializer calls through it; static
     * fields initialise in textual order, so moving this below would leave it null there.
     */
    public static final BleConfig INSTANCE = new BleConfig();

    /**
     * 血压计名称
     */
    public static final String PRESS_DEVICE_NAME = "YuwellBloodPressure";

    /**
     * 血糖仪名称
     */
    public static final String GLUCOSE_DEVICE_NAME = "YuwellGlucose";

    /**
     * 血氧仪名称
     */
    public static final String OXYGEN_DEVICE_NAME = "Tv221u-69200F02";


    /**
     * 血压计服务UUID
     */
    public static UUID blood_pressure_service_uuid = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");

    /**
     * 血压计指示UUID
     */
    public static UUID blood_pressure_indicate_uuid = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");

    /**
     * 血糖仪服务UUID
     */
    public static UUID glucose_service_uuid = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");

    /**
     * 血糖仪指示UUID
     */
    public static UUID glucose_indicate_uuid = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb");


    /**
     * 血氧服务UUID
     */
    public static UUID oxygen_service_uuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    /**
     * 血氧指示UUID
     */
    public static UUID oxygen_indicate_uuid = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    /**
     * 血氧通知UUID
     */
    public static UUID oxygen_notify_uuid =  INSTANCE.convertFromInteger(0xffe4);


    // 将16位短UUID扩展为基于蓝牙基础UUID的完整UUID
    private UUID convertFromInteger(int i) {
        long MSB = 0x0000000000001000L;
        long LSB = 0x800000805f9b34fbL;
        long value = i & 4294967295L;
        // Shifts the short value into bits 32 to 47 and ORs in the base; 0xffe4 gives
        // 0000ffe4-0000-1000-8000-00805f9b34fb, equal to oxygen_indicate_uuid.
        return new UUID(MSB | (value << 32), LSB);
    }
}
