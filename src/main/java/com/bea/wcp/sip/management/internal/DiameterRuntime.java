/*
 * Runtime MBean for Diameter counters, named after the current server. Session creation,
 * destruction and message reception increment atomic totals. How active sessions and high-water
 * marks are tracked depends on a mode fixed at construction. In a cluster, deltas go to a
 * DiameterSessionsLicenseCount and the marks are read from its store; otherwise the count and
 * marks are kept in local fields. The constructor starts the helper's periodic job, and stop ends
 * it.
 */
package com.bea.wcp.sip.management.internal;

import com.bea.wcp.sip.management.runtime.DiameterRuntimeMBean;

import java.security.AccessController;
import java.util.concurrent.atomic.AtomicLong;

import oracle.sdp.fabric.util.CounterName;

import weblogic.management.ManagementException;
import weblogic.management.provider.ManagementService;
import weblogic.management.runtime.RuntimeMBeanDelegate;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

public final class DiameterRuntime extends RuntimeMBeanDelegate implements DiameterRuntimeMBean {

  public static final AuthenticatedSubject KERNEL_ID =
      (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions
          .getKernelIdentityAction());

  /**
   * Totals that only rise. The session figure counts creations, not currently active sessions.
   */
  private final AtomicLong diameterSessionCount = new AtomicLong();
  private final AtomicLong destroyedDiameterSessionCount = new AtomicLong();
  private final AtomicLong diameterMessageRecievedCount = new AtomicLong();

  private final AtomicLong activeDiameterSessionCount = new AtomicLong();
  /**
   * Highest local active count since the last reset, and highest ever. Both are used only outside
   * a cluster.
   */
  private long sessionHighWaterMark = 0;
  private long sessionHistoryHighWaterMark = 0;

  private boolean isClusterDeployment;
  private DiameterSessionsLicenseCount cluseterSessionCount;


  public DiameterRuntime() throws ManagementException {
    super( ManagementService.getRuntimeAccess(KERNEL_ID).getServer().getName() );
    // The helper keeps a reference back to this object; its periodic task reads the marks and
    // resets them through it.
    this.cluseterSessionCount = new DiameterSessionsLicenseCount(this);
    this.isClusterDeployment = this.cluseterSessionCount.isClusterDeployment();
    this.cluseterSessionCount.start();
  }

  @Override
  public long getServerDiameterSessionCount() {
    return diameterSessionCount.get();
  }

  @Override
  public long getDestroyedServerDiameterSessionCount() {
    return destroyedDiameterSessionCount.get();
  }

  @Override
  public long getDiameterMessageReceivedCount() {
    return diameterMessageRecievedCount.get();
  }

 
  public void diameterSessionCreated() {
    diameterSessionCount.incrementAndGet();
    // In cluster mode the local active count and marks are left untouched.
    if(this.isClusterDeployment){
      this.cluseterSessionCount.increment(1, CounterName.DIAMETER_SESSION_COUNT);
    }else{
      this.activeDiameterSessionCount.incrementAndGet();
      // Example: with active going from 2 to 3 and a mark of 2, both marks become 3.
      if ( this.activeDiameterSessionCount.get() > this.sessionHighWaterMark ) {
        this.sessionHighWaterMark = this.activeDiameterSessionCount.get();
      }
      if ( this.activeDiameterSessionCount.get() > this.sessionHistoryHighWaterMark ) {
        this.sessionHistoryHighWaterMark = this.activeDiameterSessionCount.get();
      }
    }
  }

  public void diameterSessionDestroyed() {
    destroyedDiameterSessionCount.incrementAndGet();
    if(this.isClusterDeployment){
      this.cluseterSessionCount.increment(-1, CounterName.DIAMETER_SESSION_COUNT);
    }else{
      this.activeDiameterSessionCount.decrementAndGet();
      if ( this.activeDiameterSessionCount.get() > this.sessionHighWaterMark ) {
        this.sessionHighWaterMark = this.activeDiameterSessionCount.get();
      }
      if( this.activeDiameterSessionCount.get() > this.sessionHistoryHighWaterMark ){
        this.sessionHistoryHighWaterMark = this.activeDiameterSessionCount.get();
      }
    }
  }

  public void diameterMessageReceived() {
    diameterMessageRecievedCount.incrementAndGet();
  }

  @Override
  public long getActiveSessionCountHighWatermark() {
    if(this.isClusterDeployment){
      // The keys come from SessionsLicenseCount; the stored values are shared cluster data, not
      // local fields.
      return this.cluseterSessionCount.getStoredCount(SessionsLicenseCount.WATERMARK_DIAM_SESSIONS);
    }
    return this.sessionHighWaterMark;
  }

  @Override
  public long getActiveSessionCountHistoryHighWatermark() {
    if(this.isClusterDeployment){
      return this.cluseterSessionCount.getStoredCount(SessionsLicenseCount.WATERMARK_HISTORY_DIAM_SESSIONS);
    }
    return this.sessionHistoryHighWaterMark;
  }

  public void resetLocalHighWatermark(){
    // Called by the periodic task outside a cluster. Example: an active count of -1 sets the mark
    // to 0. The history mark is not reset.
    this.sessionHighWaterMark = this.activeDiameterSessionCount.get() < 0? 0 : this.activeDiameterSessionCount.get();
    return;
  }

  public void stop(){
    // Only the helper's scheduler is shut down; the counter values remain.
    this.cluseterSessionCount.stop();
  }
}
