/*
 * An annotation on one method parameter, which adds its parameter index, descriptor, visibility
 * and the values inherited from AnnotationData to a ClassFileDigest. COMPARATOR orders annotations
 * by the first three of these, in that order.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

/**
 * An annotation of a method parameter.
 */
class ParameterAnnotationData
    extends AnnotationData
{
  /**
   * Visibility is the last key: when index and descriptor are equal, the invisible annotation
   * (false) sorts before the visible one (true).
   */
  static final Comparator<ParameterAnnotationData> COMPARATOR = Comparator
      .comparingInt((ParameterAnnotationData a) -> a.parameter)
      .thenComparing(a -> a.descriptor)
      .thenComparing(a -> a.visible);

  final int parameter;

  final String descriptor;

  final boolean visible;

  ParameterAnnotationData(final int parameter, final String descriptor, final boolean visible) {
    this.parameter = parameter;
    this.descriptor = descriptor;
    this.visible = visible;
  }

  @Override
  public void digest(final ClassFileDigest digest) {
    digest.putShort(parameter);
    digest.putString(descriptor);
    digest.putBoolean(visible);
    digest.putData(values);
  }
}
