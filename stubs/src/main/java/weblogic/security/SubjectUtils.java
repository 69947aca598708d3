// Stand-in for the host server's security utilities (weblogic.security).
package weblogic.security;

import java.security.Principal;

import weblogic.security.acl.internal.AuthenticatedSubject;

public final class SubjectUtils {
	private static final AuthenticatedSubject ANONYMOUS = new AuthenticatedSubject();
	private static final String ADMINISTRATORS = "Administrators";

	private SubjectUtils() {
	}

	/** The identity of an unauthenticated caller: no principals. */
	public static AuthenticatedSubject getAnonymousSubject() {
		return ANONYMOUS;
	}

	public static boolean isUserAnonymous(AuthenticatedSubject subject) {
		return subject.getPrincipals().isEmpty();
	}

	/** An administrator holds the principal of the Administrators group. */
	public static boolean isUserAnAdministrator(AuthenticatedSubject subject) {
		for (Principal p : subject.getPrincipals()) {
			if (ADMINISTRATORS.equals(p.getName())) {
				return true;
			}
		}
		return false;
	}
}
