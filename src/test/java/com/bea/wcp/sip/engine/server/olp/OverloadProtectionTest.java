/*
 * Tests overload protection driven by a sip-server descriptor parsed from XML. A queue length
 * collector is sampled every 10 ms against a threshold of 2; crossing it runs reject and an SNMP
 * trap, and falling back runs accept. activate sets up a stub runtime, the two work managers and
 * the descriptor, then starts the single OverloadProtection instance, which all tests share. Each
 * test fills the transport queue with queue, and drain empties it after every test. Traps are
 * observed through a logging handler on the SNMPAgent logger.
 */
package com.bea.wcp.sip.engine.server.olp;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.server.olp.collector.QueueLengthCollectorTest;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionThresholdBean;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionThresholdsBean;
import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.management.descriptor.resource.SipServerResource;
import com.bea.wcp.sip.management.snmp.SNMPAgent;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.descriptor.EditableDescriptorManager;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.DescriptorImpl;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

/**
 * Overload protection from the sip-server descriptor, on the queue length of the transport work manager.
 */
@Timeout(30)
public class OverloadProtectionTest {
  /**
   * Handlers and the collector are named by full class name, built from this package prefix.
   */
  static final String PKG = "com.bea.wcp.sip.engine.server.olp.";
  static final String TRAFFIC = PKG + "handler.ControlTrafficHandler", TRAP = PKG + "handler.SendSNMPTrapHandler";
  /**
   * Thresholds refer to collectors by name, and actions refer to handlers by class name. The
   * up-actions run reject, then trap. With one sample every 10 ms under the value algorithm, which
   * takes the newest sample, each sample alone decides the state.
   */
  static final String XML = "<sip-server xmlns='http://www.bea.com/ns/wlcp/wlss/300'><overload-protection>"
      + "<event-handlers><event-handler><event-handler-name>" + TRAFFIC + "</event-handler-name></event-handler>"
      + "<event-handler><event-handler-name>" + TRAP + "</event-handler-name></event-handler></event-handlers>"
      + "<collectors><collector><collector-name>queue</collector-name><collector-type>" + PKG
      + "collector.QueueLengthCollector</collector-type></collector></collectors>"
      + "<actions><action><action-name>reject</action-name><event-handler>" + TRAFFIC + "</event-handler><action-type>reject-traffic</action-type></action>"
      + "<action><action-name>accept</action-name><event-handler>" + TRAFFIC + "</event-handler><action-type>accept-traffic</action-type></action>"
      + "<action><action-name>trap</action-name><event-handler>" + TRAP + "</event-handler><attributes>snmp-trap-message=\"queue over 2\"</attributes></action></actions>"
      + "<thresholds><threshold><threshold-name>sampled</threshold-name><collector>queue</collector><threshold-value>2</threshold-value>"
      + "<sampling-interval>10</sampling-interval><sampling-number>1</sampling-number><algorithm-name>value</algorithm-name>"
      + "<up-actions>reject,trap</up-actions><down-actions>accept</down-actions></threshold></thresholds>"
      + "</overload-protection></sip-server>";

  static SipServerBean bean;
  static WorkManager transport;
  static final Logger trapLogger = Logger.getLogger(SNMPAgent.class.getName()); // held, or it may be collected
  /**
   * Copy-on-write because the handler adds from whichever thread runs the trap action while the
   * test thread reads.
   */
  static final List<String> traps = new CopyOnWriteArrayList<>();
  static final Handler trapLog = new Handler() {
    // Records the first log parameter followed by the rest as a list, for example overloadControl
    // [queue over 2].
    public void publish(LogRecord r) { traps.add(r.getParameters()[0] + " " + List.of(r.getParameters()).subList(1, r.getParameters().length)); }
    public void flush() {}
    public void close() {}
  };
  /**
   * Replaced by each queue call; drain opens whichever latch is current so the blocked threads
   * finish.
   */
  CountDownLatch release = new CountDownLatch(1);

