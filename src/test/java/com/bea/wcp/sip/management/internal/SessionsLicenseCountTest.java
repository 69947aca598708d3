/*
 * Drives the SIP and Diameter session counters directly, with a fake management runtime supplying
 * server, cluster and domain names, and reads the periodic WARNING lines sent to the OCCAS logger.
 * Each test creates and destroys sessions, then checks the totals and the interval high water
 * mark, which a logged run resets to the live count. It also checks the history mark, which keeps
 * the peak. Cluster mode logs the cluster name, local mode the server name.
 */
package com.bea.wcp.sip.management.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.server.olp.OverloadProtectionTest;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;

/**
 * Diameter and SIP session tracking (DiameterRuntime, SipServerRuntime): counters, the periodic
 * high-water-mark line and its interval reset.
 */
@Timeout(30)
class SessionsLicenseCountTest {
  static {
    System.setProperty("wlss.sip.session.count.log_interval", "1"); // one run a second
  }

  /**
   * Filled by the logger handler and consumed in order by nextLine.
   */
  private final BlockingQueue<LogRecord> lines = new LinkedBlockingQueue<>();
  private final Handler capture = new Handler() {
    @Override public void publish(LogRecord r) { lines.add(r); }
    @Override public void flush() { }
    @Override public void close() { }
  };
  private DiameterRuntime runtime;
  private SipServerRuntime sip;

  @AfterEach
  void tearDown() throws Exception {
    // Stops whichever side the test created, so its periodic runs end.
    if (runtime != null) runtime.stop();
    if (sip != null) sip.unregister();
    Logger.getLogger("OCCAS").removeHandler(capture);
    ManagementService.setRuntimeAccess(null);
  }

  @Test
  void diameterClusterMode() throws Exception {
    track("cluster1", "cluster1", false);
  }

  @Test
  void sipLocalMode() throws Exception {
    track(null, "server1", true);
  }

  private void track(String clusterName, String loggedName, boolean sipSide) throws Exception {
    // The interval is held in a static field, so it must already equal 1 when the class loads; a
    // class loaded earlier with another value fails here.
    assertEquals(1, SessionsLicenseCount.LOG_INTERVAL_FOR_SESSION_HIGHMARK, "class loaded before the test set the interval");
    // Without a cluster, getCluster is not answered and the fake returns null.
    ClusterMBean cluster = clusterName == null ? null : fake(ClusterMBean.class, Map.of("getName", clusterName));
    ServerMBean server = fake(ServerMBean.class, cluster == null ? Map.of("getName", "server1")
        : Map.of("getName", "server1", "getCluster", cluster));
    ManagementService.setRuntimeAccess(fake(RuntimeAccess.class, Map.of("getServer", server,
        "getDomain", fake(DomainMBean.class, Map.of("getName", "domain1")))));
    Logger.getLogger("OCCAS").addHandler(capture);
    if (sipSide) sip = new SipServerRuntime(null);
    else runtime = new DiameterRuntime();
    Runnable created = sipSide ? sip::sipSessionCreated : runtime::diameterSessionCreated;
    Runnable destroyed = sipSide ? sip::sipSessionDestroyed : runtime::diameterSessionDestroyed;
    LongSupplier high = sipSide ? sip::getActiveSessionCountHighWatermark : runtime::getActiveSessionCountHighWatermark;

    created.run();
    destroyed.run();
    nextLine(); // a run has logged; its reset brings the interval mark down to the live count
    OverloadProtectionTest.await(() -> high.getAsLong() == 0);
    // The live count goes 0, 3, 1: created totals 1 + 3 = 4, destroyed totals 1 + 2 = 3, and the
    // interval mark peaks at 3.
    for (int i = 0; i < 3; i++) created.run();
    destroyed.run();
    destroyed.run();
    assertEquals(List.of(4L, 3L), sipSide
        ? List.of(sip.getServerSipSessionCount(), sip.getDestroyedServerSipSessionCount())
        : List.of(runtime.getServerDiameterSessionCount(), runtime.getDestroyedServerDiameterSessionCount()));
    assertEquals(3, high.getAsLong());

    String prefix = "Concurrent " + (sipSide ? "SipSession" : "Diameter Session") + " Tracking: |" + loggedName
        + "|High water mark of last interval:";
    // awaitLine skips earlier tracking lines with the same prefix; the first matching line shows 3
    // for both marks.
    awaitLine(prefix, prefix + "3|High water mark value of the history:3");
    // then the interval mark restarts from the live count, the history mark stays
    awaitLine(prefix, prefix + "1|High water mark value of the history:3");
    assertEquals(1, high.getAsLong());
    assertEquals(3, sipSide ? sip.getActiveSessionCountHistoryHighWatermark() : runtime.getActiveSessionCountHistoryHighWatermark());
  }

  /**
   * Fails on any line that is not a tracking line of this side.
   */
  private void awaitLine(String prefix, String expected) throws InterruptedException {
    String line;
    while (!(line = nextLine()).equals(expected)) {
      assertTrue(line.startsWith(prefix), line);
    }
  }

  private String nextLine() throws InterruptedException {
    // Waits up to 5 s for each line; with a 1 s interval, a miss means no run logged.
    LogRecord r = lines.poll(5, TimeUnit.SECONDS);
    assertNotNull(r, "no tracking line within 5 s");
    assertEquals(Level.WARNING, r.getLevel());
    return r.getMessage();
  }

  private static <T> T fake(Class<T> type, Map<String, Object> answers) {
    // Methods that are not listed return null.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (p, m, a) -> answers.get(m.getName())));
  }
}
