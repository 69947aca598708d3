// Stand-in for the host server's security (weblogic.security.service): the kernel identity.
package weblogic.security.service;

import java.security.PrivilegedAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

public final class PrivilegedActions {
  private static final AuthenticatedSubject KERNEL = new AuthenticatedSubject("<kernel>");

  private PrivilegedActions() {
  }

  public static PrivilegedAction<AuthenticatedSubject> getKernelIdentityAction() {
    return () -> KERNEL;
  }
}
