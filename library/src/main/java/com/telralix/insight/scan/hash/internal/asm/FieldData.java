/*
 * Holds one visited field and its annotations, and digests access, name, descriptor, signature,
 * constant value, annotations and type annotations in that order. Both annotation lists are kept
 * sorted, and COMPARATOR orders the fields within a class.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

/**
 * Field details.
 */
class FieldData
    implements ClassFileData
{
  /**
   * Orders by name and then by descriptor, because a class file may hold two fields with the same
   * name but different types; pairs that are equal on both keep their visiting order.
   */
  static final Comparator<FieldData> COMPARATOR = Comparator
      .comparing((FieldData f) -> f.name)
      .thenComparing(f -> f.descriptor);

  final int access;

  final String name;

  final String descriptor;

  final String signature;

  /**
   * The field's constant value as ASM reports it, or null when the field has none.
   */
  final Object value;

  final ListPopulator<FieldMethodAnnotationData> annotations = new ListPopulator<FieldMethodAnnotationData>(
      FieldMethodAnnotationData.COMPARATOR);

  final ListPopulator<TypeAnnotationData> typeAnnotations = new ListPopulator<TypeAnnotationData>(
      TypeAnnotationData.COMPARATOR);

  FieldData(final int access, final String name, final String descriptor, final String signature,
            final Object value)
  {
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
    this.signature = signature;
    this.value = value;
  }

  FieldMethodAnnotationData addAnnotation(final FieldMethodAnnotationData annotationData) {
    return annotations.add(annotationData);
  }

  TypeAnnotationData addTypeAnnotation(final TypeAnnotationData annotationData) {
    return typeAnnotations.add(annotationData);
  }

  @Override
  public void digest(final ClassFileDigest digest) {
    digest.putAccess(access);
    digest.putString(name);
    digest.putString(descriptor);
    digest.putString(signature);
    digest.putObject(value);
    digest.putData(annotations);
    digest.putData(typeAnnotations);
  }
}
