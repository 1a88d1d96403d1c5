/*
 * Drives a request and reply protocol over one BleDevice link: each public command builds a frame
 * with buildFrame, and sendFrame admits one command at a time by storing its ResultCallback in
 * pendingCallback, creating a ReplyParser and arming a 2000 ms timeout on the main looper.
 * Incoming bytes arrive in the onData callback set up by connect. While a parser exists, the bytes
 * are fed to it and finished replies go to the pending callback, with error replies mapped to
 * ReaderError codes. Outside a command, only two exact button frames are recognised. A reply, the
 * timeout task or a disconnect ends a pending call, and each clears pendingCallback before
 * invoking it, so it runs once. Single inventory gathers several tag frames in inventoryResults
 * and turns them into EpcReply objects through parseEpc and parseRssi.
 */
package com.zalratec.ble.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalratec.ble.BU01_Reader;
import com.zalratec.ble.BleDevice;
import com.zalratec.ble.ErrorCodes;
import com.zalratec.ble.ReaderError;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps exactly one BleDevice, and all the mutable state below belongs to that single link.
 */
public class BU01ReaderImpl implements BU01_Reader {

    /**
     * getSize must match the length of getBytes, because buildFrame allocates the frame from the
     * summed sizes before it writes any bytes.
     */
    interface CommandParam {
        int getSize();

        byte[] getBytes();
    }

    /**
     * Internal completion handler for sendFrame: error is null on success, and result may be null
     * when the error comes from the timeout or from sendFrame refusing the command.
     */
    interface ResultCallback {
        void onResult(ReaderError error, Reply result);
    }

    interface FrameListener {
        void onFrame(Reply frame);
    }

    /**
     * Fed to the parser after each taken reply, to ask for the next buffered reply without
     * supplying new bytes.
     */
    private static final byte[] EMPTY = new byte[0]; // empty data

    // button status
    private static final byte BTN_RELEASED = 0x00;
    /**
     * Compared both with the result of checkButtonFrame and with the first payload byte of 0xEB
     * replies.
     */
    private static final byte BTN_PRESSED = 0x01;
    private static final byte RESERVED_2 = 0x02;
    private static final byte RESERVED_3 = 0x03;

    // flag
    private static final byte FLAG_ONE = 0x01;
    private static final byte FLAG_ZERO = 0x00;

    // command codes
    private static final byte CMD_GET_VERSION = 0x03;
    private static final byte CMD_GET_BAND_AREA = 0x06;
    private static final byte CMD_SET_BAND_AREA = 0x07;

    private static final byte CMD_SELECT_TAG = 0x0C;
    private static final byte CMD_GET_QUERY = 0x0D;
    private static final byte CMD_SET_QUERY = 0x0E;

    private static final byte CMD_GET_CHANNEL = 0x11;
    private static final byte CMD_SET_CHANNEL = 0x12;
    private static final byte CMD_GET_POWER = 0x15;
    private static final byte CMD_SET_POWER = 0x16;

    /**
     * This code makes sendFrame build the parser in inventory mode, and it makes onData collect
     * replies instead of finishing on the first one.
     */
    private static final byte CMD_SINGLE_INVENTORY = 0x22;

    private static final byte CMD_READ_TAG = 0x29;
    private static final byte CMD_WRITE_TAG = 0x46;
    private static final byte CMD_KILL_TAG = 0x65;
    private static final byte CMD_LOCK_TAG = (byte) 0x82;

    private static final byte CMD_GET_BATTERY = (byte) 0xE2;
    private static final byte CMD_SET_BUZZER = (byte) 0xE3;
    private static final byte CMD_GET_TAG_TEMPERATURE = (byte) 0xE4;
    private static final byte CMD_SET_READER_NAME = (byte) 0xE5;
    private static final byte CMD_GET_BUZZER = (byte) 0xE6;
    private static final byte CMD_SET_LIGHT_INDICATOR = (byte) 0xE7;
    private static final byte CMD_GET_LIGHT_INDICATOR = (byte) 0xE8;
    private static final byte CMD_SET_SERIAL_NUMBER = (byte) 0xE9;
    private static final byte CMD_GET_SERIAL_NUMBER = (byte) 0xEA;
    private static final byte CMD_CONTROL_PA = (byte) 0xEC;
    private static final byte CMD_LIGHT_UP_LED_TAG = (byte) 0xED;

    /**
     * Command code of a reply that reports failure; its first payload byte is matched against the
     * ERR_ values in onData.
     */
    private static final byte CMD_ERROR = (byte) 0xff;

