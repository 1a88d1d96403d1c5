/*
 * Each test builds the ReaderStandIn with one tag, connects through the main looper, sends
 * commands and reads the recorded callback arguments from results. A command's result appears only
 * after the looper runs. Refusals such as -201, -202 and the -101 for out-of-range query
 * parameters are read straight from results without idling. Robolectric's looper clock also drives
 * the 2000 ms reply timeout. A test must let one command finish before sending the next, since a
 * second command sent while the first waits is refused with -202.
 */
package com.zalratec.ble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.zalratec.ble.impl.EpcReply;
import com.zalratec.ble.stubs.ReaderStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each use of the library from BU01_Factory through the project's classes to the reader stand-in,
 * then the rules that every command rests on. Each callback's arguments are recorded as one list.
 */
@RunWith(RobolectricTestRunner.class)
public class BU01ReaderTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private static final String NAME = "UHF reader";
    private static final String OTHER = "11:22:33:44:55:66";
    private static final byte[] OTHER_RECORD = {0x02, 0x01, 0x06, 0x03, 0x03, 0x0D, 0x18};
    private static final byte[] PC = {0x30, 0x00};
    private static final byte[] EPC = {(byte) 0xE2, 0x00, 0x47, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x01};
    private static final byte[] UNKNOWN = {0x01, 0x02};
    private static final byte[] PASSWORD = new byte[4];

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<List<Object>> results = new ArrayList<>();
    private ReaderStandIn device;
    private BU01_Reader reader;
    private final BU01_Reader.Callback link = new BU01_Reader.Callback() {
        public void onConnect() {
            got("connect");
        }

        public void onDisconnect() {
            got("disconnect");
        }
    };

    private final BU01_Reader.OnBtnCallback button = new BU01_Reader.OnBtnCallback() {
        public void onBtnPress() {
            got("press");
        }

        public void onBtnRelease() {
            got("release");
        }
    };

    @Before
    public void setUp() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // ReaderStandIn names the remote device and hooks its GATT connections when it is
        // constructed, so it must exist before bu01ByAddress looks the address up;
        // readerFromAKnownAddress expects that name.
        device = new ReaderStandIn(ADDRESS, NAME, "V2.0.4 build 2026-11", 87);
        // The user bank is the fourth array, six bytes 0x10 to 0x15; readTag and writeTag work on
        // its words 1 and 2, that is bytes 2 to 5. The two temperature bytes come back unchanged
        // from getTagTemperature.
        device.addTag(new ReaderStandIn.Tag(PC, EPC, new byte[] {100, 80, 0, 0}, new byte[] {0x01, 0x2C},
                new byte[8], new byte[16], new byte[8], new byte[] {0x10, 0x11, 0x12, 0x13, 0x14, 0x15}));
        reader = BU01_Factory.bu01ByAddress(context, ADDRESS);
    }

    private void got(Object... values) {
        results.add(asList(values));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and gives the last callback's arguments. */
    private List<Object> run() {
        idle();
        // With nothing recorded this throws IndexOutOfBoundsException; if the command gave no
        // callback, an older entry such as the "connect" list comes back and the assertion fails
        // on it.
        return results.get(results.size() - 1);
    }

    private void connect() {
        reader.connect(context, link);
        // Running the looper delivers onConnect, so the link is up before the test sends its first
        // command.
        idle();
    }

    /** Advertises the reader and another device during the scan, then again after stopScan. */
    private void scan(Consumer<BU01_Service> start) {
        BU01_Service service = BU01_Factory.bu01(context, found -> got(found.getName(), found.getAddress(), found.getRssi()));
        start.accept(service);
        // ReaderStandIn.advertise feeds both legacy and LE scan callbacks, so exactly one entry
        // per device shows that each advertisement is reported once.
        device.advertise(-48);
        ReaderStandIn.advertise(OTHER, -70, OTHER_RECORD);
        // The advertisement after stopScan must add nothing; the expected lists hold only entries
        // from before it.
        service.stopScan();
        device.advertise(-48);
    }

    @Test
    public void scanForBleReportsEveryAdvertiser() {
        scan(BU01_Service::scanForBle);
        // OTHER is expected with a null name and its -70 RSSI.
        assertEquals(asList(asList(NAME, ADDRESS, -48), asList(null, OTHER, -70)), results);
    }

    @Test
    public void scanForBleReaderReportsOnlyTheReadersRecord() {
        // Only the reader's advertisement, which begins with ReaderStandIn's RECORD_START, may
        // match; OTHER's record must be dropped.
        scan(BU01_Service::scanForBleReader);
        assertEquals(asList(asList(NAME, ADDRESS, -48)), results);
    }

    @Test
    public void scanForBU01BleReaderReportsOnlyServiceFFB0() {
        scan(BU01_Service::scanForBU01BleReader);
        assertEquals(asList(asList(NAME, ADDRESS, -48)), results);
    }

    /** In airplane mode the adapter gives no LE scanner, as while Bluetooth is still turning on. */
    @Test
    public void scanStartedOnceBluetoothIsOnAfterTheServiceWasMade() {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        BU01_Service service = BU01_Factory.bu01(context, found -> got(found.getAddress()));
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // The scan starts only after airplane mode is off, so the one expected address shows the
        // service still scans although it had no scanner when it was made.
        service.scanForBU01BleReader();
        device.advertise(-48);
        assertEquals(asList(asList(ADDRESS)), results);
    }

    @Test
    public void readerFromAKnownAddress() {
        // Before any scan the RSSI is expected to be 0, and the name is the one ReaderStandIn gave
        // the remote device.
        assertEquals(asList(NAME, ADDRESS, 0), asList(reader.getName(), reader.getAddress(), reader.getRssi()));
        // An address with only three parts is expected to throw at once instead of failing later.
        assertThrows(IllegalArgumentException.class, () -> BU01_Factory.bu01ByAddress(context, "C0:FF:EE"));
    }

    @Test
    public void connectAndDisconnect() {
        reader.connect(context, link);
        // isConnecting holds from connect until the looper has delivered onConnect, then
        // isConnected takes over.
        assertTrue(reader.isConnecting());
        assertEquals(asList("connect"), run());
        assertTrue(reader.isConnected());
        assertFalse(reader.isConnecting());
        reader.disconnect();
        assertEquals(asList("disconnect"), run());
        assertFalse(reader.isConnected());
    }

    @Test
    public void versionSplitAcrossNotifications() {
        connect();
        reader.getVersion(this::got);
        // The version string is 20 bytes, so its 28-byte reply frame reaches the app as one
        // notification of 20 bytes and one of 8; the result must join them.
        assertEquals(asList(0, "V2.0.4 build 2026-11"), run());
    }

    @Test
    public void bandArea() {
        connect();
        reader.setBandArea(this::got, BU01_Reader.AREA_EUROPE);
        assertEquals(asList(0), run());
        reader.getBandArea(this::got);
        assertEquals(asList(0, BU01_Reader.AREA_EUROPE), run());
        reader.setBandArea(this::got, (byte) 0x33);
        // 0x33 is none of the AREA_ codes that ReaderStandIn accepts; it answers error 0x0E, and
        // -101 is expected.
        assertEquals(asList(-101), run());
    }

    @Test
    public void channel() {
        connect();
        reader.setChannel(this::got, (byte) 7);
        assertEquals(asList(0), run());
        reader.getChannel(this::got);
        assertEquals(asList(0, (byte) 7), run());
    }

    @Test
    public void power() {
        connect();
        reader.setPower(this::got, (byte) 20);
        assertEquals(asList(0), run());
        reader.getPower(this::got);
        assertEquals(asList(0, (byte) 20), run());
        reader.setPower(this::got, (byte) (BU01_Reader.POWER_MAX + 1));
        // ReaderStandIn refuses any power outside POWER_MIN..POWER_MAX, counted in tenths, with
        // error 0x0E, so -101 is expected whichever side refuses it.
        assertEquals(asList(-101), run());
    }

    /** The tag frame ends in the notification that holds the whole end frame too. */
    @Test
    public void singleInventoryWithTheEndFrameJoinedToATagFrame() {
        connect();
        reader.singleInventory(this::got);
        // The tag frame is 26 bytes (8 + 2 PC + 12 EPC + 4 RSSI) and the end frame is 9, making 35
        // bytes. The second notification holds tag bytes 20 to 25 and then the whole end frame.
        List<Object> result = run();
        assertEquals(0, result.get(0));
        EpcReply tag = (EpcReply) ((List<?>) result.get(1)).get(0);
        assertEquals(1, ((List<?>) result.get(1)).size());
        assertArrayEquals(PC, tag.getPc());
        assertArrayEquals(EPC, tag.getEpc());
        assertEquals(-20.9f, tag.getRssi(), 0.0f);
    }

    @Test
    public void inventoryRefusedAsBusyLeavesThePendingOnesTags() {
        connect();
        // While answering is off, the first inventory's frames are held back, so it stays pending
        // and the second inventory is refused at once with -202 and no list.
        device.setAnswering(false);
        reader.singleInventory(this::got);
        reader.singleInventory(this::got);
        assertEquals(asList(-202, null), results.get(results.size() - 1));
        // Turning answering on sends the held frames in order; the pending inventory must then
        // still end with its one tag.
        device.setAnswering(true);
        assertEquals(1, ((List<?>) run().get(1)).size());
    }

    @Test
    public void inventoryStartedFromTheLastOnesCallbackKeepsItsTags() {
        connect();
        // Only the inner call records anything, so run() gives the inner inventory's result, which
        // must still hold its one tag after the outer call has returned.
        reader.singleInventory((code, tags) -> reader.singleInventory(this::got));
        assertEquals(1, ((List<?>) run().get(1)).size());
    }

    @Test
    public void selectTag() {
        connect();
        reader.selectTag(this::got, EPC);
        assertEquals(asList(0), run());
        // ReaderStandIn keeps the mask from the select payload, its length in bits divided by
        // eight: 96 bits for this 12-byte EPC.
        assertArrayEquals(EPC, device.getSelectedMask());
    }

    @Test
    public void readTag() {
        connect();
        reader.readTag(this::got, PASSWORD, EPC, BU01_Reader.BANK_USER, (short) 1, (short) 2);
        List<Object> result = run();
        assertEquals(0, result.get(0));
        // Word offset 1, count 2: ReaderStandIn copies user bytes 2 up to 6 exclusive, which are
        // 0x12 to 0x15.
        assertArrayEquals(new byte[] {0x12, 0x13, 0x14, 0x15}, (byte[]) result.get(1));
    }

    @Test
    public void writeTag() {
        connect();
        byte[] data = {0x0A, 0x0B, 0x0C, 0x0D};
        reader.writeTag(this::got, PASSWORD, EPC, BU01_Reader.BANK_USER, (short) 1, (short) 2, data);
        assertEquals(asList(0), run());
        reader.readTag(this::got, PASSWORD, EPC, BU01_Reader.BANK_USER, (short) 1, (short) 2);
        // The four bytes written over user words 1 and 2 must read back unchanged.
        assertArrayEquals(data, (byte[]) run().get(1));
    }

    /** With no tag seen, the reader's 0x15 end frame gives -204. */
    @Test
    public void killTag() {
        connect();
        reader.killTag(this::got, PASSWORD, EPC);
        assertEquals(asList(0), run());
        reader.singleInventory(this::got);
        // The kill removes the tag from ReaderStandIn, so the inventory gets only its closing 0x15
        // frame.
        assertEquals(asList(-204, null), run());
    }

    @Test
    public void lockTag() {
        connect();
        reader.lockTag(this::got, PASSWORD, EPC, BU01_Reader.LOCK_OBJECT_USER, BU01_Reader.LOCK_ACTION_LOCK);
        assertEquals(asList(0), run());
        reader.lockTag(this::got, PASSWORD, UNKNOWN, BU01_Reader.LOCK_OBJECT_USER, BU01_Reader.LOCK_ACTION_LOCK);
        // UNKNOWN matches no tag's EPC, so ReaderStandIn answers 0x15, which gives -204.
        assertEquals(asList(-204), run());
    }

    @Test
    public void battery() {
        connect();
        reader.getBattery(this::got);
        // 87 is the battery level given to ReaderStandIn's constructor.
        assertEquals(asList(0, 87), run());
    }

    @Test
    public void buzzer() {
        connect();
        reader.setBuzzer(this::got, BU01_Reader.BUZZER_OPEN);
        assertEquals(asList(0), run());
        reader.getBuzzer(this::got);
        assertEquals(asList(0, BU01_Reader.BUZZER_OPEN), run());
    }

    @Test
    public void tagTemperature() {
        byte[] cold = {0x03, 0x04};
        // The second tag has a 2-byte EPC, two zero temperature bytes and no banks.
        device.addTag(new ReaderStandIn.Tag(PC, cold, new byte[4], new byte[2]));
        connect();
        reader.getTagTemperature(this::got, PASSWORD, EPC);
        List<Object> result = run();
        assertEquals(0, result.get(0));
        assertArrayEquals(new byte[] {0x01, 0x2C}, (byte[]) result.get(1));
        reader.getTagTemperature(this::got, PASSWORD, cold);
        // ReaderStandIn finds the cold tag and answers with its two zero temperature bytes; the
        // test expects that reply to come back as -204 with no data.
        assertEquals(asList(-204, null), run());
    }

    @Test
    public void readerName() {
        connect();
        reader.setReaderName(this::got, "Dock 7".getBytes());
        assertEquals(asList(0), run());
        // Clearing drops the "connect" and set entries, so only scan reports are compared.
        results.clear();
        scan(BU01_Service::scanForBleReader);
        // ReaderStandIn renames the device on the set command and advertise writes the current
        // name into the record, so the scan reports the new name.
        assertEquals(asList(asList("Dock 7", ADDRESS, -48)), results);
    }

    @Test
    public void lightIndicator() {
        connect();
        reader.setLightIndicator(this::got, (byte) 2, BU01_Reader.LIGHT_OPEN, (byte) 5);
        assertEquals(asList(0), run());
        reader.getLightIndicator(this::got);
        assertEquals(asList(0, (byte) 2, BU01_Reader.LIGHT_OPEN, (byte) 5), run());
    }

    @Test
    public void serialNumberKeepsTheLow32Bits() {
        connect();
        reader.setSerialNumber(this::got, 0x1_8000_0001L);
        assertEquals(asList(0), run());
        reader.getSerialNumber(this::got);
        // 0x1_8000_0001 is expected back as 0x8000_0001 (2147483649): bit 32 is dropped, and the
        // top bit of the 32 kept is not read back as a sign.
        assertEquals(asList(0, 0x8000_0001L), run());
    }

    @Test
    public void lightUpLEDTag() {
        connect();
        reader.lightUpLEDTag(this::got, PASSWORD, EPC);
        assertEquals(asList(0), run());
        reader.lightUpLEDTag(this::got, PASSWORD, UNKNOWN);
        assertEquals(asList(-204), run());
    }

    @Test
    public void readerButtonWhileIdle() {
        connect();
        reader.setBtnCallback(button);
        // Clearing leaves only what the button produces; ReaderStandIn sends the press and the
        // release as separate notifications.
        results.clear();
        device.pushButton();
        idle();
        assertEquals(asList(asList("press"), asList("release")), results);
    }

    /** Out of range, -101 comes at once and the reader keeps what it had. */
    @Test
    public void queryParameters() {
        connect();
        reader.setQueryParameters(this::got, (byte) 2, (byte) 1, (byte) 4);
        assertEquals(asList(0), run());
        reader.setQueryParameters(this::got, (byte) 4, (byte) 1, (byte) 4);
        assertEquals(asList(-101), results.get(results.size() - 1));
        reader.getQueryParameters(this::got);
        assertEquals(asList(0, (byte) 2, (byte) 1, (byte) 4), run());
    }

    @Test
    public void controlPA() {
        connect();
        reader.controlPA(this::got, BU01_Reader.PA_CLOSE);
        // ReaderStandIn's PA reply echoes the byte sent, and the callback passes it on after 0.
        assertEquals(asList(0, BU01_Reader.PA_CLOSE), run());
    }

    @Test
    public void commandBeforeConnectGets201() {
        reader.getVersion(this::got);
        // results.get(0) is read without running the looper, so the refusal must be delivered at
        // once.
        assertEquals(asList(-201, null), results.get(0));
    }

    @Test
    public void commandWhileAnotherIsPendingGets202() {
        connect();
        reader.getBattery(this::got);
        reader.getBuzzer(this::got);
        // A refused call gets the zero of its value type: (byte) 0 here, 0 for the battery's int,
        // and null for object results such as the version or the tag list.
        assertEquals(asList(-202, (byte) 0), results.get(results.size() - 1));
        assertEquals(asList(0, 87), run());
    }

    @Test
    public void silentReaderGives301After2000Ms() {
        connect();
        device.setAnswering(false);
        reader.getBattery(this::got);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(asList("connect"), results.get(results.size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // Nothing is recorded after 1999 ms; one more millisecond reaches 2000 and gives -301.
        assertEquals(asList(-301, 0), results.get(results.size() - 1));
    }

    /** The waiting call ends with the link, and its timeout can't cut short the next link's command. */
    @Test
    public void linkDropEndsThePendingCommand() {
        connect();
        device.setAnswering(false);
        reader.getBattery(this::got);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        reader.disconnect();
        assertEquals(asList(-301, 0), run());
        connect();
        reader.getBuzzer(this::got);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(asList("connect"), results.get(results.size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The first command's timer fell due 2000 ms after it was sent, which is 1000 ms into this
        // command's wait. A -301 at that point would have failed the 1999 ms check.
        assertEquals(asList(-301, (byte) 0), results.get(results.size() - 1));
    }

    @Test
    public void errorFramesMapToErrorCodes() {
        connect();
        // Each row pairs the reader's error code with the result expected; 0x15 and 0x09 both give
        // -204.
        int[][] mapping = {{0x0E, -101}, {0x15, -204}, {0x1F, -205}, {0x09, -204}};
        for (int[] codes : mapping) {
            // ReaderStandIn answers only the next command with this error, then goes back to
            // normal answers.
            device.failNextWith(codes[0]);
            reader.setChannel(this::got, (byte) 1);
            assertEquals(asList(codes[1]), run());
        }
    }

    @Test
    public void buttonWhileACommandIsPendingReachesTheButtonCallback() {
        connect();
        reader.setBtnCallback(button);
        device.setAnswering(false);
        reader.getBattery(this::got);
        device.pushButton();
        idle();
        device.setAnswering(true);
        idle();
        // The button frames reach the button callback while the battery reply is held back, and
        // the battery result follows once answering is on again.
        assertEquals(asList(asList("connect"), asList("press"), asList("release"), asList(0, 87)), results);
    }
}
