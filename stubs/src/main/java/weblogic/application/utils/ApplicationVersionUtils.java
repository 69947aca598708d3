// Stand-in for the host server's application version helpers (weblogic.application.utils).
package weblogic.application.utils;

public final class ApplicationVersionUtils {
	private static final char VERSION_SEPARATOR = '#';

	private static final ThreadLocal<Boolean> ADMIN_MODE = new ThreadLocal<Boolean>();

	private ApplicationVersionUtils() {
	}

	public static String getVersionId(String applicationId) {
		if (applicationId == null) {
			return null;
		}
		int i = applicationId.indexOf(VERSION_SEPARATOR);
		return i < 0 ? null : applicationId.substring(i + 1);
	}

	/** Whether the current thread works for an application in administration mode. */
	public static boolean getCurrentAdminMode() {
		Boolean b = ADMIN_MODE.get();
		return b != null && b;
	}

	public static void setCurrentAdminMode(boolean adminMode) {
		ADMIN_MODE.set(adminMode);
	}
}
