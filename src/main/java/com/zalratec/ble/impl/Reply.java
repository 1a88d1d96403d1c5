package com.zalratec.ble.impl;

/**
 * One parsed frame: frame byte 1 as type, byte 2 as command, plus the payload.
 */
public class Reply {
  private byte type;
  private byte command;
  private byte[] payload;

  public Reply(byte type, byte command, byte[] payload) {
    this.type = type;
    this.command = command;
    this.payload = payload;
  }

  public byte getType() {
    return type;
  }

  public byte getCommand() {
    return command;
  }

  public byte[] getPayload() {
    return payload;
  }
}