    private static final byte RESERVED_9 = 0x09;
    private static final byte RESERVED_16 = 0x10;
    private static final byte RESERVED_11 = 0x0B;

    private static final byte ERR_INVALID_PARAM = 0x0E;
    private static final byte RESERVED_18 = 0x12;
    private static final byte RESERVED_19 = 0x13;
    /**
     * Mapped to ERROR_204 only when the parser saw no tag; once a tag was seen, the error stays
     * null, so an inventory that found tags still succeeds.
     */
    private static final byte ERR_NO_TAG = 0x15;
    private static final byte RESERVED_24 = 0x18;

    private static final byte ERR_LOW_POWER = 0x1F;

    private static final byte SPARE_NEG_ONE = (byte) 0xff;

    /**
     * The link this reader owns; equals and hashCode are both based on it.
     */
    private BleDevice device;

    /**
     * Non-null only while a command is being parsed; its presence sends incoming data to frame
     * parsing instead of the button check.
     */
    private ReplyParser replyParser;
    /**
     * At most one command waits at a time; sendFrame refuses any new command with ERROR_202 while
     * this is set.
     */
    private ResultCallback pendingCallback;

    private boolean connecting;
    private boolean connected;
    /**
     * May be null; every button path checks it before calling.
     */
    private BU01_Reader.OnBtnCallback buttonCallback;

    /**
     * Bound to the main looper, so the timeout task runs there whatever thread sent the command.
     */
    private Handler handler;

