/*
 * Records an annotation's values for ASM 7.1 as AnnotationValueData entries in the values list of
 * an AnnotationData. Nested annotations and arrays get a child visitor bound to the entry just
 * added, so the collected values form a tree mirroring the annotation. The ListPopulator receives
 * AnnotationValueData.COMPARATOR for an annotation's named values and no comparator for array
 * elements.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.v71.AnnotationVisitor;

/**
 * ASM 7.1 implementation of {@link AnnotationVisitor} that collects {@link AnnotationValueData}s.
 */
public class Asm71AnnotationVisitor
    extends AnnotationVisitor
{

  private final ListPopulator<AnnotationValueData> annotationValues;

  /**
   * Entry point for a whole annotation, with comparator-based ordering switched on.
   */
  Asm71AnnotationVisitor(final int api, final AnnotationData annotationData) {
    this(api, annotationData, true);
  }

  private Asm71AnnotationVisitor(final int api, final AnnotationData annotationData, final boolean normalizeOrder) {
    super(api);

    annotationValues = new ListPopulator<AnnotationValueData>(
        annotationData.values,

        // NOTE: need to prevent re-ordering when visiting arrays
        normalizeOrder ? AnnotationValueData.COMPARATOR : null
    );
  }

  private AnnotationValueData add(final AnnotationValueData annotationValue) {
    return annotationValues.add(annotationValue);
  }

  @Override
  public void visit(final String name, final Object value) {
    add(new AnnotationValueData(name, null, value));
  }

  @Override
  public void visitEnum(final String name, final String descriptor, final String value) {
    add(new AnnotationValueData(name, descriptor, value));
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String name, final String descriptor) {
    // The entry just added is passed as the child's AnnotationData, so the nested annotation's
    // values fill that entry's values list.
    return new Asm71AnnotationVisitor(api, add(new AnnotationValueData(name, descriptor)));
  }

  @Override
  public AnnotationVisitor visitArray(final String name) {
    // Array elements are visited with null names and their position is part of the value, so this
    // child is built with normalizeOrder set to false.
    return new Asm71AnnotationVisitor(api, add(new AnnotationValueData(name, null)), false);
  }

}
