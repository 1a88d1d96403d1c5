/*
 * Connects to one BU01 peripheral over GATT and moves bytes both ways. connect opens the link, and
 * a successful connection triggers service discovery. Discovery then locates the FFB0 service with
 * its FFB1 and FFB2 characteristics. Notifications are enabled on FFB1 first and, once that
 * descriptor write completes, on FFB2. Only after both writes does the listener's onConnect fire.
 * Every GATT callback is posted to the main looper, so the handle methods run one at a time on the
 * main thread. Outgoing bytes go to FFB2 in 20-byte chunks, one write at a time. Incoming
 * notifications from either characteristic go to onData, and any failure disconnects.
 */
package com.zalratec.ble.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalratec.ble.BleDevice;
import com.zalratec.ble.util.HexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GattBleDevice implements BleDevice {

  private static final UUID SERVICE_UUID = UUID.fromString("0000FFB0-0000-1000-8000-00805f9b34fb");
  private static final UUID CMD_CHARACTERISTIC_UUID = UUID.fromString("0000FFB1-0000-1000-8000-00805f9b34fb");
  private static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("0000FFB2-0000-1000-8000-00805f9b34fb");
  /**
   * 2902 is the standard Client Characteristic Configuration descriptor, written to switch
   * notifications on.
   */
  private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private BluetoothDevice device;
  private int rssi;
  /**
   * Set from connect until disconnect; a connect while it is set does nothing, not even replacing
   * the listener.
   */
  private BluetoothGatt gatt;
  private BluetoothGattService service;
  /**
   * Both characteristics are filled in during service discovery, so they are null until that
   * completes.
   */
  private BluetoothGattCharacteristic cmdCharacteristic;
  private BluetoothGattCharacteristic dataCharacteristic;
  private DeviceCallback listener;
  private Handler handler;
  /**
   * The chunks of the latest send not yet accepted by writeCharacteristic; the head is removed
   * only once a write is queued.
   */
  private List<byte[]> pendingChunks;

  public GattBleDevice(BluetoothDevice device, int rssi) {
    this.device = device;
    this.rssi = rssi;
    this.handler = new Handler(Looper.getMainLooper());
    this.pendingChunks = new ArrayList<byte[]>();
  }

  public String getName() {
    return device.getName();
  }

  public String getAddress() {
    return device.getAddress();
  }

  public int getRssi() {
    return rssi;
  }

  /**
   * autoConnect is false, so Android attempts a direct connection now instead of waiting for the
   * device to appear.
   */
  public synchronized void connect(Context context, DeviceCallback listener) {
    if (gatt == null) {
      this.listener = listener;
      gatt = device.connectGatt(context, false, gattCallback);
    }
  }

  /**
   * onDisconnect is posted, so it runs on the main thread after this returns, even when the caller
   * is already on it.
   */
  public synchronized void disconnect() {
    if (gatt != null) {
      gatt.disconnect();
      gatt.close();
      gatt = null;
      handler.post(new Runnable() {
        public void run() {
          listener.onDisconnect();
        }
      });
    }
  }

  /**
   * Must be called only after onConnect, because the chunks are written to dataCharacteristic.
   * Clearing first drops any unsent remainder of an earlier send. For example, 45 bytes become
   * chunks of 20, 20 and 5.
   */
  public void send(byte[] bytes) {
    pendingChunks.clear();
    for (int i = 0; i < bytes.length; i += 20) {
      byte[] data = new byte[Math.min(20, bytes.length - i)];
      System.arraycopy(bytes, i, data, 0, data.length);
      pendingChunks.add(data);
    }
    sendNextChunk();
  }

  /**
   * Only one chunk is in flight at a time; the next goes out from onCharacteristicWrite, because
   * Android accepts one outstanding GATT operation at a time. A refused write, as while a chunk of
   * the previous send awaits its callback, keeps its chunk queued for that callback to send.
   */
  private void sendNextChunk() {
    if (pendingChunks.size() > 0) {
      byte[] data = pendingChunks.get(0);
      // The value is set before the write request, and on a refused write the chunk stays at the
      // head for the next attempt.
      dataCharacteristic.setValue(data);
      if (gatt != null && gatt.writeCharacteristic(dataCharacteristic)) {
        pendingChunks.remove(0);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hashCode both follow the wrapped BluetoothDevice, which compares by address, so
    // rssi plays no part.
    if (o instanceof GattBleDevice) {
      GattBleDevice other = (GattBleDevice) o;
      return other.device.equals(this.device);
    }
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return device.hashCode();
  }

  @Override
  public String toString() {
    return device.getAddress() + " - " + device.getName();
  }

  /**
   * GATT callbacks arrive on a Bluetooth binder thread and are handed to the main thread, so they
   * never run concurrently with each other.
   */
  private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

    public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
      handler.post(new Runnable() {
        public void run() {
          handleConnectionState(status, newState);
        }
      });
    }

    public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          handleServicesDiscovered(status);
        }
      });
    }

    public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
      handler.post(new Runnable() {
        public void run() {
          handleDescriptorWrite(descriptor, status);
        }
      });
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      // The value is read here rather than in the posted runnable, where a later notification
      // could have replaced the characteristic's value.
      final byte[] data = characteristic.getValue();
      handler.post(new Runnable() {
        public void run() {
          handleNotification(data);
        }
      });
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
      final byte[] data = characteristic.getValue();
      handler.post(new Runnable() {
        @Override
        public void run() {
          handleCharacteristicWrite(data, status);
        }
      });
    }
  };

  /**
   * A failed status or a drop to disconnected closes the link. A connection leads on to discovery,
   * whose outcome arrives in handleServicesDiscovered. Other states are ignored.
   */
  private void handleConnectionState(int status, int newState) {
    if (status != BluetoothGatt.GATT_SUCCESS) {
      onFailure();
    } else {
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        gatt.discoverServices();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        onFailure();
      }
    }
  }

  /**
   * Each missing piece is logged through logError, which also disconnects. On success only the
   * FFB1 notification is requested, because the FFB2 request must wait for that descriptor write
   * to complete.
   */
  private void handleServicesDiscovered(int status) {
    if (status != BluetoothGatt.GATT_SUCCESS) {
      onFailure();
    } else {
      service = gatt.getService(SERVICE_UUID);
      if (service == null) {
        logError("ACS Service cannot be found");
        return;
      }

      cmdCharacteristic = service.getCharacteristic(CMD_CHARACTERISTIC_UUID);
      if (cmdCharacteristic == null) {
        logError("CMD LINE Characteristic cannot be found");
        return;
      }

      dataCharacteristic = service.getCharacteristic(DATA_CHARACTERISTIC_UUID);
      if (dataCharacteristic == null) {
        logError("DATA LINE Characteristic cannot be found");
        return;
      }

      if (!enableNotifications(cmdCharacteristic)) {
        logError("CMD LINE Characteristic set notification failed");
        return;
      }
    }
  }

  /**
   * Notifications need both the local enable and the descriptor write to the peripheral. The
   * result says whether Android accepted the write, whose completion arrives in
   * handleDescriptorWrite.
   */
  private boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
    gatt.setCharacteristicNotification(characteristic, true);
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    return gatt.writeDescriptor(descriptor);
  }

  /**
   * Drives the fixed order: after FFB1's descriptor completes FFB2's is written, and after FFB2's
   * the device is ready.
   */
  private void handleDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    if (status != BluetoothGatt.GATT_SUCCESS) {
      onFailure();
    } else {
      if (descriptor.getCharacteristic().getUuid().equals(CMD_CHARACTERISTIC_UUID)) {
        enableNotifications(dataCharacteristic);
      } else if (descriptor.getCharacteristic().getUuid().equals(DATA_CHARACTERISTIC_UUID)) {
        notifyReady();
      }
    }
  }

  /**
   * Notifications from FFB1 and FFB2 both reach onData as raw fragments; any reassembly into
   * frames happens in the listener.
   */
  private void handleNotification(byte[] data) {
    Log.i("ble", "onCharacteristicChange: <<- " + HexUtils.toHex(data));
    listener.onData(data);
  }

  /**
   * Every write completion, whatever its status, releases the next queued chunk.
   */
  private void handleCharacteristicWrite(byte[] data, int status) {
    Log.i("ble", "onCharacteristicWrite:  ->> " + HexUtils.toHex(data));
    sendNextChunk();
  }

  /**
   * Reached only after both descriptor writes have succeeded.
   */
  private void notifyReady() {
    listener.onConnect();
  }

  private void onFailure() {
    disconnect();
  }

  /**
   * format is a format string, so a literal % in it must be escaped. Every call also disconnects.
   */
  private void logError(String format, Object... args) {
    String msg = String.format(format, args);
    Log.w("ble", msg);
    disconnect();
  }
}
