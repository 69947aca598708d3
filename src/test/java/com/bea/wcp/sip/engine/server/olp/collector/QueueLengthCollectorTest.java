package com.bea.wcp.sip.engine.server.olp.collector;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

public class QueueLengthCollectorTest {

  /**
   * Occupies every thread of a work manager until the gate opens (one thread as made here, more if
   * the server made the manager first): blockers are added until one stays waiting in the queue.
   */
  public static void occupy(WorkManager wm, CountDownLatch gate) throws InterruptedException {
    AtomicInteger started = new AtomicInteger();
    Runnable block = () -> {
      started.incrementAndGet();
      try {
        gate.await(20, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    };
    for (int k = 1; ; k++) {
      wm.schedule(block);
      for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
          started.get() < k && wm.getQueueDepth() == 0 && System.nanoTime() < end; ) {
        Thread.sleep(2);
      }
      if (started.get() < k) {
        Thread.sleep(100); // an idle thread may still be taking it from the queue
        if (started.get() < k) return;
      }
    }
  }

  @Test
  void reportsWorkWaitingInTransportAndTimerManagers() throws Exception {
    // one thread each, as set up by the engine before the collector is activated
    WorkManager transport = WorkManagerFactory.getInstance().findOrCreate("wlss.transport", 50, 1, 1);
    WorkManager timer = WorkManagerFactory.getInstance().findOrCreate("wlss.timer", 100, 1, 1);
    CountDownLatch release = new CountDownLatch(1);
    try {
      occupy(transport, release);
      occupy(timer, release);
      transport.schedule(() -> {});

      QueueLengthCollector collector = new QueueLengthCollector();
      collector.activate();
      assertEquals(3, collector.<Integer>getStats(null).intValue());
      assertNull(collector.getAttributeNames());
    } finally {
      release.countDown();
    }
    for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5); transport.getQueueDepth() + timer.getQueueDepth() > 0; ) {
      assertTrue(System.nanoTime() < end);
      Thread.sleep(5);
    }
  }
}
