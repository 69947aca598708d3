// Stand-in for the host server's security services (weblogic.security.service).
package weblogic.security.service;

/**
 * A service of a security realm.
 */
public interface SecurityService {
	enum ServiceType {
		AUTHENTICATION
	}
}
