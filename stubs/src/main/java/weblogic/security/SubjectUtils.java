// Stand-in for the host server's security utilities (weblogic.security).
package weblogic.security;

import weblogic.security.acl.internal.AuthenticatedSubject;

public final class SubjectUtils {
	private static final AuthenticatedSubject ANONYMOUS = new AuthenticatedSubject();

	private SubjectUtils() {
	}

	/** The identity of an unauthenticated caller: no principals. */
	public static AuthenticatedSubject getAnonymousSubject() {
		return ANONYMOUS;
	}
}
