package com.zalratec.ble.impl;

/**
 * One parsed frame: frame byte 1 as cmd, byte 2 as status, plus the payload.
 */
public class Reply {
  private byte cmd;
  private byte status;
  private byte[] data;

  public Reply(byte cmd, byte status, byte[] data) {
    this.cmd = cmd;
    this.status = status;
    this.data = data;
  }

  public byte getCmd() {
    return cmd;
  }

  public byte getStatus() {
    return status;
  }

  public byte[] getData() {
    return data;
  }
}
