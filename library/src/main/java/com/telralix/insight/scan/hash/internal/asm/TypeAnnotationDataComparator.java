/*
 * Orders type annotations by typeRef, then type path text, then descriptor, then visibility. Each
 * key is checked only when all earlier keys are equal.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

/**
 * Orders type annotations by type reference, type path, descriptor and visibility.
 */
class TypeAnnotationDataComparator
    implements Comparator<TypeAnnotationData>
{
  private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.<String>naturalOrder());

  @Override
  public int compare(final TypeAnnotationData a1, final TypeAnnotationData a2) {
    int result = Integer.compare(a1.typeRef, a2.typeRef);
    if (result == 0) {
      // An annotation with no type path sorts before one that has a path. For example, with equal
      // typeRef, the one whose path fields are both null comes first.
      result = NULLS_FIRST.compare(typePath(a1), typePath(a2));
    }
    if (result == 0) {
      result = a1.descriptor.compareTo(a2.descriptor);
    }
    if (result == 0) {
      result = Boolean.compare(a1.visible, a2.visible);
    }
    return result;
  }

  private static String typePath(final TypeAnnotationData a) {
    // asm71TypePath is used when it is set, and typePath only as a fallback. null is returned when
    // neither is set.
    if (a.asm71TypePath != null) {
      return a.asm71TypePath.toString();
    }
    return a.typePath != null ? a.typePath.toString() : null;
  }
}
