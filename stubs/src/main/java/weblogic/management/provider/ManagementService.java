// Stand-in for the host server's management service (weblogic.management.provider).
package weblogic.management.provider;

import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Gives the running server's {@link RuntimeAccess}, which the host's start installs.
 */
public final class ManagementService {
	private static volatile RuntimeAccess runtimeAccess;

	private ManagementService() {
	}

	public static RuntimeAccess getRuntimeAccess(AuthenticatedSubject subject) {
		return runtimeAccess;
	}

	public static void setRuntimeAccess(RuntimeAccess access) {
		runtimeAccess = access;
	}
}
