package com.zalratec.ble.impl;

/**
 * Reassembles frames: 0xBB, two bytes, a big-endian payload length, the payload, 0x7E, and a CRC
 * over byte 1 through the 0x7E. A 2-byte payload makes a 10-byte frame.
 */
class ReplyParser {
  private byte[] buffer = new byte[0];
  private int frameLength;
  private int lastResult = STATUS_ERR_1;
  private boolean ready;
  private boolean tagSeen;
  static final int TYPE_NONE = 0;
  static final int TYPE_COMMAND = 1;
  static final int TYPE_RESPONSE = 2;
  static final int TYPE_NOTIFY = 3;
  private boolean debugMode = false;

  private static final int STATUS_ERR_1 = -1;
  private static final int STATUS_ERR_2 = -2;
  private static final int STATUS_ERR_3 = -3;
  private static final int STATUS_ERR_4 = -4;

  ReplyParser(boolean debugMode) {
    this.debugMode = debugMode;
    if (debugMode) {
      buffer = new byte[0];
    }
  }

  boolean isDebugMode() {
    return this.debugMode;
  }

  /**
   * Call only after feed has accepted a complete frame. It removes that frame and keeps any bytes
   * that follow.
   */
  Reply takeReply() {
    byte[] packetRaw = new byte[buffer.length];
    int len = ((buffer[3] & 0xFF) << 8) + (buffer[4] & 0xFF);
    byte[] packetData = new byte[len];
    System.arraycopy(buffer, 5, packetData, 0, packetData.length);
    System.arraycopy(buffer, 0, packetRaw, 0, packetRaw.length);
    // buffer.length - len - 8, the bytes after this frame.
    byte[] remainBuffer = new byte[buffer.length - packetData.length - 9 + 1];
    System.arraycopy(buffer, 0 + len + 9 - 1, remainBuffer, 0, remainBuffer.length);
    buffer = remainBuffer;
    return new Reply(packetRaw[1], packetRaw[2], packetData);
  }

  /**
   * Whether feed has accepted a whole single-inventory frame (command 0x22) since this parser was
   * made.
   */
  boolean hasTag() {
    return tagSeen;
  }

  // Appends the bytes and checks the first buffered frame: 1 while it is incomplete,
  // a negative value when it is malformed
  int feed(byte[] data) {
    byte[] tempBuffer = new byte[buffer.length + data.length];
    System.arraycopy(buffer, 0, tempBuffer, 0, buffer.length);
    System.arraycopy(data, 0, tempBuffer, buffer.length, data.length);
    buffer = tempBuffer;

    if (buffer.length < 5) {
      return 1;
    }
    int len = ((buffer[3] & 0xFF) << 8) + (buffer[4] & 0xFF);
    if (buffer.length < len + 8) {
      return 1;
    }
    byte[] packet = new byte[len + 8];
    System.arraycopy(buffer, 0, packet, 0, packet.length);
    // -69 is 0xBB as a signed byte. A rejected frame is not removed, so later feeds check the same
    // bytes again.
    if (packet[0] != -69) {
      return -1;
    }
    if (packet[len + 5] != 126) {
      return -2;
    }
    // The CRC spans len + 5 bytes from index 1, which includes the 0x7E end byte.
    short checkSum = Crc16Util.crc16Ccitt(packet, 1, len + 5);
    if (packet[len + 6] != (byte) (checkSum >> 8) || packet[len + 7] != (byte) checkSum) {
      return -3;
    }
    if (packet[2] == 34) {
      tagSeen = true;
    }
    if (buffer.length > packet.length) {
      // more data follows the first frame
      return 2;
    }
    if (buffer.length == packet.length) {
      // 34 is 0x22 and -21 is 0xEB in byte 2.
      if (buffer[2] == 34) {
        if (buffer[1] == 3) {
          return 0;
        }
        return 2;
      }
      if (buffer[2] == -21) {
        return 3;
      }
      return 0;
    }
    return -4;
  }
}
