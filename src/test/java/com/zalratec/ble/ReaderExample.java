/*
 * Runs the flow an app follows: scan until the reader is reported, stop the scan and connect. It
 * then sends one command at a time and runs the main looper after each, so that callback has fired
 * before the next command starts. Results are printed, not asserted. The EPC found by the
 * inventory reaches readTag through a one-element array.
 */
package com.zalratec.ble;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalratec.ble.impl.EpcReply;
import com.zalratec.ble.stubs.ReaderStandIn;
import com.zalratec.ble.util.HexUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README's example: the library used as an app would, against the reader stand-in in stubs/.
 * Robolectric is the Android host; idle() runs its main looper. Not part of the default test run:
 * mvn -B -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ReaderStandIn device = new ReaderStandIn("C0:FF:EE:00:00:01", "UHF reader", "V2.0.4 build 2026-11", 87);
        byte[] user = {0x12, 0x34, 0x56, 0x78};
        device.addTag(new ReaderStandIn.Tag(new byte[] {0x30, 0x00},
                new byte[] {(byte) 0xE2, 0x00, 0x47, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99},
                new byte[] {100, 80, 0, 0}, new byte[] {0x01, 0x2C}, new byte[8], new byte[16], new byte[8], user));

        List<BU01_Reader> found = new ArrayList<>();
        BU01_Service service = BU01_Factory.bu01(context, found::add);
        service.scanForBU01BleReader();
        device.advertise(-52);
        service.stopScan();
        // get(0) throws IndexOutOfBoundsException if the advertisement was not reported.
        BU01_Reader reader = found.get(0);
        System.out.println("found " + reader.getName() + " at " + reader.getAddress() + ", RSSI " + reader.getRssi());

        reader.connect(context, new BU01_Reader.Callback() {
            public void onConnect() {
                System.out.println("connected");
            }

            public void onDisconnect() {
                System.out.println("disconnected");
            }
        });
        idle();
        reader.getVersion((code, version) -> System.out.println("getVersion: " + code + ", " + version));
        idle();
        reader.setPower(code -> System.out.println("setPower 20: " + code), (byte) 20);
        idle();
        reader.getPower((code, power) -> System.out.println("getPower: " + code + ", " + power));
        idle();
        // A one-element array, because a lambda may only capture an effectively final variable;
        // the inventory callback fills it.
        final byte[][] epc = new byte[1][];
        reader.singleInventory((code, tags) -> {
            System.out.println("singleInventory: " + code);
            for (EpcReply tag : tags) {
                System.out.println("  EPC " + HexUtils.toHex(tag.getEpc()) + ", RSSI " + tag.getRssi() + " dB");
                epc[0] = tag.getEpc();
            }
        });
        // The looper must run here so the inventory callback has set epc[0]; otherwise readTag
        // would be passed null.
        idle();
        reader.readTag((code, bytes) -> System.out.println("readTag user 0..1: " + code + ", " + HexUtils.toHex(bytes)),
                new byte[4], epc[0], BU01_Reader.BANK_USER, (short) 0, (short) 2);
        idle();
        reader.disconnect();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
