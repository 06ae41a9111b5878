/*
 * Records a field's annotations and type annotations into the FieldData that Asm90ClassVisitor
 * created for that field, handing each to an Asm90AnnotationVisitor for its values. Non-standard
 * field attributes are ignored and never reach the digest.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.AnnotationVisitor;
import zz.org.objectweb.asm.Attribute;
import zz.org.objectweb.asm.FieldVisitor;
import zz.org.objectweb.asm.TypePath;

/**
 * ASM 9.0 {@link FieldVisitor}
 */
public class Asm90FieldVisitor
    extends FieldVisitor
{
  /**
   * The field entry already added to ClassData; this visitor only appends annotations to it.
   */
  private final FieldData fieldData;

  Asm90FieldVisitor(final int api, final FieldData fieldData) {
    super(api);
    this.fieldData = fieldData;
  }

  /**
   * Plain and type annotations go to separate lists on the field; each overload returns the stored
   * object for the nested visitor to fill.
   */
  private FieldMethodAnnotationData add(final FieldMethodAnnotationData annotationData) {
    return fieldData.addAnnotation(annotationData);
  }

  private TypeAnnotationData add(final TypeAnnotationData annotationData) {
    return fieldData.addTypeAnnotation(annotationData);
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
    return new Asm90AnnotationVisitor(api, add(new FieldMethodAnnotationData(descriptor, visible)));
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String descriptor, final boolean visible) {
    return new Asm90AnnotationVisitor(api, add(new TypeAnnotationData(typeRef, typePath, descriptor, visible)));
  }

  /**
   * Ignoring attributes keeps fields with non-standard attributes hashing the same as fields
   * without them.
   */
  @Override
  public void visitAttribute(final Attribute attribute) {
    // Ignore attributes
  }
}
