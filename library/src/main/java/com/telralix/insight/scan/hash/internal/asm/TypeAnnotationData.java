/*
 * Records one type annotation (its type reference, type path, descriptor and visibility) and feeds
 * it to a ClassFileDigest, followed by the values held by the AnnotationData base class. The type
 * path comes from one of two ASM packages; each constructor stores it in the field for its package
 * and sets the other field to null.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

import zz.org.objectweb.asm.v71.TypePath;

/**
 * Type annotation details.
 *
 */
class TypeAnnotationData
    extends AnnotationData
{

  /**
   * Ordering used by the ListPopulator instances in MethodData that hold type annotations.
   */
  static final Comparator<TypeAnnotationData> COMPARATOR = new TypeAnnotationDataComparator();

  final int typeRef;

  final TypePath asm71TypePath;

  final zz.org.objectweb.asm.TypePath typePath;

  final String descriptor;

  final boolean visible;

  TypeAnnotationData(final int typeRef, final TypePath typePath,
                     final String descriptor, final boolean visible)
  {
    this.typeRef = typeRef;
    this.asm71TypePath = typePath;
    this.typePath = null;
    this.descriptor = descriptor;
    this.visible = visible;
  }

  TypeAnnotationData(final int typeRef, final zz.org.objectweb.asm.TypePath typePath,
                     final String descriptor, final boolean visible)
  {
    this.typeRef = typeRef;
    this.asm71TypePath = null;
    this.typePath = typePath;
    this.descriptor = descriptor;
    this.visible = visible;
  }

  /**
   * The class's own fields are fed first and the inherited values last; both type-path fields are
   * always passed, and at least one of them is null.
   */
  public void digest(final ClassFileDigest digest) {
    digest.putInt(typeRef);
    digest.putTypePath(asm71TypePath);
    digest.putTypePath(typePath);
    digest.putString(descriptor);
    digest.putBoolean(visible);
    digest.putData(values);
  }
}
