/*
 * Scanning facade for BU01 readers; readers that are found are reported through
 * Callback.onDiscoverBleReader.
 */
package com.zalratec.ble;

public interface BU01_Service {
    interface Callback {
        void onDiscoverBleReader(BU01_Reader reader);
    }

    void scanForBle();

    void scanForBleReader();

    void stopScan();

    void scanForBU01BleReader();
}
