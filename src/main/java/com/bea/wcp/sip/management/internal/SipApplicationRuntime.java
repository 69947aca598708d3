/*
 * Keeps four counters that only grow: application and SIP sessions created and destroyed. Active
 * counts are derived as their difference. The engine calls the created and destroyed methods as
 * sessions come and go, and management clients read the getters. The counters are atomic, so
 * callers need no locking. An active count read while both counters change may include one update
 * and not the other.
 */
package com.bea.wcp.sip.management.internal;

import com.bea.wcp.sip.engine.server.ServletMappingManager;
import com.bea.wcp.sip.management.runtime.SipApplicationRuntimeMBean;

import java.util.concurrent.atomic.AtomicLong;

import weblogic.management.ManagementException;
import weblogic.management.runtime.RuntimeMBeanDelegate;
import weblogic.sip.util.WebLogicRuntime;

/**
 * Session counters of one deployed SIP application (or, unnamed, of the default context).
 */
public final class SipApplicationRuntime extends RuntimeMBeanDelegate implements SipApplicationRuntimeMBean {

  /** Name of the runtime of the default context, which has no application. */
  private static final String DEFAULT_NAME = "default";

  /**
   * Null for the default context, so getApplicationName and getApplicationVersion return null
   * there.
   */
  private final String deployedName;
  private final String appVersion;
  private final AtomicLong appSessions = new AtomicLong();
  private final AtomicLong destroyedAppSessions = new AtomicLong();
  private final AtomicLong sipSessions = new AtomicLong();
  private final AtomicLong destroyedSipSessions = new AtomicLong();

  public SipApplicationRuntime(String name, String deployedName, String appVersion,
      ServletMappingManager mappingMgr) throws ManagementException {
    super(name);
    this.deployedName = deployedName;
    this.appVersion = appVersion;
  }

  public SipApplicationRuntime() throws ManagementException {
    // The default runtime has no deployed name, version or mapping manager.
    this(DEFAULT_NAME, null, null, null);
  }

  public void appSessionCreated() {
    appSessions.incrementAndGet();
  }

  public void appSessionDestroyed() {
    destroyedAppSessions.incrementAndGet();
  }

  public void sipSessionCreated() {
    sipSessions.incrementAndGet();
  }

  public void sipSessionDestroyed() {
    destroyedSipSessions.incrementAndGet();
  }

  public String getEngine() {
    // The server this runtime lives in, so the same name is reported for every application on it.
    return WebLogicRuntime.getWebLogicRuntime().getServerName();
  }

  public long getAppSessionCount() {
    return appSessions.get();
  }

  public long getSipSessionCount() {
    return sipSessions.get();
  }

  /**
   * Not clamped. For example, 5 created and 2 destroyed gives 3, and more destroys than creates
   * gives a negative value.
   */
  public long getActiveAppSessionCount() {
    return appSessions.get() - destroyedAppSessions.get();
  }

  public long getActiveSipSessionCount() {
    return sipSessions.get() - destroyedSipSessions.get();
  }

  public long getDestroyedAppSessionCount() {
    return destroyedAppSessions.get();
  }

  public long getDestroyedSipSessionCount() {
    return destroyedSipSessions.get();
  }

  public String getApplicationName() {
    return deployedName;
  }

  public String getApplicationVersion() {
    return appVersion;
  }

  /**
   * 1 (active) for a running version; the server keeps no retiring versions.
   */
  public int getActiveVersionState() {
    return 1;
  }
}
