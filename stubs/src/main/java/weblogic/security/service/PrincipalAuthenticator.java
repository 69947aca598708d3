// Stand-in for the host server's security services (weblogic.security.service).
package weblogic.security.service;

import javax.security.auth.login.LoginException;

import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * The authentication service of a security realm.
 */
public interface PrincipalAuthenticator {
	/** The subject of the user of that name, without a password; null when it is unknown. */
	AuthenticatedSubject impersonateIdentity(String userName) throws LoginException;
}