  @BeforeAll
  static void activate() throws Exception {
    // Stubs go in only when no runtime access is set yet, so a runtime set earlier in the same JVM
    // is kept.
    if (ManagementService.getRuntimeAccess(null) == null) { // the host's runtime, which CommonService reads
      // Every method of this proxy returns null.
      ServerRuntimeMBean server = (ServerRuntimeMBean) Proxy.newProxyInstance(OverloadProtectionTest.class.getClassLoader(),
          new Class<?>[] {ServerRuntimeMBean.class}, (p, m, a) -> null);
      // getServerRuntime answers with the proxy above, and every other call answers null.
      ManagementService.setRuntimeAccess((RuntimeAccess) Proxy.newProxyInstance(OverloadProtectionTest.class.getClassLoader(),
          new Class<?>[] {RuntimeAccess.class}, (p, m, a) -> m.getName().equals("getServerRuntime") ? server : null));
    }
    // With one thread each, a single blocker fills the transport manager. An existing manager of
    // this name may have more threads, and occupy handles that.
    transport = WorkManagerFactory.getInstance().findOrCreate("wlss.transport", 50, 1, 1);
    // The timer manager must exist as well, since the queue length collector also reads its queue.
    WorkManagerFactory.getInstance().findOrCreate("wlss.timer", 100, 1, 1);
    trapLogger.addHandler(trapLog);
    // Builds an editable descriptor so that the update test can change it in place.
    bean = (SipServerBean) new EditableDescriptorManager().createDescriptor(
        XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(XML))).getRootBean();
    SipServerResource.setSipServerBeanForUT(bean); // what ServerConfig.getSipServerBean() reads
    // Activated once for the whole class, after the descriptor is registered.
    OverloadProtection.getInstance().activate();
  }

  @AfterAll
  static void stop() {
    // Stops overload protection so it does not go on sampling after this class.
    OverloadProtection.getInstance().stop();
    trapLogger.removeHandler(trapLog);
  }

  @AfterEach
  void drain() throws Exception {
    // Frees the blockers, then waits for an empty queue, so the next test starts at depth 0 with
    // the overload state able to fall.
    release.countDown();
    await(() -> transport.getQueueDepth() == 0);
  }

  /** Occupies every thread of the transport manager and leaves n tasks waiting in its queue. */
  void queue(int n) throws Exception {
    // A new latch for each call, since a latch that has been counted down cannot be closed again.
    release = new CountDownLatch(1);
    // occupy leaves one blocker queued, so the loop adds n-1 more for a depth of n. queue(3) gives
    // 3 queued against a threshold of 2.
    QueueLengthCollectorTest.occupy(transport, "wlss.transport", release);
    for (int i = 1; i < n; i++) transport.schedule(() -> {});
  }

  public static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 5 ms for up to 10 s and fails the test on timeout instead of hanging.
    for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !condition.getAsBoolean(); Thread.sleep(5)) {
      assertTrue(System.nanoTime() < end, "timed out");
    }
  }

  @Test
  void sampledQueueOverThresholdRejectsAndTrapsOnceThenAcceptsWhenItFalls() throws Exception {
    OverloadProtection olp = OverloadProtection.getInstance();
    traps.clear();
    queue(3);
    // isBusy alone is not enough, because the trap runs after reject; both are awaited.
    await(() -> olp.isBusy() && !traps.isEmpty()); // the up-actions run one after the other
    Thread.sleep(100); // several more samples above the threshold
    // Many samples were over the threshold, yet there is only one trap, because the up-actions run
    // once on crossing.
    assertEquals(List.of("overloadControl [queue over 2]"), traps);
    release.countDown();
    // Releasing drains the queue to 0, so the down-action accepts traffic again, and no further
    // trap follows.
    await(() -> !olp.isBusy());
    assertEquals(1, traps.size());
  }

  @Test
  void thresholdAddedAndRemovedByDescriptorUpdateTakesEffect() throws Exception {
    OverloadProtection olp = OverloadProtection.getInstance();
    // Edits go to a copy, and update then applies it to the live bean, as a descriptor change
    // would.
    SipServerBean proposed = (SipServerBean) ((AbstractDescriptorBean) bean)._getHelper().copy();
    // A second threshold on the same collector, next to sampled.
    OverloadProtectionThresholdBean t = proposed.getOverloadProtection().getThresholds().createThreshold("on-request");
    t.setCollector("queue");
    t.setSamplingMode("on-request"); // refreshed by isBusy, not by a thread
    t.setUpActions("reject");
    t.setDownActions("accept");
    ((DescriptorImpl) bean.getDescriptor()).update(proposed.getDescriptor());
    // The update added the new threshold beside the sampled one.
    assertEquals(2, bean.getOverloadProtection().getThresholds().getThresholds().length);

    // With on-request sampling, isBusy reads the queue when it is called, so a single queued task
    // shows as busy at once, without await.
    queue(1);
    assertTrue(olp.isBusy());
    // Called directly to free the blockers; the after-each call then finds the queue already
    // empty.
    drain();
    assertFalse(olp.isBusy());

    // A fresh copy of the updated bean, with the on-request threshold then removed from it.
    proposed = (SipServerBean) ((AbstractDescriptorBean) bean)._getHelper().copy();
    OverloadProtectionThresholdsBean thresholds = proposed.getOverloadProtection().getThresholds();
    for (OverloadProtectionThresholdBean b : thresholds.getThresholds()) {
      if (b.getThresholdName().equals("on-request")) thresholds.destroyThreshold(b);
    }
    ((DescriptorImpl) bean.getDescriptor()).update(proposed.getDescriptor());
    queue(1);
    // The same single task no longer makes isBusy true, because the on-request threshold is gone
    // and a depth of 1 stays under the sampled threshold of 2.
    assertFalse(olp.isBusy());
  }
}
