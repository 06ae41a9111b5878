package com.telralix.insight.scan.hash.internal.asm;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders local variable annotations by type reference, type path, local variable indexes, descriptor and
 * visibility (not by their labels, whose offsets are not known while visiting).
 */
class LocalVariableAnnotationDataComparator
    implements Comparator<LocalVariableAnnotationData>
{
  private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.<String>naturalOrder());

  @Override
  public int compare(final LocalVariableAnnotationData a1, final LocalVariableAnnotationData a2) {
    int result = Integer.compare(a1.typeRef, a2.typeRef);
    if (result == 0) {
      result = NULLS_FIRST.compare(typePath(a1), typePath(a2));
    }
    if (result == 0) {
      result = Arrays.compare(a1.index, a2.index);
    }
    if (result == 0) {
      result = a1.descriptor.compareTo(a2.descriptor);
    }
    if (result == 0) {
      result = Boolean.compare(a1.visible, a2.visible);
    }
    return result;
  }

  private static String typePath(final LocalVariableAnnotationData a) {
    if (a.asm71TypePath != null) {
      return a.asm71TypePath.toString();
    }
    return a.typePath != null ? a.typePath.toString() : null;
  }
}
