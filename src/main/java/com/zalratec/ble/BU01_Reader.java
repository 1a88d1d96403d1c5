/*
 * Declares the operations of a BU01 BLE reader: connection control, reader settings and tag
 * commands. It also declares the byte constants used as their arguments. Each command returns void
 * and delivers its outcome to a per-command callback, which receives an int errorCode followed by
 * any value read. Connection events come through Callback, and button events come through the
 * listener given to setBtnCallback.
 */
package com.zalratec.ble;

import android.content.Context;

import com.zalratec.ble.impl.EpcReply;

import java.util.List;

public interface BU01_Reader {
    String getName();

    String getAddress();

    int getRssi();

    /**
     * Callback reports when the link is established or lost; isConnecting and isConnected let
     * callers check the state in between.
     */
    void connect(Context context, Callback listener);

    void disconnect();

    boolean isConnecting();

    boolean isConnected();

    void getVersion(GetVersionCallback callback);

    void getBandArea(GetBandAreaCallback callback);

    /**
     * area takes one of the AREA_ constants below.
     */
    void setBandArea(SetBandAreaCallback callback, byte area);

    void getChannel(GetChannelCallback callback);

    void setChannel(SetChannelCallback callback, byte channel);

    void getPower(GetPowerCallback callback);

    /**
     * POWER_MIN and POWER_MAX bound power, from 0x0F to 0x19 (15 to 25).
     */
    void setPower(SetPowerCallback callback, byte power);

    void singleInventory(SingleInventoryCallback callback);

    /**
     * mask identifies the tag to act on, and the readTag, writeTag, killTag, lockTag,
     * getTagTemperature and lightUpLEDTag commands take the same kind of mask.
     */
    void selectTag(SelectTagCallback callback, byte[] mask);

    /**
     * target is a BANK_ constant, offset and length locate the region within that bank, and
     * password accompanies the request.
     */
    void readTag(ReadTagCallback callback, byte[] password, byte[] mask, byte target, short offset, short length);

    void writeTag(WriteTagCallback callback, byte[] password, byte[] mask, byte target, short offset, short length, byte[] data);

    void killTag(KillTagCallback callback, byte[] password, byte[] mask);

    /**
     * target takes a LOCK_OBJECT_ constant and lock takes a LOCK_ACTION_ constant.
     */
    void lockTag(LockTagCallback callback, byte[] password, byte[] mask, byte target, byte lock);

    void getBattery(GetBatteryCallback callback);

    void getBuzzer(GetBuzzerCallback callback);

    /**
     * buzzer takes BUZZER_OPEN or BUZZER_CLOSE.
     */
    void setBuzzer(SetBuzzerCallback callback, byte buzzer);

    void getTagTemperature(GetTagTCallback callback, byte[] password, byte[] mask);

    void setReaderName(SetReaderNameCallback callback, byte[] name);

    /**
     * on takes LIGHT_OPEN or LIGHT_CLOSE.
     */
    void setLightIndicator(SetLightIndicatorCallback callback, byte lightId, byte on, byte flashInterval);

    void getLightIndicator(GetLightIndicatorCallback callback);

    void setSerialNumber(SetSerialNumberCallback callback, long serialNumber);

    void getSerialNumber(GetSerialNumberCallback callback);

    void lightUpLEDTag(LightUpLEDTagCallback callback, byte[] password, byte[] mask);

    /**
     * The listener hears button presses and releases, which arrive without any request from the
     * caller.
     */
    void setBtnCallback(OnBtnCallback listener);

    /**
     * The same three values are reported back by getQueryParameters.
     */
    void setQueryParameters(SetQueryParametersCallback callback, byte session, byte target, byte q);

    void getQueryParameters(GetQueryParametersCallback callback);

    /**
     * state takes PA_OPEN or PA_CLOSE, and the callback reports a status byte.
     */
    void controlPA(ControlPACallback callback, byte state);

    /**
     * Connection events for connect, as opposed to the per-command result callbacks below.
     */
    interface Callback {
        void onConnect();

        void onDisconnect();
    }

    interface GetVersionCallback {
        void onResult(int errorCode, String version);
    }

    interface GetBandAreaCallback {
        void onResult(int errorCode, byte area);
    }

