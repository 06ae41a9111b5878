package com.telralix.insight.scan.hash.internal;

import java.nio.ByteBuffer;

/**
 * The counts that go with a class hash: superclasses (the super class other than Object, plus the interfaces),
 * fields, methods and instructions.
 */
public class JavaClassDigestStats
{
  private final int superclasses;

  private final int fields;

  private final int methods;

  private final int instructions;

  public JavaClassDigestStats(final int superclasses, final int fields, final int methods, final int instructions) {
    this.superclasses = superclasses;
    this.fields = fields;
    this.methods = methods;
    this.instructions = instructions;
  }

  /**
   * @return the four counts as big-endian ints
   */
  public byte[] toByteArray() {
    return ByteBuffer.allocate(16).putInt(superclasses).putInt(fields).putInt(methods).putInt(instructions).array();
  }
}
