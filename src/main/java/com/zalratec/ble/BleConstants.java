/*
 * Fixed build constants for this library: debugging off, release build type, the bu01 model, and
 * version 0.1 with code 1.
 */
package com.zalratec.ble;

public final class BleConstants {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.zalratec.ble";
    public static final String BUILD_TYPE = "release";
    public static final String MODEL = "bu01";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1";
}
