package com.zalratec.ble.impl;

/**
 * Reassembles frames: 0xBB, two bytes, a big-endian payload length, the payload, 0x7E, and a CRC
 * over byte 1 through the 0x7E. A 2-byte payload makes a 10-byte frame.
 */
class ReplyParser {
  private byte[] buffer = new byte[0];
  private int frameLength;
  private int lastResult = STATUS_BAD_HEADER;
  private boolean ready;
  private boolean tagSeen;
  static final int TYPE_NONE = 0;
  static final int TYPE_COMMAND = 1;
  static final int TYPE_RESPONSE = 2;
  static final int TYPE_NOTIFY = 3;
  private boolean inventory = false;

  private static final int STATUS_BAD_HEADER = -1;
  private static final int STATUS_BAD_END = -2;
  private static final int STATUS_BAD_CRC = -3;
  private static final int STATUS_TOO_SHORT = -4;

  ReplyParser(boolean inventory) {
    this.inventory = inventory;
    if (inventory) {
      buffer = new byte[0];
    }
  }

  boolean isInventory() {
    return this.inventory;
  }

  /**
   * Call only after feed has accepted a complete frame. It removes that frame and keeps any bytes
   * that follow.
   */
  Reply takeReply() {
    int len = ((buffer[3] & 0xFF) << 8) + (buffer[4] & 0xFF);
    byte[] packetData = new byte[len];
    System.arraycopy(buffer, 5, packetData, 0, packetData.length);
    Reply reply = new Reply(buffer[1], buffer[2], packetData);
    // The bytes after this frame.
    byte[] remainBuffer = new byte[buffer.length - len - 8];
    System.arraycopy(buffer, len + 8, remainBuffer, 0, remainBuffer.length);
    buffer = remainBuffer;
    return reply;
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
    // A rejected frame is not removed, so later feeds check the same bytes again.
    if (packet[0] != (byte) 0xBB) {
      return STATUS_BAD_HEADER;
    }
    if (packet[len + 5] != 0x7E) {
      return STATUS_BAD_END;
    }
    // The CRC spans len + 5 bytes from index 1, which includes the 0x7E end byte.
    short checkSum = Crc16Util.crc16Ccitt(packet, 1, len + 5);
    if (packet[len + 6] != (byte) (checkSum >> 8) || packet[len + 7] != (byte) checkSum) {
      return STATUS_BAD_CRC;
    }
    if (packet[2] == 0x22) {
      tagSeen = true;
    }
    if (buffer.length > packet.length) {
      // more data follows the first frame
      return 2;
    }
    if (buffer.length == packet.length) {
      if (buffer[2] == 0x22) {
        if (buffer[1] == TYPE_NOTIFY) {
          return 0;
        }
        return 2;
      }
      if (buffer[2] == (byte) 0xEB) {
        return 3;
      }
      return 0;
    }
    return STATUS_TOO_SHORT;
  }
}
