package com.bea.wcp.sip.engine.server.olp.collector;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

class QueueLengthCollectorTest {

  @Test
  void reportsWorkWaitingInTransportAndTimerManagers() throws Exception {
    // one thread each, as set up by the engine before the collector is activated
    WorkManager transport = WorkManagerFactory.getInstance().findOrCreate("wlss.transport", 50, 1, 1);
    WorkManager timer = WorkManagerFactory.getInstance().findOrCreate("wlss.timer", 100, 1, 1);
    CountDownLatch release = new CountDownLatch(1);
    CountDownLatch started = new CountDownLatch(2);
    CountDownLatch done = new CountDownLatch(5);
    Runnable block = () -> {
      started.countDown();
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      done.countDown();
    };
    try {
      transport.schedule(block);
      timer.schedule(block);
      assertTrue(started.await(5, TimeUnit.SECONDS));
      transport.schedule(done::countDown);
      transport.schedule(done::countDown);
      timer.schedule(done::countDown);

      QueueLengthCollector collector = new QueueLengthCollector();
      collector.activate();
      assertEquals(3, collector.<Integer>getStats(null).intValue());
      assertNull(collector.getAttributeNames());
    } finally {
      release.countDown();
    }
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }
}