    interface SetBandAreaCallback {
        void onResult(int errorCode);
    }

    interface GetChannelCallback {
        void onResult(int errorCode, byte channelValue);
    }

    interface SetChannelCallback {
        void onResult(int errorCode);
    }

    interface GetPowerCallback {
        void onResult(int errorCode, byte powerValue);
    }

    interface SetPowerCallback {
        void onResult(int errorCode);
    }

    /**
     * A single inventory round can report several tags at once, hence the list.
     */
    interface SingleInventoryCallback {
        void onResult(int errorCode, List<EpcReply> epcReplies);
    }

    interface SelectTagCallback {
        void onResult(int errorCode);
    }

    interface ReadTagCallback {
        void onResult(int errorCode, byte[] bytes);
    }

    interface WriteTagCallback {
        void onResult(int errorCode);
    }

    interface KillTagCallback {
        void onResult(int errorCode);
    }

    interface LockTagCallback {
        void onResult(int errorCode);
    }

    interface GetBatteryCallback {
        void onResult(int errorCode, int percent);
    }

    interface GetBuzzerCallback {
        void onResult(int errorCode, byte status);
    }

    interface SetBuzzerCallback {
        void onResult(int errorCode);
    }

    interface GetTagTCallback {
        void onResult(int errorCode, byte[] bytes);
    }

    interface SetReaderNameCallback {
        void onResult(int errorCode);
    }

    interface SetLightIndicatorCallback {
        void onResult(int errorCode);
    }

    interface GetLightIndicatorCallback {
        void onResult(int errorCode, byte lightId, byte on, byte flashInterval);
    }

    interface SetSerialNumberCallback {
        void onResult(int errorCode);
    }

    interface GetSerialNumberCallback {
        void onResult(int errorCode, long serialNumber);
    }

    interface LightUpLEDTagCallback {
        void onResult(int errorCode);
    }

    interface OnBtnCallback {
        void onBtnPress();

        void onBtnRelease();
    }

    interface SetQueryParametersCallback {
        void onResult(int errorCode);
    }

    interface GetQueryParametersCallback {
        void onResult(int errorCode, byte session, byte target, byte q);
    }

    interface ControlPACallback {
        void onResult(int errorCode, byte status);
    }

    /**
     * Fields declared in an interface are implicitly public static final.
     */
    byte INFO_VERSION = 0x05;

    /**
     * Region codes for setBandArea, also the values returned by getBandArea.
     */
    byte AREA_KOREA = 0x11;
    byte AREA_US1 = 0x21;
    byte AREA_US2 = 0x22;
    byte AREA_EUROPE = 0x31;
    byte AREA_JAPAN = 0x41;
    byte AREA_CHINA1 = 0x51;
    byte AREA_CHINA2 = 0x52;

    byte POWER_MIN = 0x0F;
    byte POWER_MAX = 0x19;

    byte BUZZER_OPEN = 0x01;
    byte BUZZER_CLOSE = 0x00;

    byte LIGHT_OPEN = 0x01;
    byte LIGHT_CLOSE = 0x00;

    /**
     * Memory bank numbers of an EPC Gen2 tag, used as the target of readTag and writeTag.
     */
    byte BANK_RFU = 0x00;
    byte BANK_EPC = 0x01;
    byte BANK_TID = 0x02;
    byte BANK_USER = 0x03;

    /**
     * Lock targets for lockTag, paired with one of the LOCK_ACTION_ values.
     */
    byte LOCK_OBJECT_EPC = 0x00;
    byte LOCK_OBJECT_USER = 0x01;
    byte LOCK_OBJECT_ACC_PWD = 0x02;
    byte LOCK_OBJECT_KILL_PWD = 0x03;

    byte LOCK_ACTION_UNLOCK = 0x00;
    byte LOCK_ACTION_LOCK = 0x01;
    /**
     * LOCK_PERM is the permanent variant of LOCK.
     */
    byte LOCK_ACTION_LOCK_PERM = 0x02;

    /**
     * Here the open value is 0x00 and the close value is 0x01, the reverse of the buzzer and light
     * constants.
     */
    byte PA_OPEN = 0x00;
    byte PA_CLOSE = 0x01;

}
