/*
 * Records one try-catch block (start, end and handler labels, plus the caught type) and feeds it
 * to a ClassFileDigest. Each constructor sets the three label fields of its own ASM package and
 * nulls the other three.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.v71.Label;

class MethodTryCatchBlockData
  implements ClassFileData
{
  final Label asm71Start;

  final zz.org.objectweb.asm.Label start;

  final Label asm71End;

  final zz.org.objectweb.asm.Label end;

  final Label asm71Handler;

  final zz.org.objectweb.asm.Label handler;

  /**
   * Passed to the digester as given, null included.
   */
  final String type;

  MethodTryCatchBlockData(final Label asm71Start, final Label asm71End,
                          final Label asm71Handler, final String type)
  {
    this.asm71Start = asm71Start;
    this.start = null;
    this.asm71End = asm71End;
    this.end = null;
    this.asm71Handler = asm71Handler;
    this.handler = null;
    this.type = type;
  }

  MethodTryCatchBlockData(final zz.org.objectweb.asm.Label start, final zz.org.objectweb.asm.Label end,
                          final zz.org.objectweb.asm.Label handler, final String type)
  {
    this.asm71Start = null;
    this.start = start;
    this.asm71End = null;
    this.end = end;
    this.asm71Handler = null;
    this.handler = handler;
    this.type = type;
  }

  /**
   * Each label goes in as a pair, the v71 field first and then the other package's field, so six
   * putLabel calls always come before the type.
   */
  public void digest(final ClassFileDigest digest) {
    digest.putLabel(asm71Start);
    digest.putLabel(start);

    digest.putLabel(asm71End);
    digest.putLabel(end);

    digest.putLabel(asm71Handler);
    digest.putLabel(handler);

    digest.putString(type);
  }
}
