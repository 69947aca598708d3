// Stand-in for the host server's application version helpers (weblogic.application.utils).
package weblogic.application.utils;

public final class ApplicationVersionUtils {
	private static final char VERSION_SEPARATOR = '#';

	private ApplicationVersionUtils() {
	}

	/** The version of an application id "name#version"; null when the id has no version. */
	public static String getVersionId(String applicationId) {
		if (applicationId == null) {
			return null;
		}
		int i = applicationId.indexOf(VERSION_SEPARATOR);
		return i < 0 ? null : applicationId.substring(i + 1);
	}
}
