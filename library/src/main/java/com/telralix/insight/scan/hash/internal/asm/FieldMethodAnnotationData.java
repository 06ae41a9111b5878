/*
 * One annotation of a class, field or method, digested as its descriptor, its visibility and then
 * its values in visiting order.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

/**
 * An annotation of a class, field or method.
 */
class FieldMethodAnnotationData
    extends AnnotationData
{
  /**
   * When descriptors tie, the invisible annotation (false) comes before the visible one.
   */
  static final Comparator<FieldMethodAnnotationData> COMPARATOR = Comparator
      .comparing((FieldMethodAnnotationData a) -> a.descriptor)
      .thenComparing(a -> a.visible);

  final String descriptor;

  final boolean visible;

  FieldMethodAnnotationData(final String descriptor, final boolean visible) {
    this.descriptor = descriptor;
    this.visible = visible;
  }

  @Override
  public void digest(final ClassFileDigest digest) {
    digest.putString(descriptor);
    digest.putBoolean(visible);
    digest.putData(values);
  }
}
