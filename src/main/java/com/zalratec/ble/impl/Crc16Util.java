/*
 * Two 16-bit CRC routines, both starting from 0xFFFF. crc16Ccitt shifts each byte in bit by bit,
 * most significant bit first, with polynomial 0x1021, over a slice of an array; ReplyParser uses
 * it to check a frame's two trailing bytes. crc16 folds a whole array byte by byte using shifts
 * and XORs instead of a bit loop.
 */
package com.zalratec.ble.impl;

public final class Crc16Util {

    /**
     * Requires offset + length to be at most data.length, or the array access throws; with length
     * 0 the result is 0xFFFF, which is (short) -1.
     */
    public static short crc16Ccitt(byte[] data, int offset, int length) {
        short crc = (short) 0xFFFF;
        int polynomial = 0x1021;

        for (int i = 0; i < length; i++) {
            // A negative byte is sign-extended, but the compound XOR into a short keeps only the
            // low 16 bits of b << 8, which equal (b & 0xFF) << 8.
            int b = data[offset + i];
            crc ^= b << 8;

            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    // The cast drops the bit shifted out above bit 15, keeping crc 16 bits wide.
                    crc = (short) ((crc << 1) ^ polynomial);
                } else {
                    crc <<= 1;
                }
            }
        }

        return crc;
    }

    public static short crc16(byte[] bytes) {
        int crc = 0xFFFF;

        for (byte b : bytes) {
            // With Java precedence this is (crc >> 8) | (((crc << 8) & 0xFFFF) ^ (b & 0xFF)), so
            // the byte and the old high byte meet in the low byte by OR.
            crc = ((short) (crc >> 8) | crc << 8) & 0xFFFF ^ b & 0xFF;

            crc = crc ^ (crc & 0xFF) >> 4;
            crc = crc ^ crc << 12 & 0xFFFF;
            crc = crc ^ (crc & 0xFF) << 5 & 0xFFFF;
        }

        // The int is narrowed to short, so results of 0x8000 and above come back negative.
        return (short) (crc & 0xFFFF);
    }

}
