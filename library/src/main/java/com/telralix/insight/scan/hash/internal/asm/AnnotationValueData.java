package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

/**
 * A value of an annotation: a constant, an enum constant (with its descriptor), a nested annotation (with its
 * descriptor and values) or an array (with its values).
 */
class AnnotationValueData
    extends AnnotationData
{
  static final Comparator<AnnotationValueData> COMPARATOR = Comparator.comparing(
      (AnnotationValueData v) -> v.name, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

  final String name;

  final String descriptor;

  final Object value;

  AnnotationValueData(final String name, final String descriptor, final Object value) {
    this.name = name;
    this.descriptor = descriptor;
    this.value = value;
  }

  AnnotationValueData(final String name, final String descriptor) {
    this(name, descriptor, null);
  }

  @Override
  public void digest(final ClassFileDigest digest) {
    digest.putString(name);
    digest.putString(descriptor);
    digest.putObject(value);
    digest.putData(values);
  }
}
