/*
 * Turns byte arrays into spaced upper-case hex text; an empty array gives an empty string and a
 * null array throws NullPointerException.
 */
package com.zalratec.ble.util;

/**
 * Hex text for logs and scan-record matching.
 */
public final class HexUtils {

    /**
     * Each byte as two upper-case hex digits, one space between bytes: {0x02, 0x01} gives "02 01".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            if (text.length() > 0) {
                text.append(' ');
            }
            // With a byte argument, %X prints negative values in unsigned form, so (byte) 0xE2
            // gives "E2", not "FFFFFFE2".
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
