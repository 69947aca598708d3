// Stand-in for the host server's utilities (weblogic.utils): array helpers.
package weblogic.utils;

import java.util.Arrays;
import java.util.Comparator;

public final class ArrayUtils {
  private ArrayUtils() {
  }

  /** A copy in natural order, nulls first; null stays null. */
  public static <T extends Comparable<? super T>> T[] copyAndSort(T[] array) {
    if (array == null) return null;
    T[] copy = array.clone();
    Arrays.sort(copy, Comparator.nullsFirst(Comparator.<T>naturalOrder()));
    return copy;
  }
}
