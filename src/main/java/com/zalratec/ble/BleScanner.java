/*
 * Starts and stops scans for readers, reporting finds to a ScanListener.
 */
package com.zalratec.ble;

public interface BleScanner {
    interface ScanListener {
        void onDeviceFound(BleDevice device);
    }

    void scanForBleReader();

    void stopScan();
}
