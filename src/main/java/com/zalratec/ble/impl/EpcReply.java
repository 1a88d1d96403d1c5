/*
 * Holds one inventoried tag's values as given; the arrays are stored and returned without copying,
 * so a caller's changes show through.
 */
package com.zalratec.ble.impl;

/**
 * One tag seen by an inventory: its PC, its EPC and the RSSI in dB.
 */
public class EpcReply {
  private byte[] pc;
  private byte[] epc;
  private float rssi;

  public EpcReply(byte[] pc, byte[] epc, float rssi) {
    this.pc = pc;
    this.epc = epc;
    this.rssi = rssi;
  }

  public byte[] getPc() {
    return pc;
  }

  public byte[] getEpc() {
    return epc;
  }

  public float getRssi() {
    return rssi;
  }
}
