/*
 * Records one local variable entry of a method (name, descriptor, signature, start and end labels,
 * and index) and feeds it to a ClassFileDigest. The labels belong to one of two ASM packages; each
 * constructor fills the pair of fields for its own package and sets the other pair to null.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.v71.Label;

class MethodLocalVariableData
  implements ClassFileData
{
  final String name;

  final String descriptor;

  final String signature;

  /**
   * asm71Start and asm71End hold v71 labels, while start and end hold the other package's labels;
   * the pair that does not match the constructor used is null.
   */
  final Label asm71Start;

  final zz.org.objectweb.asm.Label start;

  final Label asm71End;

  final zz.org.objectweb.asm.Label end;

  final int index;

  MethodLocalVariableData(final String name, final String descriptor,
                          final String signature, final Label start, final Label end,
                          final int index)
  {
    this.name = name;
    this.descriptor = descriptor;
    this.signature = signature;
    this.asm71Start = start;
    this.start = null;
    this.asm71End = end;
    this.end = null;
    this.index = index;
  }

  MethodLocalVariableData(final String name, final String descriptor,
                          final String signature, final zz.org.objectweb.asm.Label start,
                          final zz.org.objectweb.asm.Label end, final int index)
  {
    this.name = name;
    this.descriptor = descriptor;
    this.signature = signature;
    this.asm71Start = null;
    this.start = start;
    this.asm71End = null;
    this.end = end;
    this.index = index;
  }

  /**
   * All four label fields are passed in a fixed order whether null or not, so each variable
   * produces four putLabel calls between its strings and its index.
   */
  public void digest(final ClassFileDigest digest) {
    digest.putString(name);
    digest.putString(descriptor);
    digest.putString(signature);

    digest.putLabel(asm71Start);
    digest.putLabel(start);
    digest.putLabel(asm71End);
    digest.putLabel(end);

    digest.putShort(index);
  }

}
