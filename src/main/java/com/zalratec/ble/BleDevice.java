/*
 * Transport view of one BLE peripheral: connect with a DeviceCallback, send raw bytes, and receive
 * incoming bytes through onData.
 */
package com.zalratec.ble;

import android.content.Context;

public interface BleDevice {
    interface DeviceCallback {
        void onConnect();
        void onDisconnect();
        void onData(byte[] bytes);
    }

    String getName();
    String getAddress();
    int getRssi();
    void disconnect();
    void connect(Context context, DeviceCallback listener);
    void send(byte[] bytes);
}