    /**
     * Tag frames gathered during singleInventory; it is null outside that call, so onData then
     * adds nothing.
     */
    private List<Reply> inventoryResults;
    /**
     * Runs on the main looper after 2000 ms with no completed reply, or at once when the link
     * drops. It drops the parser and hands -301 to the waiting call exactly once, because the field
     * is cleared before invoking.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            replyParser = null;
            ResultCallback cb = pendingCallback;
            pendingCallback = null;
            ReaderError e = new ReaderError(ErrorCodes.ERROR_301, "Communicate timeout");
            if (cb != null) {
                cb.onResult(e, null);
            }
        }
    };

    BU01ReaderImpl(BleDevice bleDevice) {
        this.device = bleDevice;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Two readers are equal when their devices are equal; for other types it falls back to
     * identity through Object.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BU01ReaderImpl) {
            BU01ReaderImpl other = (BU01ReaderImpl) obj;
            return other.device.equals(this.device);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Hashes the same device that equals compares, keeping the two consistent.
        return device.hashCode();
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public int getRssi() {
        return device.getRssi();
    }

    @Override
    public void connect(Context context, BU01_Reader.Callback callback) {
        // Set before the device call and cleared by either device callback. The DeviceCallback
        // created here is the route by which data reaches the parser.
        this.connecting = true;
        this.device.connect(context, new BleDevice.DeviceCallback() {
            @Override
            public void onConnect() {
                BU01ReaderImpl.this.connecting = false;
                BU01ReaderImpl.this.connected = true;
                // A callback left over from an earlier link is dropped without being called, so
                // the new link starts free for sendFrame.
                BU01ReaderImpl.this.pendingCallback = null;
                if (callback != null) {
                    callback.onConnect();
                }
            }

            @Override
            public void onDisconnect() {
                // The flags are cleared before the caller's onDisconnect runs, so that listener
                // already sees the reader as not connected.
                BU01ReaderImpl.this.connecting = false;
                BU01ReaderImpl.this.connected = false;
                if (callback != null) {
                    callback.onDisconnect();
                }
                // The pending call gets the timeout's -301 now, and the posted timeout is cancelled,
                // so it cannot cut short a command sent on the next link.
                handler.removeCallbacks(timeoutTask);
                timeoutTask.run();
            }

            @Override
            public void onData(byte[] data) {
                // With no parser, only whole and exact button frames are understood. With a
                // parser, the chunk is fed and the result code picks the branch: 2 drains complete
                // replies in a loop, 0 or below finishes the command, and 3 delivers a button
                // reply.
                if (replyParser == null) {
                    // button information
                    int information = checkButtonFrame(data);
                    if (information == BTN_PRESSED && buttonCallback != null) {
                        buttonCallback.onBtnPress();
                    } else if (information == BTN_RELEASED && buttonCallback != null) {
                        buttonCallback.onBtnRelease();
                    }
                } else {
                    int appendResult = replyParser.feed(data);

                    if (appendResult == 2) {
                        // more data: cache and try parse
                        do {
                            Reply rep = replyParser.takeReply();

                            // Inventory replies accumulate. Only a TYPE_NOTIFY reply ends the
                            // call, and the callback then reads inventoryResults, which already
                            // contains this reply.
                            if (rep.getCommand() == CMD_SINGLE_INVENTORY) {
                                if (inventoryResults != null) {
                                    inventoryResults.add(rep);
                                }

                                if (rep.getType() == ReplyParser.TYPE_NOTIFY) {
                                    handler.removeCallbacks(timeoutTask);
                                    if (pendingCallback != null) {
                                        ResultCallback cb = pendingCallback;
                                        pendingCallback = null;
                                        cb.onResult(null, rep);
                                    }
                                }
                            } else if (rep.getCommand() == (byte)0xEB) {
                                if (rep.getPayload()[0] == BTN_PRESSED) {
                                    if (buttonCallback != null)
                                        buttonCallback.onBtnPress();
                                } else if (rep.getPayload()[0] == BTN_RELEASED) {
                                    if (buttonCallback != null)
                                        buttonCallback.onBtnRelease();
                                }
                            } else {
                                // Any other reply ends the pending call with the same error
                                // mapping as the final branch below, except that hasTag is asked
                                // of the parser at this moment.
                                handler.removeCallbacks(timeoutTask);
                                if (pendingCallback != null) {
                                    ResultCallback cb = pendingCallback;
                                    pendingCallback = null;

                                    ReaderError e = null;
                                    // An empty payload is reported as ERROR_303 before the command
                                    // code is checked, which also keeps the payload[0] reads below
                                    // within range.
                                    if ((rep.getPayload() == null) || (rep.getPayload().length <= 0)) {
                                        e = new ReaderError(ErrorCodes.ERROR_303, "Info content of reply is null");
                                    } else if (rep.getCommand() == CMD_ERROR) {
                                        switch (rep.getPayload()[0]) {
                                            case ERR_INVALID_PARAM:
                                                e = new ReaderError(ErrorCodes.ERROR_101, "Invalid parameter");
                                                break;
                                            case ERR_NO_TAG:
                                                if (!replyParser.hasTag()) {
                                                    e = new ReaderError(ErrorCodes.ERROR_204, "No tag");
                                                }
                                                break;
                                            case ERR_LOW_POWER:
                                                e = new ReaderError(ErrorCodes.ERROR_205, "Low power");
                                                break;
                                            default:
                                                // An unknown code is appended as two hex digits; for
                                                // example, a payload byte 0x09 gives the message
                                                // Operate failed09.
                                                e = new ReaderError(ErrorCodes.ERROR_204, "Operate failed" + String.format("%02X", rep.getPayload()[0]));
                                                break;
                                        }
                                    }

                                    cb.onResult(e, rep);
                                }
                            }

                            // Feeding EMPTY pulls the next buffered reply. The loop ends when the
                            // result is anything but 2, and that result then falls into the checks
                            // below.
                            appendResult = replyParser.feed(EMPTY);
                        } while (appendResult == 2);
                    }

                    // At 0 or below the command is over. The parser is dropped and the timeout
                    // cancelled even when no callback waits, so the next data goes to the button
                    // check.
                    if (appendResult <= 0) {
                        // parse finished
                        boolean hasTag = replyParser.hasTag();
                        Reply rep = replyParser.takeReply();
                        // The final reply joins the inventory list only when it is a notification
                        // and a tag was seen.
                        if (hasTag && rep.getType() == ReplyParser.TYPE_NOTIFY) {
                            if (inventoryResults != null) {
                                inventoryResults.add(rep);
                            }
                        }
                        replyParser = null;
                        handler.removeCallbacks(timeoutTask);
                        if (pendingCallback != null) {
                            ResultCallback cb = pendingCallback;
                            pendingCallback = null;

                            ReaderError e = null;
                            // A negative feed result is reported as ERROR_303 even though a reply
                            // was taken; a result of 0 goes on to the payload and error-code
                            // checks.
                            if (appendResult < 0) {
                                e = new ReaderError(ErrorCodes.ERROR_303, "Communicate failed");
                            } else if ((rep.getPayload() == null) || (rep.getPayload().length <= 0)) {
                                e = new ReaderError(ErrorCodes.ERROR_303, "Info content of reply is null");
                            } else if (rep.getCommand() == CMD_ERROR) {
                                switch (rep.getPayload()[0]) {
                                    case ERR_INVALID_PARAM:
                                        e = new ReaderError(ErrorCodes.ERROR_101, "Invalid parameter");
                                        break;
                                    case ERR_NO_TAG:
                                        if (!hasTag) {
                                            e = new ReaderError(ErrorCodes.ERROR_204, "No tag");
                                        }
                                        break;
                                    case ERR_LOW_POWER:
                                        e = new ReaderError(ErrorCodes.ERROR_205, "Low power");
                                        break;
                                    default:
                                        e = new ReaderError(ErrorCodes.ERROR_204, "Operate failed" + String.format("%02X", rep.getPayload()[0]));
                                        break;
                                }
                            }

                            cb.onResult(e, rep);
                        }
                    }

                    // A result of 3 hands over a button reply. The parser is released only when no
                    // command waits, so a command in flight keeps parsing its own reply.
                    if (appendResult == 3) {
                        Reply rep = replyParser.takeReply();
                        if (pendingCallback == null) {
                            replyParser = null;
                        }

                        if (rep.getPayload()[0] == BTN_PRESSED) {
                            if (buttonCallback != null)
                                buttonCallback.onBtnPress();
                        } else if (rep.getPayload()[0] == BTN_RELEASED) {
                            if (buttonCallback != null)
                                buttonCallback.onBtnRelease();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void disconnect() {
        // Only asks the device to disconnect; connected and the pending call change later, in
        // onDisconnect.
        this.device.disconnect();
    }

    @Override
    public boolean isConnecting() {
        return this.connecting;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void setBtnCallback(BU01_Reader.OnBtnCallback callback) {
        // Replaces any earlier listener; null stops button notifications, because each use checks
        // for null.
        this.buttonCallback = callback;
    }

    @Override
    public void getVersion(final BU01_Reader.GetVersionCallback callback) {
        // INFO_VERSION goes as a one-byte parameter. The whole payload is decoded with the
        // platform default charset and trimmed of surrounding whitespace.
        byte[] frame = buildFrame(CMD_GET_VERSION, byteParam(INFO_VERSION));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), null);
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK, new String(result.getPayload()).trim());
                }
            }
        });
    }

    @Override
    public void getBandArea(final BU01_Reader.GetBandAreaCallback callback) {
        // Answers with the first payload byte. On error the callback gets 0 as a placeholder, so
        // callers must check the code first.
        byte[] frame = buildFrame(CMD_GET_BAND_AREA);
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), (byte) 0x00);
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK, result.getPayload()[0]);
                }
            }
        });
    }

    @Override
    public void setBandArea(final BU01_Reader.SetBandAreaCallback callback, byte area) {
        // The area byte is sent as given; an invalid-parameter reply from the reader comes back as
        // ERROR_101.
        byte[] frame = buildFrame(CMD_SET_BAND_AREA, byteParam(area));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void getChannel(final BU01_Reader.GetChannelCallback callback) {
        byte[] frame = buildFrame(CMD_GET_CHANNEL);
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), (byte) 0x00);
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK, result.getPayload()[0]);
                }
            }
        });
    }

    @Override
    public void setChannel(final BU01_Reader.SetChannelCallback callback, byte channel) {
        // Sends the channel followed by a fixed zero byte, two info bytes in all.
        byte[] frame = buildFrame(CMD_SET_CHANNEL, byteParam(channel), byteParam((byte) 0x00));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void getPower(final BU01_Reader.GetPowerCallback callback) {
        byte[] frame = buildFrame(CMD_GET_POWER);
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), (byte) 0x00);
                } else {
                    // The first two payload bytes form a big-endian value in tenths: 0x00 0xC8 is
                    // 200, which is reported as 20. The division truncates, and the cast keeps
                    // only the low eight bits of the quotient.
                    int high = result.getPayload()[0] & 0xFF;
                    int low = result.getPayload()[1] & 0xFF;
                    int power = high << 8 | low;
                    callback.onResult(ErrorCodes.RESULT_OK, (byte) (power / 10));
                }
            }
        });
    }

    @Override
    public void setPower(final BU01_Reader.SetPowerCallback callback, byte power) {
        // Scaled by ten into a big-endian short, the inverse of getPower: a power of 20 is sent as
        // 200, bytes 0x00 0xC8.
        byte[] frame = buildFrame(CMD_SET_POWER, shortParam((short) (power * 10)));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    /**
     * Collects every tag frame until the notification that closes the call, then maps each frame
     * through parseEpc into the callback's list. With no collected frames, the callback gets an
     * empty list, not null.
     */
    @Override
    public void singleInventory(final BU01_Reader.SingleInventoryCallback callback) {
        // The list is replaced before sending, so results from an earlier inventory never mix in,
        // but not while a command is pending, as this call is then refused as busy.
        if (pendingCallback == null) {
            inventoryResults = new ArrayList<>();
        }
        byte[] frame = buildFrame(CMD_SINGLE_INVENTORY);
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), null);
                } else {
                    List<EpcReply> list = new ArrayList<>();
                    if (inventoryResults != null && inventoryResults.size() > 0) {
                        for (Reply tagFrame : inventoryResults) {
                            // parseEpc expects each frame's payload to hold the PC bytes, the EPC
                            // and four RSSI bytes.
                            list.add(parseEpc(tagFrame));
                        }
                    }
                    callback.onResult(ErrorCodes.RESULT_OK, list);
                }
                // The list is cleared on both success and error, so frames that arrive later are
                // not collected. A command pending by now (the one this call was refused for, or one
                // sent from the callback) keeps the list.
                if (pendingCallback == null) {
                    inventoryResults = null;
                }
            }
        });
    }

    @Override
    public void selectTag(final BU01_Reader.SelectTagCallback callback, byte[] epc) {
        // Sends a seven-byte header of fixed values whose sixth byte is the EPC length in bits,
        // followed by the EPC: a 12-byte EPC gives 0x60 there and 19 info bytes in total.
        byte[] frame = buildFrame(CMD_SELECT_TAG,
                bytesParam(new byte[]{FLAG_ONE, FLAG_ZERO, FLAG_ZERO, FLAG_ZERO, 0x20, (byte) (epc.length * 8), FLAG_ZERO}),
                bytesParam(epc));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void readTag(final BU01_Reader.ReadTagCallback callback, byte[] password, byte[] epcMask, byte memBank, short startAddress,
                        short wordCount) {
        // The info layout is password, mask length in bytes as a big-endian short, mask, memory
        // bank, start address and word count. A 4-byte password with a 12-byte mask gives
        // 4+2+12+1+2+2 = 23 info bytes. The payload is passed on unchanged as the read data.
        byte[] frame = buildFrame(CMD_READ_TAG,
                bytesParam(password), shortParam((short) epcMask.length), bytesParam(epcMask), byteParam(memBank),
                shortParam(startAddress), shortParam(wordCount));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), null);
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK, result.getPayload());
                }
            }
        });
    }

    @Override
    public void writeTag(final BU01_Reader.WriteTagCallback callback, byte[] password, byte[] epcMask, byte memBank, short startAddress,
                        short wordCount, byte[] data) {
        // Same layout as readTag, with the data bytes appended; wordCount and data.length are sent
        // independently of each other.
        byte[] frame = buildFrame(CMD_WRITE_TAG,
                bytesParam(password), shortParam((short) epcMask.length), bytesParam(epcMask), byteParam(memBank),
                shortParam(startAddress), shortParam(wordCount), bytesParam(data));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void killTag(final BU01_Reader.KillTagCallback callback, byte[] password, byte[] epcMask) {
        // Sends only the password, the two-byte mask length and the mask, with no memory bank or
        // address.
        byte[] frame = buildFrame(CMD_KILL_TAG, bytesParam(password), shortParam((short) epcMask.length),bytesParam(epcMask));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void lockTag(final BU01_Reader.LockTagCallback callback, byte[] password, byte[] epcMask, byte selectionMask, byte lockCommand) {
        // Same addressing as killTag, followed by the selection mask and the lock command as the
        // two final bytes.
        byte[] frame = buildFrame(CMD_LOCK_TAG, bytesParam(password), shortParam((short) epcMask.length), bytesParam(epcMask),
                bytesParam(new byte[]{selectionMask, lockCommand}));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void getBattery(final BU01_Reader.GetBatteryCallback callback) {
        // Answers with the first payload byte, or 0 as a placeholder on error.
        byte[] frame = buildFrame(CMD_GET_BATTERY);
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), 0x00);
                } else {
                    // The byte keeps its sign, so payload bytes 0x80..0xFF arrive as negative
                    // values.
                    callback.onResult(ErrorCodes.RESULT_OK, result.getPayload()[0]);
                }
            }
        });
    }

    @Override
    public void setBuzzer(final BU01_Reader.SetBuzzerCallback callback, byte enable) {
        // The enable byte is sent unchanged as the only info byte.
        byte[] frame = buildFrame(CMD_SET_BUZZER, byteParam(enable));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void getTagTemperature(final BU01_Reader.GetTagTCallback callback, byte[] password, byte[] epcMask) {
        // Unlike readTag, this sends the mask length in a single byte and in bits: a 12-byte mask
        // gives 96.
        byte[] frame = buildFrame(CMD_GET_TAG_TEMPERATURE, bytesParam(password), byteParam((byte) (epcMask.length * 8)), bytesParam(epcMask));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), null);
                } else {
                    // A payload whose first two bytes are both zero is reported as ERROR_204 with
                    // no data; otherwise the raw payload is passed on.
                    if ((result.getPayload()[0] == (byte)0x00) && (result.getPayload()[1] == (byte)0x00)) {
                        callback.onResult(ErrorCodes.ERROR_204, null);
                    } else {
                        callback.onResult(ErrorCodes.RESULT_OK, result.getPayload());
                    }
                }
            }
        });
    }

    @Override
    public void setReaderName(final BU01_Reader.SetReaderNameCallback callback, byte[] name) {
        // The name bytes are sent unmodified, with no terminator or length byte beyond the frame's
        // own size field.
        byte[] frame = buildFrame(CMD_SET_READER_NAME, bytesParam(name));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void getBuzzer(final BU01_Reader.GetBuzzerCallback callback) {
        // Answers with the first payload byte, or 0 on error.
        byte[] frame = buildFrame(CMD_GET_BUZZER);
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), (byte) 0);
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK, result.getPayload()[0]);
                }
            }
        });
    }

    @Override
    public void setLightIndicator(final BU01_Reader.SetLightIndicatorCallback callback, byte status, byte flashOn, byte flashOff) {
        // Three single bytes in the order status, flashOn, flashOff; getLightIndicator returns
        // payload bytes 0 to 2 in the same order.
        byte[] frame = buildFrame(CMD_SET_LIGHT_INDICATOR, byteParam(status), byteParam(flashOn), byteParam(flashOff));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void getLightIndicator(final BU01_Reader.GetLightIndicatorCallback callback) {
        byte[] frame = buildFrame(CMD_GET_LIGHT_INDICATOR);
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), (byte) 0, (byte) 0, (byte) 0);
                } else {
                    // The payload must hold at least three bytes for these reads.
                    callback.onResult(ErrorCodes.RESULT_OK, result.getPayload()[0], result.getPayload()[1], result.getPayload()[2]);
                }
            }
        });
    }

    @Override
    public void setSerialNumber(final BU01_Reader.SetSerialNumberCallback callback, long serialNumber) {
        // Only the low 32 bits of serialNumber are sent, big-endian; longParam drops the higher
        // bits.
        byte[] frame = buildFrame(CMD_SET_SERIAL_NUMBER, longParam(serialNumber));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void getSerialNumber(final BU01_Reader.GetSerialNumberCallback callback) {
        byte[] frame = buildFrame(CMD_GET_SERIAL_NUMBER);
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), 0L);
                } else {
                    // The first four payload bytes are read big-endian: 00 01 E2 40 gives 123456.
                    // Each byte is masked before widening to long, so a first byte of 0x80 or more
                    // still gives a positive result.
                    long firstByte = result.getPayload()[0] & 0xFF;
                    long secondByte = result.getPayload()[1] & 0xFF;
                    long thirdByte = result.getPayload()[2] & 0xFF;
                    long fourthByte = result.getPayload()[3] & 0xFF;
                    long serialNumber = (fourthByte) | (thirdByte << 8) | (secondByte << 16) | (firstByte << 24);
                    callback.onResult(ErrorCodes.RESULT_OK, serialNumber & 0xFFFFFFFFL);
                }
            }
        });
    }

    @Override
    public void lightUpLEDTag(final BU01_Reader.LightUpLEDTagCallback callback, byte[] password, byte[] epcMask) {
        // Reuses the readTag layout, with BANK_USER, start address 1 and word count 1 fixed.
        byte[] frame = buildFrame(CMD_LIGHT_UP_LED_TAG, bytesParam(password), shortParam((short) epcMask.length), bytesParam(epcMask),
                byteParam(BANK_USER), shortParam((short)0x01), shortParam((short)0x01));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void setQueryParameters(final BU01_Reader.SetQueryParametersCallback callback,
                                          byte session, byte targetFlag, byte q) {
        // The ranges are checked locally. An out-of-range value gets ERROR_101 synchronously, and
        // nothing is sent.
        if (session < 0 || session > 3 || targetFlag < 0 || targetFlag > 1 || q < 0 || q > 15) {
            callback.onResult(ErrorCodes.ERROR_101);
            return;
        }

        // The first byte ORs session into the low two bits of 0b11100000. The second byte packs
        // targetFlag into bit 7 and q into bits 3 to 6: session 2, targetFlag 1 and q 4 give 0xE2
        // and 0x80|0x20 = 0xA0.
        byte[] frame = buildFrame(CMD_SET_QUERY,
                byteParam((byte) (0b11100000 | session)),
                byteParam((byte) (targetFlag << 7 | q << 3)));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode());
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK);
                }
            }
        });
    }

    @Override
    public void getQueryParameters(final BU01_Reader.GetQueryParametersCallback callback) {
        byte[] frame = buildFrame(CMD_GET_QUERY);
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), (byte) 0, (byte) 0, (byte) 0);
                } else {
                    // Unpacks the setQueryParameters layout: from 0xE2 and 0xA0 it returns session
                    // 2, q (0xA0 & 0x78) >> 3 = 4 and targetFlag 1.
                    byte session = (byte) (result.getPayload()[0] & 0b00000011);
                    byte targetFlag = result.getPayload()[1];
                    byte q = (byte) ((targetFlag & 0b01111000) >> 3);
                    // The byte is sign-extended when promoted to int, so masking with 0x80 before
                    // the shift is what keeps targetFlag at 0 or 1.
                    targetFlag = (byte) ((targetFlag & 0b10000000) >> 7);
                    callback.onResult(ErrorCodes.RESULT_OK, session, targetFlag, q);
                }
            }
        });
    }

    @Override
    public void controlPA(final BU01_Reader.ControlPACallback callback, byte status) {
        // Returns the first payload byte; on error, 0xFF is passed as a placeholder.
        byte[] frame = buildFrame(CMD_CONTROL_PA, byteParam(status));
        sendFrame(frame, new ResultCallback() {
            @Override
            public void onResult(ReaderError e, Reply result) {
                if (e != null) {
                    callback.onResult(e.getCode(), (byte) 0xFF);
                } else {
                    callback.onResult(ErrorCodes.RESULT_OK, result.getPayload()[0]);
                }
            }
        });
    }

    /**
     * The frame is 0xBB, 0x00, the command code, a big-endian info size, the info bytes, 0x7E and
     * then a two-byte CRC. With no params, as in getBandArea, it is eight bytes: BB 00 06 00 00 7E
     * followed by the CRC.
     */
    private byte[] buildFrame(byte commandCode, CommandParam... params) {
        // A short, so putShort writes exactly two size bytes; the int sizes are narrowed by the
        // compound assignment.
        short infoSize = 0;
        for (CommandParam p : params) {
            infoSize += p.getSize();
        }
        ByteBuffer buffer = ByteBuffer.allocate(3 + 2 + infoSize + 3);
        buffer.put((byte) 0xbb);
        buffer.put((byte) 0x00);
        buffer.put(commandCode);
        buffer.putShort(infoSize);
        for (CommandParam p : params) {
            buffer.put(p.getBytes());
        }
        buffer.put((byte) 0x7e);
        // Given offset 1 and length 3 + 2 + infoSize, which spans from the byte after 0xBB up to
        // and including 0x7E, five bytes when the info field is empty.
        short crc16 = Crc16Util.crc16Ccitt(buffer.array(), 1, 3 + 2 + infoSize);
        buffer.putShort(crc16);
        return buffer.array();
    }

    /**
     * Refusals call back synchronously on the caller's thread, with ERROR_201 or ERROR_202, while
     * replies and timeouts arrive later through onData or the handler.
     */
    private void sendFrame(byte[] frame, ResultCallback callback) {
        if (!this.connected) {
            callback.onResult(new ReaderError(ErrorCodes.ERROR_201, "Device not opened"), null);
            return;
        }
        if (pendingCallback != null) {
            callback.onResult(new ReaderError(ErrorCodes.ERROR_202, "Device busy"), null);
            return;
        }
        // The callback, the parser and the timeout are all in place before device.send, so any
        // data for this command finds them set.
        pendingCallback = callback;
        // frame[2] is the command code placed there by buildFrame; only single inventory gets a
        // parser built with true.
        if (frame[2] == CMD_SINGLE_INVENTORY) {
            replyParser = new ReplyParser(true);
        } else {
            replyParser = new ReplyParser(false);
        }
        // The 2000 ms covers the whole exchange, not each chunk; it is removed only when a reply
        // finishes the call or when the link drops.
        handler.postDelayed(timeoutTask, 2000);
        device.send(frame);
    }

    /**
     * Combines two readings. The pairs (one, three) and (two, four) each become a dB figure,
     * 20·log10(value) minus the offset byte minus 63, which is turned into a linear amplitude. The
     * two amplitudes are combined as the root of their sum of squares and converted back to dB.
     * Equal pairs come out about 3 dB above either reading alone.
     */
    private float parseRssi(byte[] origin) {
        int one = origin[0] & 0xFF;
        int two = origin[1] & 0xFF;
        int three = origin[2] & 0xFF;
        int four = origin[3] & 0xFF;

        try {
            double ampl1 = 20 * Math.log10(one) - three - 33 - 30;
            double real1 = Math.pow(10, ampl1 / 20);

            double ampl2 = 20 * Math.log10(two) - four - 33 - 30;
            double real2 = Math.pow(10, ampl2 / 20);

            // A zero byte gives log10 of 0, negative infinity, so its amplitude is 0 and adds
            // nothing. If both bytes are zero, db is negative infinity, BigDecimal rejects it, and
            // the catch returns 0.
            double rms = Math.sqrt((Math.pow(real1, 2) + Math.pow(real2, 2)));

            double db = 20 * Math.log10(rms);

            BigDecimal b1 = new BigDecimal(db);
            // RoundingMode.UP rounds away from zero, so -61.23 becomes -61.3.
            return b1.setScale(1, RoundingMode.UP).floatValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The payload holds two PC bytes, then the EPC, then four RSSI bytes at the end. An 18-byte
     * payload gives 2 PC, 12 EPC and 4 RSSI bytes. A payload of 6 bytes or fewer gets an empty
     * EPC, and it must still hold four bytes for the RSSI copy.
     */
    private EpcReply parseEpc(Reply rep) {
        byte[] pc = new byte[2];
        byte[] epc;

        if ((rep.getPayload().length - pc.length - 4) > 0) {
            epc = new byte[(rep.getPayload().length - pc.length - 4)];
        } else {
            epc = new byte[0];
        }

        byte[] rssi = new byte[4];
        System.arraycopy(rep.getPayload(), 0, pc, 0, pc.length);
        System.arraycopy(rep.getPayload(), pc.length, epc, 0, epc.length);
        System.arraycopy(rep.getPayload(), rep.getPayload().length - rssi.length, rssi, 0, rssi.length);
        return new EpcReply(pc, epc, parseRssi(rssi));
    }

    /**
     * Matches the whole chunk against two fixed nine-byte frames that differ only in the sixth
     * byte and the last two. A chunk split across deliveries, or one carrying extra bytes, gives
     * -1.
     */
    private int checkButtonFrame(byte[] frame) {
        byte[] pressFrame = new byte[] {(byte) 0xbb, (byte) 0x01, (byte) 0xEB,
                (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0x7e, (byte) 0x07, (byte) 0x1b};
        byte[] releaseFrame = new byte[] {(byte) 0xbb, (byte) 0x01, (byte) 0xEB,
                (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x7e, (byte) 0x34, (byte) 0x2a};
        if (Arrays.equals(pressFrame, frame)) {
            return BTN_PRESSED;
        } else if (Arrays.equals(releaseFrame, frame)) {
            return BTN_RELEASED;
        } else {
            return -1;
        }
    }

    /**
     * One byte, written as given.
     */
    private static CommandParam byteParam(final byte p) {
        return new CommandParam() {
            @Override
            public int getSize() {
                return 1;
            }

            @Override
            public byte[] getBytes() {
                return new byte[]{p};
            }
        };
    }

    /**
     * Big-endian: 0x1234 is written as 12 34.
     */
    private static CommandParam shortParam(final short p) {
        return new CommandParam() {
            @Override
            public int getSize() {
                return 2;
            }

            @Override
            public byte[] getBytes() {
                return new byte[]{(byte) (p >> 8), (byte) p};
            }
        };
    }

    /**
     * Writes the low 32 bits big-endian: 123456 gives 00 01 E2 40, and bits above 31 are dropped.
     */
    private static CommandParam longParam(final long p) {
        return new CommandParam() {
            @Override
            public int getSize() {
                return 4;
            }

            @Override
            public byte[] getBytes() {
                return new byte[]{(byte) (p >> 24), (byte) (p >> 16), (byte) (p >> 8), (byte) p};
            }
        };
    }

    /**
     * Returns the caller's array itself, not a copy; its length is read when buildFrame sizes the
     * frame.
     */
    private static CommandParam bytesParam(final byte[] p) {
        return new CommandParam() {
            @Override
            public int getSize() {
                return p.length;
            }

            @Override
            public byte[] getBytes() {
                return p;
            }
        };
    }

    /**
     * Scales to tenths and truncates toward zero before the big-endian write: 12.56 gives 125,
     * bytes 00 7D.
     */
    private static CommandParam floatParam(final float p) {
        return new CommandParam() {
            @Override
            public int getSize() {
                return 2;
            }

            @Override
            public byte[] getBytes() {
                int o = (int) (p * 10);
                return new byte[]{(byte) (o >> 8), (byte) o};
            }
        };
    }

}
