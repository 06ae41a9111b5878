package com.telralix.insight.scan.hash.internal.asm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Adds items to a list, keeping it sorted by a comparator (equal items in visiting order), or in visiting order
 * without one, so that a digest does not depend on the order in which members are visited.
 */
class ListPopulator<T>
    implements Iterable<T>
{
  private final List<T> list;

  private final Comparator<? super T> comparator;

  ListPopulator(final Comparator<? super T> comparator) {
    this(new ArrayList<T>(), comparator);
  }

  ListPopulator(final List<T> list, final Comparator<? super T> comparator) {
    this.list = list;
    this.comparator = comparator;
  }

  T add(final T item) {
    if (comparator == null) {
      list.add(item);
      return item;
    }
    // insert after the last item that is not greater
    int low = 0;
    int high = list.size();
    while (low < high) {
      final int mid = (low + high) >>> 1;
      if (comparator.compare(list.get(mid), item) <= 0) {
        low = mid + 1;
      }
      else {
        high = mid;
      }
    }
    list.add(low, item);
    return item;
  }

  int size() {
    return list.size();
  }

  @Override
  public Iterator<T> iterator() {
    return list.iterator();
  }
}
