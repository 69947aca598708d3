// Stand-in for the host server's access to the application being deployed (weblogic.application).
package weblogic.application;

/**
 * The application context the current thread works for (set while an application is deployed).
 */
public final class ApplicationAccess {
	private static final ApplicationAccess INSTANCE = new ApplicationAccess();

	private final ThreadLocal<ApplicationContextInternal> current = new ThreadLocal<ApplicationContextInternal>();

	public static ApplicationAccess getApplicationAccess() {
		return INSTANCE;
	}

	public ApplicationContextInternal getCurrentApplicationContext() {
		return current.get();
	}

	public void setCurrentApplicationContext(ApplicationContextInternal context) {
		current.set(context);
	}
}
