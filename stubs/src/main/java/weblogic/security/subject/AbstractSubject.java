// Stand-in for the host server's security subject (weblogic.security.subject).
package weblogic.security.subject;

import java.security.Principal;
import java.util.Set;

/**
 * An identity as a set of principals; no principals means anonymous.
 */
public abstract class AbstractSubject {
	public abstract Set<Principal> getPrincipals();
}
