package com.bea.wcp.sip.util.timer;

import com.bea.wcp.sip.engine.server.setup.WlssImageSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A queue implementation designed for timed events, kept as a binary heap
 * ordered by time. This class should be considered "read-only" unless you own
 * the element. Looking at the top element does not remove the item from the
 * queue. Using {@link #cancel(Element)} or {@link #getExpired(long)} will
 * remove the element. Elements with the same time will come out in no
 * particular order. An element allows you to reschedule the element to a
 * different time or you can also view the current scheduled time.
 */
public class HeapQueue implements Serializable {
  /**
   * A class scheduled and ordered by a time property. 
   * */
  public static class Element implements Serializable {
    /**
     * Index of this element in the owning heap. 0 means not scheduled, because the heap starts at
     * index 1.
     */
    protected int slot;
    protected long time;
    
    
    /** Access the slot number. This number should be considered read only */
    public int getSlot() {
      return slot;
    }

    /** get the time this item is set to fire. */
    public long getTime() {
      return time;
    }

    /** perform one or both of the followings steps:
     * 1) Reschedule/move the item to its correct position if
     * you have changed the time on a scheduled element
     * 2) schedule an element for the first time if it was never scheduled
     * */
    public void schedule(HeapQueue q, long time) {
      // The time is set before the queue call. Cancel never reads the moved element's own time, so
      // an element that is already scheduled can be given a new time this way.
      synchronized (q) {
        this.time = time;
        q.schedule(this);
      }
    }

    public void writeData(DataOutputStream dos) throws IOException {
      dos.writeInt(slot);
      dos.writeLong(time);
    }

    public void readData(DataInputStream dis) throws IOException {
      // Restores slot and time only; the element is not placed into any queue here.
      slot = dis.readInt();
      time = dis.readLong();
    }

    public String toString() {
      return "slot=" + slot + " time=" + time;
    }
    

    public void dumpImage(PrintStream out, WlssImageSource img) {}    

    public StringBuilder title() {
      return new StringBuilder();
    }
  }



  
  /**
   * Match criteria for use with apply.
   */
  public static interface Matcher {
    public boolean matches(Element o);  
  }

  
  
  /** the elements */
  protected Element[] heap = new Element[16];
  /** The current number of elements of the heap. */
  protected int size;
  
  
  
  /** constructor */
  public HeapQueue() {
  }

  
  
  
  /**
   * The array must follow this class's layout: index 0 null, elements at 1..size with matching
   * slots, nulls after size, and a length greater than size.
   */
  public HeapQueue(Element[] heap, int size) {
    this.heap = heap;
    this.size = size;
  }


  /**
   * Get the current size of the heap
   */
  final public int size() {
    return size;
  }


  /** Schedules a timer as the last in this queue (can secondarily reorder if
   * the time has changed). If the timer is currently scheduled, it is
   * canceled first.  */
  final synchronized public void schedule(Element m) { 
    // An already scheduled element is removed first, so one element never holds two slots.
    if (m.slot != 0) cancel(m);
    // Slots are 1-based, so the new hole is index size after the increment. When that equals the
    // array length it would be out of bounds: with 16 entries, the 16th element grows the array to
    // 32.
    int i = ++size;
    if (i == heap.length) grow();
    /* compute the future timer position */
    schedule(i, m);
    assert checkInvariants();
  }



  /**
   * Schedule the element. This implementation assumes the heap queue is
   * locked by the caller.
   */
  private void schedule(int i, Element m) {
    final long time = m.time;
    /* compute the future timer position */
    {
      // Sift up: each parent later than the new time moves down one level. A parent with an equal
      // time stays put, so ties keep no order.
      for (/* initted above */; i / 2 > 0 && heap[i / 2].time > time; i /= 2) {
        set(i, heap[i / 2]);
      }
    }
    /* anchor the new mover node */
    set(i, m);
  }


    
  /** 
   * returns the next time that an element may expire, see {@link #getExpired(long)};
   * Long.MAX_VALUE if the queue is empty
   */
  final synchronized public long getExpirationTime() {
    // Index 1 holds the earliest time because no parent is later than its children.
    return size == 0 ? Long.MAX_VALUE : heap[1].time;
  }


  
  /** Return and remove an element that has expired at the given time, or null.
   */
  synchronized final public Element getExpired(long time) {
    if (size == 0) return null;
    Element it = heap[1];
    // An element whose time equals the given time counts as expired.
    if (it.time <= time) {
      return cancel(it);
    } else {
      return null;
    }
  }

  
  
  /**
   * return all expired time events which are after a check  the given time. 
   * @param timerCount  up to how many timers to get from the queue.
   */
  public List<Element> getAllExpired(long rightNow, int timerCount) {
    final ArrayList<Element> l = new ArrayList<Element>(200);
    synchronized (this) {
      while (size>0 && timerCount> 0) {
        // The count is spent before the time check, so timerCount limits how many tops are
        // examined. A count of 0 or less returns an empty list.
        timerCount--;
        Element t = heap[1];
        if (t.time > rightNow) break;
        // Elements come off the top, so the list is in nondecreasing time order.
        l.add(cancel(t));
      }
    }
    return l;
  }

  /** return all expired time events which are after a check the given time. 
   */
  final public List<Element> getAllExpired(long rightNow) {
    return getAllExpired(rightNow, Integer.MAX_VALUE);
  }



  /**
   * Cancel the timed event. Cancel operations and adding times are all
   * protected by locking this object's monitor.
   */
  final synchronized public Element cancel(Element e) {
    int indexOfHole = e.slot; 
    // Not scheduled: returned unchanged.
    if (indexOfHole == 0) return e;
    e.slot = 0;
    Element end = heap[size];
    // The last element fills the hole. If the last element was the one removed, nothing needs to
    // move.
    heap[size--] = null;

    if (e == end) return e;
    final long endTime = end.time;
    int indexChild;
    // Runs only while both children exist, since the right child 2*hole+1 must be at most size.
    // With hole 1 and size 5, children 2 and 3 are compared.
    while ((indexChild = (2 * indexOfHole)) < size) {
      final Element timeoutLeft = heap[indexChild];
      final long leftTime = timeoutLeft.time;
      final Element timeoutRight = heap[indexChild + 1];
      final long rightTime = timeoutRight.time;

      // The earlier child moves up. The loop stops once the last element is no later than that
      // child.
      if (rightTime < leftTime) {
        if (endTime <= rightTime) break;
        indexChild += 1;
        setOrSchedule(indexOfHole, timeoutRight);
      } else {
        if (endTime <= leftTime) break;
        setOrSchedule(indexOfHole, timeoutLeft);
      }
      indexOfHole = indexChild;
    }
    // After a full descent the hole may have only a left child, at index size, which the loop
    // skipped.
    if (indexChild == size) {
      final Element child = heap[indexChild];
      if (child.time < endTime) {
        setOrSchedule(indexOfHole, child);
        indexOfHole = indexChild;
      }
    }

    /* anchor the new node */
    setOrSchedule(indexOfHole, end);
    assert checkInvariants();
    return e;
  }



  /**
   * We set the element in the current spot. In the event that the traversal
   * did not travel far enough we use schedule to finish the job.
   */
  private void setOrSchedule(int indexOfHole, final Element child) {
    // Removing from the middle can leave the last element earlier than the hole's parent, so it
    // must sift up instead of being placed. At index 1 the parent index is 0 and no check is made.
    int parentIndex = (indexOfHole / 2);
    if (parentIndex != 0 && heap[parentIndex].getTime() > child.getTime())  schedule(indexOfHole, child);
    else set(indexOfHole, child);
  }



  /**
   * Set that element at that spot. Unless you know the heap order holds there,
   * use {@link #setOrSchedule(int,
   * com.bea.wcp.sip.util.timer.HeapQueue.Element)}.
   */
  private void set(int n, Element e) {
    heap[n] = e;
    e.slot = n;
  }


  private void grow() {
    Element[] old = heap;
    // Doubling keeps growth cost amortized per schedule. The array never shrinks.
    heap = new Element[2 * old.length];
    System.arraycopy(old, 0, heap, 0, old.length);
  }

  public Element getTopElement() {
    // Null when the queue is empty, because removal clears the freed slot.
    return heap[1];
  }

  
  public final void dump(PrintStream out, WlssImageSource img) {
    // An empty queue prints nothing, not even a title.
    if (getTopElement() == null) return;
    StringBuilder sb = getTopElement().title(); 
    out.println(sb.toString());
    for (int q = 1; q <= size; q++) {
      out.print(q);
      heap[q].dumpImage(out, img);
      if (img != null) {
        // Stops printing once the image source reports a timeout.
        if(img.isTimeoutImageCreation()) {
          out.println("ImageSource timed out"); 
          break;
        }
      }
    }
  }

  
  
  
  public int apply(Matcher m) {
    int matches = 0;
    for (int q = 1; q <= size; q++) {
      // Counts matches over all elements regardless of time.
      if (m.matches(heap[q])) matches++;    
    }
    return matches;
  }
  
  
  public synchronized boolean hasExpired(long now, Matcher m) {
    assert m != null;
    return hasExpired(1, now, m);
  }
  
  /**
   * Children are never earlier than their parent, so a subtree whose root has not expired is
   * skipped entirely.
   */
  private boolean hasExpired(int i, long now, Matcher m) {
    // stop past the end of the heap or at a node that has not expired yet
    if (i>size || heap[i].time > now) return false;
    // check this node, then both subtrees
    return m.matches(heap[i]) || hasExpired(2*i, now, m) || hasExpired(2*i+1, now, m) ;
  }

  /**
   * Adds matching expired elements to l without removing them from the queue. The order follows
   * the tree walk, not time.
   */
  public synchronized void getAllExpired(long now, Matcher m, List<Element> l) {
    assert m != null ;
    assert l != null;
    getAllExpired(1, now, m,l);
  }
  
  private void getAllExpired(int i, long now, Matcher m, List<Element> l) {
    // stop past the end of the heap or at a node that has not expired yet
    if (i>size || heap[i].time > now) return;
    // check this node, then both subtrees
    if (m.matches(heap[i])) l.add(heap[i]);
    getAllExpired(2*i, now, m,l);
    getAllExpired(2*i+1, now, m,l);
  }

    
  /** Gets the actual length of the backing array. */
  final public int getInternalLength() {
    return heap.length;
  }


  // only run when asserts are turned on
  private boolean checkInvariants() {
    // Only called inside assert. Each failed check dumps the heap to standard output before its
    // assert throws.
    boolean ok = heap[0] == null;
    if (!ok) {
        dump(System.out, null);
    }
    assert ok : "0'th element not null";
    
    for (int q=size+1; q<heap.length;q++) {
      ok =  (heap[q] == null);
      if (!ok) {
          dump(System.out, null);
      }
      assert ok : "element " + q + " beyond size not null";
    }
    
    for (int q=2; q <= size;q++) {
      ok = heap[q/2].time <= heap[q].time;
      if (!ok) {
          dump(System.out, null);
      }
      assert ok : "parent greater than child at " + q;
    }
    
    
    return ok;
  }



  /**
   * Main test class.
   * @param args Integer argument defining how many times to loop for paired
   * add/get.
   */
  public static void main(String args[]) {
    // args[0] is both the number of elements and the upper bound of their random times.
    long count = Long.parseLong(args[0]);
    HeapQueue q = new HeapQueue();
    long ctime = System.currentTimeMillis();
    {
      for (int i = 0; i < count; i++) {
        new HeapQueue.Element().schedule(q, (long) (count * Math.random()));
      }
    }
    long end = System.currentTimeMillis();
    System.out.println("ms for each put:" + (double) (end - ctime) / (double) count);
    System.out.println("put per ms:" + (double) count / (double) (end - ctime));

    ctime = System.currentTimeMillis();
    long last = 0;
    int found = 0;
    {
      // Every time is below count, so polling up to count+10 drains the queue. Each result must be
      // no later than i and no earlier than the previous one.
      for (long i = 0; i < count + 10; i++) {
        Object value = q.getExpired(i);
        if (value != null) {
          long t = ((HeapQueue.Element) value).time;
          assert t <= i : "t=" + t + ", i=" + i;
          assert t >= last : "t=" + t + ", last=" + last;
          last = t;
          found++;
        }
      }
    }
    end = System.currentTimeMillis();
    assert found + q.size == count : "found=" + found + ", size=" + q.size + ", count=" + count;
    System.out.println("ms for each get:" + (double) (end - ctime) / (double) count);
    System.out.println("get per ms:" + (double) count / (double) (end - ctime));
  }

  
}
