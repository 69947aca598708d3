// Stand-in for the host server's security subject (weblogic.security.acl.internal).
package weblogic.security.acl.internal;

import java.security.Principal;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import weblogic.security.subject.AbstractSubject;

/**
 * An authenticated identity: the principals it holds.
 */
public class AuthenticatedSubject extends AbstractSubject {
	private final Set<Principal> principals = new LinkedHashSet<Principal>();

	public AuthenticatedSubject() {
	}

	public AuthenticatedSubject(Set<? extends Principal> principals) {
		this.principals.addAll(principals);
	}

	@Override
	public Set<Principal> getPrincipals() {
		return Collections.unmodifiableSet(principals);
	}
}
