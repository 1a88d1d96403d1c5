/*
 * Checked exception carrying an integer code alongside its message.
 */
package com.zalratec.ble;

public class ReaderError extends Exception {
  private int code;

  public ReaderError(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

}
