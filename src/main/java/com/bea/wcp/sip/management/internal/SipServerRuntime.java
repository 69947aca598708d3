/*
 * Counts SIP activity for one server and publishes it as a runtime MBean. Created and destroyed
 * session totals only grow, and each active count is derived from them. The transaction counters
 * are period counts that restart at zero on every read. The constructor starts the license
 * counter's scheduler, and unregister stops it, so every instance must be unregistered.
 */
package com.bea.wcp.sip.management.internal;

import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.management.runtime.SipPerformanceRuntimeMBean;
import com.bea.wcp.sip.management.runtime.SipServerRuntimeMBean;
import com.bea.wcp.sip.management.runtime.SipServletSnmpTrapRuntimeMBean;
import com.bea.wcp.sip.util.IDUtils;

import java.security.AccessController;
import java.util.concurrent.atomic.AtomicLong;

import oracle.sdp.fabric.util.CounterName;

import weblogic.management.ManagementException;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.management.runtime.RuntimeMBeanDelegate;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

/**
 * SIP counters for this server, named after the server. Like DiameterRuntime, the active SIP
 * session count and its watermarks live in the shared store of SipSessionsLicenseCount in a
 * cluster, otherwise in local fields. Performance figures come from the server's
 * SipPerformanceRuntime.
 */
public final class SipServerRuntime extends RuntimeMBeanDelegate implements SipServerRuntimeMBean {

  /**
   * The kernel identity is resolved once, with privileges, and is then used to reach the runtime
   * access that names the server and its cluster.
   */
  public static final AuthenticatedSubject KERNEL_ID =
      (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions
          .getKernelIdentityAction());

  private final CanaryServer server;
  private final long startTime = System.currentTimeMillis();
  /**
   * Fixed at construction; the same inputs always give the same id.
   */
  private final long clusterId;

  private final AtomicLong appSessionCount = new AtomicLong();
  private final AtomicLong destroyedAppSessionCount = new AtomicLong();
  private final AtomicLong sipSessionCount = new AtomicLong();
  private final AtomicLong destroyedSipSessionCount = new AtomicLong();

  /**
   * Counts since the last read of the matching getPeriodCount method.
   */
  private final AtomicLong periodSucceededTransactions = new AtomicLong();
  private final AtomicLong periodFailedTransactions = new AtomicLong();
  private final AtomicLong periodCreatedTransactions = new AtomicLong();

  /**
   * Moves only in non-clustered deployments; in a cluster the active count and its marks live in
   * the license counter's store.
   */
  private final AtomicLong activeSipSessionCount = new AtomicLong();
  /**
   * Both marks are guarded by this object's lock. resetLocalHighWatermark can lower this mark, but
   * nothing ever lowers the history mark.
   */
  private long sessionHighWaterMark = 0;
  private long sessionHistoryHighWaterMark = 0;

  private final boolean isClusterDeployment;
  private final SipSessionsLicenseCount licenseCount;

  /**
   * Starts the license counter's scheduler thread; unregister shuts it down.
   */
  public SipServerRuntime(CanaryServer server) throws ManagementException {
    // The super call must come first, so the runtime access is fetched again below; the MBean is
    // named after this server.
    super(ManagementService.getRuntimeAccess(KERNEL_ID).getServer().getName());
    this.server = server;
    RuntimeAccess access = ManagementService.getRuntimeAccess(KERNEL_ID);
    ServerMBean serverBean = access.getServer();
    ClusterMBean cluster = serverBean.getCluster();
    // A server outside any cluster uses its own name in place of a cluster name.
    this.clusterId = IDUtils.getClusterId(access.getDomain().getName(),
        cluster != null ? cluster.getName() : serverBean.getName());
    this.licenseCount = new SipSessionsLicenseCount(this);
    // The deployment mode is read once before the scheduler starts and holds for this object's
    // whole life.
    this.isClusterDeployment = this.licenseCount.isClusterDeployment();
    this.licenseCount.start();
  }

  public long getStartTime() {
    return startTime;
  }

  public void appSessionCreated() {
    appSessionCount.incrementAndGet();
  }

  public void appSessionDestroyed() {
    destroyedAppSessionCount.incrementAndGet();
  }

  public long getServerAppSessionCount() {
    return appSessionCount.get();
  }

  public long getActiveServerAppSessionCount() {
    // The two reads are not taken together, so under concurrent creates and destroys the result
    // can briefly be off.
    return appSessionCount.get() - destroyedAppSessionCount.get();
  }

  public long getDestroyedServerAppSessionCount() {
    return destroyedAppSessionCount.get();
  }

