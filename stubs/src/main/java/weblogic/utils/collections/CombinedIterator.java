// Stand-in for the host server's collections (weblogic.utils.collections): iterators chained one after the other.
package weblogic.utils.collections;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CombinedIterator implements Iterator {
  private final Iterator<Iterator> parts;
  private Iterator current;

  public CombinedIterator(List<Iterator> iterators) {
    this.parts = iterators.iterator();
  }

  public boolean hasNext() {
    while ((current == null || !current.hasNext()) && parts.hasNext()) current = parts.next();
    return current != null && current.hasNext();
  }

  public Object next() {
    if (!hasNext()) throw new NoSuchElementException();
    return current.next();
  }
}
