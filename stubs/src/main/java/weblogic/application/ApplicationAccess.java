// Stand-in for the host server's access to the application being deployed (weblogic.application).
package weblogic.application;

/**
 * The application context the current thread works for; this host's deployments set none.
 */
public final class ApplicationAccess {
	private static final ApplicationAccess INSTANCE = new ApplicationAccess();

	public static ApplicationAccess getApplicationAccess() {
		return INSTANCE;
	}

	public ApplicationContextInternal getCurrentApplicationContext() {
		return null;
	}
}
