/*
 * Wraps the Android Bluetooth adapter to find readers in three ways. scanForBle reports every
 * advertiser. scanForBleReader keeps advertisements whose raw record begins with a fixed byte
 * prefix. scanForBU01BleReader uses the API 21 scanner and keeps results that advertise
 * SERVICE_UUID. A find becomes a GattBleDevice and goes to the listener from setListener, if one
 * is set. Each scan call sets useFilteredScan and bu01Only, and stopScan reads them to pick the
 * callback to stop, so it ends only the most recently started scan.
 */
package com.zalratec.ble.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import com.zalratec.ble.BleScanner;
import com.zalratec.ble.ReaderError;
import com.zalratec.ble.util.HexUtils;

import java.util.List;
import java.util.UUID;

public class BleScannerImpl implements BleScanner {

    /**
     * The same service UUID that GattBleDevice looks up after connecting; lollipopCallback matches
     * it against the advertised service UUIDs.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000FFB0-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private ScanListener listener;
    private Context context;
    /**
     * True only while the active scan uses the API 21 scanner with lollipopCallback.
     */
    private boolean useFilteredScan;
    /**
     * Tells stopScan whether the legacy scan was started with bu01Callback or with
     * allDevicesCallback.
     */
    private boolean bu01Only;

    public BleScannerImpl(Context context) {
        this.context = context;

        // Checked first, so construction fails with ReaderError code -1 on devices without BLE
        // before any adapter call.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw sneakyThrow(new ReaderError(-1, "BLE is not supported"));
        }

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();

        if (adapter == null) {
            throw sneakyThrow(new ReaderError(-1, "Bluetooth is not supported"));
        }

        // enable() only begins turning Bluetooth on, so the adapter may still be off when the
        // constructor returns.
        if (!adapter.isEnabled()) {
            adapter.enable();
        }

        // The LE scanner API exists from API 21; on older versions scanner stays null. While
        // Bluetooth is off the adapter gives none, so scanForBU01BleReader fetches it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner = adapter.getBluetoothLeScanner();
        }
    }

    BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Finds made while no listener is set are silently dropped by every callback.
     */
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void scanForBle() {
        useFilteredScan = false;
        bu01Only = false;
        adapter.startLeScan(allDevicesCallback);
    }

    public void scanForBleReader() {
        useFilteredScan = false;
        bu01Only = true;
        adapter.startLeScan(bu01Callback);
    }

    /**
     * A fresh scanner is fetched on every call, because the one taken in the constructor may be
     * null if Bluetooth was still off then.
     */
    public void scanForBU01BleReader() {
        bu01Only = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            useFilteredScan = true;
            scanner = adapter.getBluetoothLeScanner();
            // With null filters, every advertisement reaches lollipopCallback, which does the UUID
            // filtering itself.
            scanner.startScan(null, new ScanSettings.Builder().build(), lollipopCallback);
        } else {
            adapter.startLeScan(bu01Callback);
        }
    }

    /**
     * Stops the callback chosen by the last scan call; before any scan both flags are false, so
     * stopLeScan receives allDevicesCallback.
     */
    public void stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useFilteredScan) {
            scanner.stopScan(lollipopCallback);
        } else {
            if (bu01Only) {
                adapter.stopLeScan(bu01Callback);
            } else {
                adapter.stopLeScan(allDevicesCallback);
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private BluetoothAdapter.LeScanCallback allDevicesCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            GattBleDevice bleDevice = new GattBleDevice(device, rssi);
            if (listener != null) {
                listener.onDeviceFound(bleDevice);
            }
        }
    };

    private BluetoothAdapter.LeScanCallback bu01Callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The match compares text, so it relies on toHex producing the same space-separated,
            // upper-case form as this literal.
            if (HexUtils.toHex(scanRecord).startsWith("02 01 06 05 02 E7 FE B0 FF 15 FF B4 00 E7 A2 A7 E5 BE B7 42 44 45 00 00 00")) {
                GattBleDevice bleDevice = new GattBleDevice(device, rssi);
                if (listener != null) {
                    listener.onDeviceFound(bleDevice);
                }
            }
        }
    };

    private ScanCallback lollipopCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord != null) {
                    List<ParcelUuid> uuids = scanRecord.getServiceUuids();
                    if (uuids != null) {
                        // The device is reported once for each matching UUID entry in the record.
                        for (ParcelUuid uuid : uuids) {
                            if (SERVICE_UUID.equals(uuid.getUuid())) {
                                GattBleDevice bleDevice = new GattBleDevice(result.getDevice(), result.getRssi());
                                if (listener != null) {
                                    listener.onDeviceFound(bleDevice);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
}
