/*
 * Runtime MBean named after the local server that holds one notifier handed over by an external
 * load balancer and hands it back to callers. A set replaces the previous notifier, and a get
 * before any set returns null.
 */
package com.bea.wcp.sip.management.internal;

import com.bea.wcp.sip.management.runtime.ExternalLoadBalancerRuntimeMBean;
import com.bea.wcp.sip.management.runtime.LoadBalancerConfigChangesNotifier;

import java.security.AccessController;

import weblogic.management.ManagementException;
import weblogic.management.provider.ManagementService;
import weblogic.management.runtime.RuntimeMBeanDelegate;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

/**
 * Holds the notifier that an external load balancer registers to hear of this server's
 * configuration changes. Named after the server.
 */
public final class ExternalLoadBalancerRuntime extends RuntimeMBeanDelegate implements
    ExternalLoadBalancerRuntimeMBean {

  /**
   * Obtained once through a privileged action and used here to read the server name for the
   * MBean's name.
   */
  public static final AuthenticatedSubject KERNEL_ID =
      (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions
          .getKernelIdentityAction());

  /**
   * Volatile, so a notifier set on one thread is seen by getters on other threads without locking.
   */
  private volatile LoadBalancerConfigChangesNotifier notifier;

  public ExternalLoadBalancerRuntime() throws ManagementException {
    super(ManagementService.getRuntimeAccess(KERNEL_ID).getServer().getName());
  }

  public void setLoadBalancerConfigChangesNotifier(LoadBalancerConfigChangesNotifier notifier) {
    this.notifier = notifier;
  }

  public LoadBalancerConfigChangesNotifier getLoadBalancerConfigChangesNotifier() {
    return notifier;
  }
}
