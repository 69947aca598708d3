package com.bea.wcp.sip.engine.server.olp.collector;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.server.olp.OverloadProtectionTest;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

public class QueueLengthCollectorTest {

  /**
   * Occupies every thread of the named work manager until the gate opens (one thread as made here,
   * more if the server made the manager first): blockers are added until one stays waiting in the
   * queue, which it does once each of the manager's threads ("name-n") runs a blocker.
   */
  public static void occupy(WorkManager wm, String name, CountDownLatch gate) throws InterruptedException {
    Set<Thread> busy = ConcurrentHashMap.newKeySet();
    Runnable block = () -> {
      busy.add(Thread.currentThread());
      try {
        gate.await(20, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    };
    for (int k = 1; busy.size() == k - 1; k++) {
      wm.schedule(block);
      int scheduled = k;
      OverloadProtectionTest.await(() -> busy.size() == scheduled || wm.getQueueDepth() > 0
          && Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith(name + "-")).allMatch(busy::contains));
    }
  }

  @Test
  void reportsWorkWaitingInTransportAndTimerManagers() throws Exception {
    // one thread each, as set up by the engine before the collector is activated
    WorkManager transport = WorkManagerFactory.getInstance().findOrCreate("wlss.transport", 50, 1, 1);
    WorkManager timer = WorkManagerFactory.getInstance().findOrCreate("wlss.timer", 100, 1, 1);
    CountDownLatch release = new CountDownLatch(1);
    try {
      occupy(transport, "wlss.transport", release);
      occupy(timer, "wlss.timer", release);
      transport.schedule(() -> {});

      QueueLengthCollector collector = new QueueLengthCollector();
      collector.activate();
      assertEquals(3, collector.<Integer>getStats(null).intValue());
      assertNull(collector.getAttributeNames());
    } finally {
      release.countDown();
    }
    OverloadProtectionTest.await(() -> transport.getQueueDepth() + timer.getQueueDepth() == 0);
  }
}
