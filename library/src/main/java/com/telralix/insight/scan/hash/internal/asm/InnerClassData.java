/*
 * One InnerClasses entry, digested as its name, outer name, inner name and access.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

/**
 * An inner class entry of a class.
 */
class InnerClassData
    implements ClassFileData
{
  /**
   * The index only breaks ties between entries with the same name and is never digested, so it
   * fixes their order without adding to the hash.
   */
  static final Comparator<InnerClassData> COMPARATOR = Comparator
      .comparing((InnerClassData c) -> c.name)
      .thenComparingInt(c -> c.index);

  final String name;

  final String outerName;

  final String innerName;

  final int access;

  final int index;

  InnerClassData(final String name, final String outerName, final String innerName, final int access,
                 final int index)
  {
    this.name = name;
    this.outerName = outerName;
    this.innerName = innerName;
    this.access = access;
    this.index = index;
  }

  @Override
  public void digest(final ClassFileDigest digest) {
    digest.putString(name);
    digest.putString(outerName);
    digest.putString(innerName);
    digest.putAccess(access);
  }
}
