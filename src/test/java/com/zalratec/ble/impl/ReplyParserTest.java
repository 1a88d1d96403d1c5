/*
 * Feeds raw bytes to a ReplyParser in chosen chunks and checks what feed returns at each step,
 * then the reply taken out. PRESS and RELEASE are 9-byte frames, eight bytes of framing around a
 * one-byte payload, laid out as ReaderStandIn.frame builds them.
 */
package com.zalratec.ble.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The frame rules with no device behind them. The reader's button frames carry fixed CRCs, so they
 * also check Crc16Util.crc16Ccitt.
 */
public class ReplyParserTest {
  private static final byte[] PRESS = {(byte) 0xBB, 0x01, (byte) 0xEB, 0x00, 0x01, 0x01, 0x7E, 0x07, 0x1B};
  private static final byte[] RELEASE = {(byte) 0xBB, 0x01, (byte) 0xEB, 0x00, 0x01, 0x00, 0x7E, 0x34, 0x2A};

  /**
   * JUnit makes a new test instance for each test, so each test starts with a fresh parser.
   */
  private final ReplyParser parser = new ReplyParser(false);

  @Test
  public void takesAReplyThatArrivesInTwoChunks() {
    // The first 4 of 9 bytes give 1; the other 5 complete the frame and give 3, after which
    // takeReply yields it.
    assertEquals(1, parser.feed(Arrays.copyOfRange(PRESS, 0, 4)));
    assertEquals(3, parser.feed(Arrays.copyOfRange(PRESS, 4, PRESS.length)));
    Reply reply = parser.takeReply();
    assertEquals(0x01, reply.getType());
    assertEquals((byte) 0xEB, reply.getCommand());
    assertArrayEquals(new byte[] {0x01}, reply.getPayload());
  }

  @Test
  public void takesTwoRepliesThatArriveInOne() {
    byte[] both = Arrays.copyOf(PRESS, PRESS.length + RELEASE.length);
    System.arraycopy(RELEASE, 0, both, PRESS.length, RELEASE.length);
    // With two frames in one chunk, feed gives 2 and only the first reply is taken. The following
    // empty feed gives 3 and brings up the second, which was already buffered.
    assertEquals(2, parser.feed(both));
    assertArrayEquals(new byte[] {0x01}, parser.takeReply().getPayload());
    assertEquals(3, parser.feed(new byte[0]));
    assertArrayEquals(new byte[] {0x00}, parser.takeReply().getPayload());
  }

  @Test
  public void refusesABadHeaderEndByteOrCrc() {
    // Each case changes one byte of PRESS: the header byte, the end byte at index 6, and the last
    // CRC byte. They are expected to give -1, -2 and -3, each on a fresh parser.
    assertEquals(-1, new ReplyParser(false).feed(withByte(0, (byte) 0xBC)));
    assertEquals(-2, new ReplyParser(false).feed(withByte(6, (byte) 0x7F)));
    assertEquals(-3, new ReplyParser(false).feed(withByte(8, (byte) 0x1C)));
  }

  private static byte[] withByte(int index, byte value) {
    byte[] frame = PRESS.clone();
    frame[index] = value;
    return frame;
  }
}
