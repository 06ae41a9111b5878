package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

/**
 * Orders methods by name and descriptor, then by visiting order.
 */
class MethodDataComparator
    implements Comparator<MethodData>
{
  @Override
  public int compare(final MethodData m1, final MethodData m2) {
    int result = m1.name.compareTo(m2.name);
    if (result == 0) {
      result = m1.descriptor.compareTo(m2.descriptor);
    }
    if (result == 0) {
      result = Integer.compare(m1.index, m2.index);
    }
    return result;
  }
}
