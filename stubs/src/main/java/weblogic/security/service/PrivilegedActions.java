// Stand-in for the host server's privileged security actions (weblogic.security.service).
package weblogic.security.service;

import java.security.PrivilegedAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Hands out the server's own (kernel) identity.
 */
public final class PrivilegedActions {
	private static final AuthenticatedSubject KERNEL_IDENTITY = new AuthenticatedSubject();

	private PrivilegedActions() {
	}

	public static PrivilegedAction<Object> getKernelIdentityAction() {
		return () -> KERNEL_IDENTITY;
	}
}