  public void sipSessionCreated() {
    sipSessionCount.incrementAndGet();
    if (isClusterDeployment) {
      // In a cluster, the shared sub-session counter moves by +1, and the local active count and
      // marks are left unchanged.
      licenseCount.increment(1, CounterName.SUB_SESSION_COUNT);
    } else {
      raiseLocalWatermarks(activeSipSessionCount.incrementAndGet());
    }
  }

  public void sipSessionDestroyed() {
    destroyedSipSessionCount.incrementAndGet();
    if (isClusterDeployment) {
      licenseCount.increment(-1, CounterName.SUB_SESSION_COUNT);
    } else {
      // Passing the decremented value cannot raise a mark unless a reset came first. For example,
      // with active at 5 and both marks at 5, a destroy leaves the marks at 5.
      raiseLocalWatermarks(activeSipSessionCount.decrementAndGet());
    }
  }

  /**
   * Synchronized so the compare-and-raise of both marks cannot interleave with a reset or a read.
   */
  private synchronized void raiseLocalWatermarks(long active) {
    if (active > sessionHighWaterMark) {
      sessionHighWaterMark = active;
    }
    if (active > sessionHistoryHighWaterMark) {
      sessionHistoryHighWaterMark = active;
    }
  }

  public long getServerSipSessionCount() {
    return sipSessionCount.get();
  }

  /**
   * Derived from the totals in both deployment modes, unlike the watermarks.
   */
  public long getActiveServerSipSessionCount() {
    return sipSessionCount.get() - destroyedSipSessionCount.get();
  }

  public long getDestroyedServerSipSessionCount() {
    return destroyedSipSessionCount.get();
  }

  public synchronized long getActiveSessionCountHighWatermark() {
    if (isClusterDeployment) {
      // The shared store's value is returned, so a local reset has no effect on it.
      return licenseCount.getStoredCount(SessionsLicenseCount.WATERMARK_SUB_SESSIONS);
    }
    return sessionHighWaterMark;
  }

  public synchronized long getActiveSessionCountHistoryHighWatermark() {
    if (isClusterDeployment) {
      return licenseCount.getStoredCount(SessionsLicenseCount.WATERMARK_HISTORY_SUB_SESSIONS);
    }
    return sessionHistoryHighWaterMark;
  }

  public synchronized void resetLocalHighWatermark() {
    long active = activeSipSessionCount.get();
    // The mark restarts from the current active count, clamped to 0 when more destroys than
    // creates have been counted. The history mark is kept.
    sessionHighWaterMark = active < 0 ? 0 : active;
  }

  public long getMessagesReceived() {
    return server.getSipPerformanceRuntime().getMessagesReceived();
  }

  public long getMessagesRejected() {
    return server.getSipPerformanceRuntime().getMessagesRejected();
  }

  public long getMessagesProcessed() {
    return server.getSipPerformanceRuntime().getMessagesProcessed();
  }

  public SipPerformanceRuntimeMBean getSipPerformanceRuntime() {
    return server.getSipPerformanceRuntime();
  }

  public SipServletSnmpTrapRuntimeMBean getSipServletSnmpTrapRuntime() {
    return server.getSipServletSnmpTrapRuntime();
  }

  /**
   * Same for every server of the cluster: derived from the domain and cluster names (the server
   * name when not clustered).
   */
  public long getClusterId() {
    return clusterId;
  }

  public String getClusterIdHexString() {
    // Unsigned hexadecimal without leading zeros, so 255 gives "ff" and a negative id gives 16
    // digits.
    return Long.toHexString(clusterId);
  }

  public void activateBackup(byte sourceGeoSite) {
    server.getCallStateManager().activateBackup(sourceGeoSite);
  }

  public void deleteBackup(byte sourceGeoSite) {
    server.getCallStateManager().deleteBackup(sourceGeoSite);
  }

  public void sipTransactionSucceeded() {
    periodSucceededTransactions.incrementAndGet();
  }

  public long getPeriodCountSucceededSipTransactions() {
    // Reading returns the count and clears it in one atomic step, so two callers split the counts
    // between them rather than both seeing them.
    return periodSucceededTransactions.getAndSet(0);
  }

  public void sipTransactionFailed() {
    periodFailedTransactions.incrementAndGet();
  }

  public long getPeriodCountFailedSipTransactions() {
    return periodFailedTransactions.getAndSet(0);
  }

  public void sipTransactionCreated() {
    periodCreatedTransactions.incrementAndGet();
  }

  public long getPeriodCountSipThroughput() {
    return periodCreatedTransactions.getAndSet(0);
  }

  /**
   * Also stops the license counter's scheduler.
   */
  @Override
  public void unregister() throws ManagementException {
    // Stops the scheduler that the constructor started before the MBean itself is unregistered.
    licenseCount.stop();
    super.unregister();
  }
}
