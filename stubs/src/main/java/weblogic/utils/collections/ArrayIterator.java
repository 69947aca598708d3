// Stand-in for the host server's collections (weblogic.utils.collections): iterator over an array.
package weblogic.utils.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator implements Iterator {
  private final Object[] array;
  private int next;

  public ArrayIterator(Object[] array) {
    this.array = array == null ? new Object[0] : array;
  }

  public boolean hasNext() {
    return next < array.length;
  }

  public Object next() {
    if (next >= array.length) throw new NoSuchElementException();
    return array[next++];
  }
}
