// Stand-in for the host server's web module security (weblogic.servlet.internal).
package weblogic.servlet.internal;

/**
 * The security of a web module.
 */
public interface WebAppSecurityManager {
	WebAppSecurity getWebAppSecurity();

	/**
	 * The role mappings of the module.
	 */
	interface WebAppSecurity {
		/** The first principal mapped to the role, or null. */
		String getFirstPrincipal(String roleName);
	}
}
