// Stand-in for the host server's security services (weblogic.security.service).
package weblogic.security.service;

import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.subject.SubjectManager;

/**
 * The security services of the realms, and running code as a subject.
 */
public final class SecurityServiceManager {
	private SecurityServiceManager() {
	}

	/**
	 * The service of a realm. The realm's authentication knows each user by name: the subject of
	 * a user holds one principal of that name.
	 */
	public static Object getSecurityService(AuthenticatedSubject kernelId, String realmName, SecurityService.ServiceType type) {
		return new PrincipalAuthenticator() {
			public AuthenticatedSubject impersonateIdentity(final String userName) {
				Principal p = new Principal() {
					public String getName() {
						return userName;
					}

					public String toString() {
						return userName;
					}
				};
				return new AuthenticatedSubject(Collections.singleton(p));
			}
		};
	}

	/**
	 * Runs the action with subject as the thread's identity, then restores the previous one.
	 */
	public static Object runAs(AuthenticatedSubject kernelId, AuthenticatedSubject subject, PrivilegedExceptionAction action)
			throws PrivilegedActionException {
		SubjectManager sm = SubjectManager.getSubjectManager();
		sm.pushSubject(kernelId, subject);
		try {
			return action.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new PrivilegedActionException(e);
		} finally {
			sm.popSubject(kernelId);
		}
	}
}
