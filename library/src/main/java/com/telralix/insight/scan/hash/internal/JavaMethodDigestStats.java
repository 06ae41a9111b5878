package com.telralix.insight.scan.hash.internal;

import java.nio.ByteBuffer;

/**
 * The counts that go with a method hash.
 */
public class JavaMethodDigestStats
{
  /**
   * @return the instruction count of the method as a big-endian int
   */
  public static byte[] asByteArray(final int instructions) {
    return ByteBuffer.allocate(4).putInt(instructions).array();
  }
}
