/*
 * Adapts the generic BLE scanner to the BU01 service. Devices found by a scan are wrapped as
 * BU01ReaderImpl and handed to the caller's callback. connectByAddress builds a reader for an
 * address that is already known, without scanning.
 */
package com.zalratec.ble.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zalratec.ble.BleDevice;
import com.zalratec.ble.BU01_Reader;
import com.zalratec.ble.BU01_Service;
import com.zalratec.ble.ReaderError;

public class BU01ServiceImpl extends BleScannerImpl implements BU01_Service {

    public BU01ServiceImpl(Context context, final Callback callback) {
        super(context);

        setListener(new ScanListener() {
            @Override
            public void onDeviceFound(BleDevice device) {
                // callback must be non-null whenever a scan runs on this instance, because every
                // find is passed to it directly.
                callback.onDiscoverBleReader(new BU01ReaderImpl(device));
            }
        });
    }

    public BU01_Reader connectByAddress(String address) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        BluetoothDevice device = getAdapter().getRemoteDevice(address);
        if (device == null) {
            // ReaderError is checked, and sneakyThrow lets it escape without a throws clause.
            throw sneakyThrow(new ReaderError(-2, "Bluetooth is not found"));
        }

        // No scan result exists here to supply a signal strength, so rssi is 0.
        return new BU01ReaderImpl(new GattBleDevice(device, 0));
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
