/*
 * Stand-in for the reader device, the handheld UHF RFID reader that this library drives. The device
 * is not rebuilt: under Robolectric this class plays its part, advertising to running scans,
 * accepting the GATT link and answering each framed command from the state it was given or told.
 */
package com.zalratec.ble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.zalratec.ble.BU01_Reader;
import com.zalratec.ble.impl.Crc16Util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class ReaderStandIn {

    private static final UUID SERVICE = UUID.fromString("0000FFB0-0000-1000-8000-00805f9b34fb");
    private static final UUID CMD_LINE = UUID.fromString("0000FFB1-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA_LINE = UUID.fromString("0000FFB2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The start of the reader's advertisement, which BleScannerImpl matches: flags, the 16-bit
     * services FEE7 and FFB0, then manufacturer data that this stand-in ends with its address.
     */
    private static final byte[] RECORD_START = {0x02, 0x01, 0x06, 0x05, 0x02, (byte) 0xE7, (byte) 0xFE,
            (byte) 0xB0, (byte) 0xFF, 0x15, (byte) 0xFF, (byte) 0xB4, 0x00, (byte) 0xE7, (byte) 0xA2, (byte) 0xA7,
            (byte) 0xE5, (byte) 0xBE, (byte) 0xB7, 0x42, 0x44, 0x45, 0x00, 0x00, 0x00};

    private static final byte[] AREAS = {BU01_Reader.AREA_KOREA, BU01_Reader.AREA_US1, BU01_Reader.AREA_US2,
            BU01_Reader.AREA_EUROPE, BU01_Reader.AREA_JAPAN, BU01_Reader.AREA_CHINA1, BU01_Reader.AREA_CHINA2};

    private static final int TYPE_REPLY = 0x01;
    private static final int TYPE_TAG = 0x02;
    private static final int ERROR = 0xFF;
    private static final byte ERR_INVALID_PARAM = 0x0E;
    private static final byte ERR_NO_TAG = 0x15;

    /**
     * A tag in the reader's field. banks are in BANK_ order: reserved, EPC, TID, user.
     */
    public static class Tag {
        final byte[] pc;
        final byte[] epc;
        final byte[] rssi;
        final byte[] temperature;
        final byte[][] banks;

        public Tag(byte[] pc, byte[] epc, byte[] rssi, byte[] temperature, byte[]... banks) {
            this.pc = pc;
            this.epc = epc;
            this.rssi = rssi;
            this.temperature = temperature;
            this.banks = banks;
        }
    }

    private final BluetoothDevice device;
    private final String version;
    private final int battery;
    private final List<Tag> tags = new ArrayList<>();

    private byte area;
    private byte channel;
    private int powerTenths;
    private byte[] query = new byte[2];
    private byte buzzer;
    private byte[] light = new byte[3];
    private byte[] serialNumber = new byte[4];
    private byte pa;
    private byte[] selectedMask = new byte[0];

    private boolean answering = true;
    private Byte nextError;
    private final ByteArrayOutputStream held = new ByteArrayOutputStream();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic dataLine;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public ReaderStandIn(String address, String name, String version, int battery) {
        this.device = adapter().getRemoteDevice(address);
        this.version = version;
        this.battery = battery;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public void addTag(Tag tag) {
        tags.add(tag);
    }

    /**
     * The EPC mask of the last select command.
     */
    public byte[] getSelectedMask() {
        return selectedMask;
    }

    /**
     * Off: answers are held back, as from a reader that stopped answering; on again: they go out.
     */
    public void setAnswering(boolean answering) {
        this.answering = answering;
        if (answering) {
            notifyApp(held.toByteArray());
            held.reset();
        }
    }

    /**
     * The next command is answered with this error code instead.
     */
    public void failNextWith(int code) {
        nextError = (byte) code;
    }

    /**
     * A press and a release of the reader's button, each frame in a notification of its own.
     */
    public void pushButton() {
        notifyApp(frame(TYPE_REPLY, 0xEB, (byte) 0x01));
        notifyApp(frame(TYPE_REPLY, 0xEB, (byte) 0x00));
    }

    /**
     * Hands this reader's advertisement, with its address and current name, to every running scan.
     */
    public void advertise(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(RECORD_START);
        for (String part : device.getAddress().split(":")) {
            record.write(Integer.parseInt(part, 16));
        }
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        record.write(name.length + 1);
        record.write(0x09);
        record.writeBytes(name);
        advertise(device.getAddress(), rssi, record.toByteArray());
    }

    /**
     * Hands any advertiser's scan record to every running legacy and LE scan.
     */
    public static void advertise(String address, int rssi, byte[] record) {
        BluetoothAdapter adapter = adapter();
        BluetoothDevice from = adapter.getRemoteDevice(address);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(from, rssi, record);
        }
        ScanResult result = new ScanResult(from, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * A new GATT link: offers the reader service, watches what the app writes and reports the link.
     */
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {CMD_LINE, DATA_LINE}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        this.gatt = gatt;
        dataLine = service.getCharacteristic(DATA_LINE);
        received.reset();
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                receive(characteristic.getValue());
            }
        });
        shadow.addDiscoverableService(service);
        shadow.notifyConnection(device.getAddress());
    }

    /**
     * Joins written chunks into a frame; a whole frame with a good end byte and CRC is answered.
     */
    private void receive(byte[] chunk) {
        received.writeBytes(chunk);
        byte[] frame = received.toByteArray();
        if (frame.length < 5 || frame.length < word(frame, 3) + 8) {
            return;
        }
        received.reset();
        int length = word(frame, 3);
        short crc = Crc16Util.crc16Ccitt(frame, 1, length + 5);
        if (frame[0] == (byte) 0xBB && frame[length + 5] == 0x7E
                && frame[length + 6] == (byte) (crc >> 8) && frame[length + 7] == (byte) crc) {
            byte[] answer = answer(frame[2] & 0xFF, Arrays.copyOfRange(frame, 5, 5 + length));
            if (answering) {
                notifyApp(answer);
            } else {
                held.writeBytes(answer);
            }
        }
    }

    /**
     * The frames that answer one command, one after another.
     */
    private byte[] answer(int command, byte[] p) {
        if (nextError != null) {
            byte code = nextError;
            nextError = null;
            return frame(TYPE_REPLY, ERROR, code);
        }
        switch (command) {
            case 0x03:
                return reply(command, version.getBytes(StandardCharsets.UTF_8));
            case 0x06:
                return reply(command, area);
            case 0x07:
                for (byte known : AREAS) {
                    if (p[0] == known) {
                        area = p[0];
                        return done(command);
                    }
                }
                return frame(TYPE_REPLY, ERROR, ERR_INVALID_PARAM);
            case 0x11:
                return reply(command, channel);
            case 0x12:
                channel = p[0];
                return done(command);
            case 0x15:
                return reply(command, (byte) (powerTenths >> 8), (byte) powerTenths);
            case 0x16:
                if (word(p, 0) < BU01_Reader.POWER_MIN * 10 || word(p, 0) > BU01_Reader.POWER_MAX * 10) {
                    return frame(TYPE_REPLY, ERROR, ERR_INVALID_PARAM);
                }
                powerTenths = word(p, 0);
                return done(command);
            case 0x0C:
                // Select: four flag bytes, 0x20, the mask length in bits, a zero byte, the mask.
                selectedMask = Arrays.copyOfRange(p, 7, 7 + (p[5] & 0xFF) / 8);
                return done(command);
            case 0x0D:
                return reply(command, query);
            case 0x0E:
                query = p;
                return done(command);
            case 0x22:
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                for (Tag tag : tags) {
                    ByteArrayOutputStream seen = new ByteArrayOutputStream();
                    seen.writeBytes(tag.pc);
                    seen.writeBytes(tag.epc);
                    seen.writeBytes(tag.rssi);
                    frames.writeBytes(frame(TYPE_TAG, command, seen.toByteArray()));
                }
                frames.writeBytes(frame(TYPE_REPLY, ERROR, ERR_NO_TAG));
                return frames.toByteArray();
            case 0xE2:
                return reply(command, (byte) battery);
            case 0xE3:
                buzzer = p[0];
                return done(command);
            case 0xE6:
                return reply(command, buzzer);
            case 0xE5:
                shadowOf(device).setName(new String(p, StandardCharsets.UTF_8));
                return done(command);
            case 0xE7:
                light = p;
                return done(command);
            case 0xE8:
                return reply(command, light);
            case 0xE9:
                serialNumber = p;
                return done(command);
            case 0xEA:
                return reply(command, serialNumber);
            case 0xEC:
                pa = p[0];
                return reply(command, pa);
            default:
                return answerTag(command, p);
        }
    }

    /**
     * Commands on the tag whose EPC equals the mask. The access password takes four bytes; the mask
     * length follows as a count of bytes in two, or for the temperature as a count of bits in one.
     */
    private byte[] answerTag(int command, byte[] p) {
        boolean inBits = command == 0xE4;
        int at = inBits ? 5 : 6;
        int end = at + (inBits ? (p[4] & 0xFF) / 8 : word(p, 4));
        byte[] mask = Arrays.copyOfRange(p, at, end);
        Tag found = null;
        for (Tag tag : tags) {
            if (Arrays.equals(tag.epc, mask)) {
                found = tag;
            }
        }
        if (found == null) {
            return frame(TYPE_REPLY, ERROR, ERR_NO_TAG);
        }
        switch (command) {
            case 0x29: {
                // Bank, word offset, word count.
                int from = word(p, end + 1) * 2;
                return reply(command, Arrays.copyOfRange(found.banks[p[end]], from, from + word(p, end + 3) * 2));
            }
            case 0x46:
                System.arraycopy(p, end + 5, found.banks[p[end]], word(p, end + 1) * 2, word(p, end + 3) * 2);
                return done(command);
            case 0x65:
                tags.remove(found);
                return done(command);
            case 0xE4:
                return reply(command, found.temperature);
            default:
                // Lock and the LED light-up.
                return done(command);
        }
    }

    private static int word(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) << 8 | bytes[at + 1] & 0xFF;
    }

    private static byte[] done(int command) {
        return reply(command, (byte) 0x00);
    }

    private static byte[] reply(int command, byte... payload) {
        return frame(TYPE_REPLY, command, payload);
    }

    /**
     * BB, type, command, payload length in two bytes, payload, 7E, then the CRC of type..7E.
     */
    private static byte[] frame(int type, int command, byte... payload) {
        byte[] frame = new byte[payload.length + 8];
        frame[0] = (byte) 0xBB;
        frame[1] = (byte) type;
        frame[2] = (byte) command;
        frame[3] = (byte) (payload.length >> 8);
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        frame[payload.length + 5] = 0x7E;
        short crc = Crc16Util.crc16Ccitt(frame, 1, payload.length + 5);
        frame[payload.length + 6] = (byte) (crc >> 8);
        frame[payload.length + 7] = (byte) crc;
        return frame;
    }

    /**
     * Sends the bytes to the app as notifications of at most 20 bytes on the data line.
     */
    private void notifyApp(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 20) {
            dataLine.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            app.onCharacteristicChanged(gatt, dataLine);
        }
    }
}
