// Stand-in for the host server's management provider (weblogic.management.provider): access to the configuration.
package weblogic.management.provider;

import weblogic.security.acl.internal.AuthenticatedSubject;

public final class ManagementService {
  private static volatile RuntimeAccess runtimeAccess;

  private ManagementService() {
  }

  /** The running server's configuration, or null outside a server. */
  public static RuntimeAccess getRuntimeAccess(AuthenticatedSubject subject) {
    return runtimeAccess;
  }

  public static void setRuntimeAccess(RuntimeAccess access) {
    runtimeAccess = access;
  }
}
