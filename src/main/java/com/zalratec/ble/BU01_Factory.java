/*
 * Static entry points that build a BU01 scanning service, or a reader for a known Bluetooth
 * address without scanning.
 */
package com.zalratec.ble;

import android.content.Context;

import com.zalratec.ble.impl.BU01ServiceImpl;

public final class BU01_Factory {

  public static BU01_Service bu01(Context context, BU01_Service.Callback listener) {
    return new BU01ServiceImpl(context, listener);
  }

  public static BU01_Reader bu01ByAddress(Context context, String address) {
    // No scan starts here, so the null callback, which only the scan listener uses, is never
    // called.
    BU01ServiceImpl service = new BU01ServiceImpl(context, null);
    return service.connectByAddress(address);
  }
}
