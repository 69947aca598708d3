// Stand-in for the host server's concurrency message catalog (weblogic.work.concurrent).
package weblogic.work.concurrent;

import java.util.logging.Level;
import java.util.logging.Logger;

import weblogic.logging.Loggable;

public final class ConcurrencyLogger {
	private static final Logger LOGGER = Logger.getLogger("weblogic.work.concurrent");

	private ConcurrencyLogger() {
	}

	private static String text(String what, String... args) {
		return what + ": " + String.join(", ", args);
	}

	private static String log(Level level, String text) {
		LOGGER.log(level, text);
		return text;
	}

	public static String logCreatingContextService(String moduleId, String appId, String name, String partition) {
		return log(Level.INFO, text("Creating context service", moduleId, appId, name, partition));
	}

	public static String logCreatingMTF(String moduleId, String appId, String name, String partition) {
		return log(Level.INFO, text("Creating managed thread factory", moduleId, appId, name, partition));
	}

	public static String logCreatingMES(String partition, String appId, String moduleId, String workManager, String name) {
		return log(Level.INFO, text("Creating managed executor service", partition, appId, moduleId, workManager, name));
	}

	public static String logCreatingMSES(String partition, String appId, String moduleId, String workManager, String name) {
		return log(Level.INFO,
				text("Creating managed scheduled executor service", partition, appId, moduleId, workManager, name));
	}

	public static String logTaskListenerFail(String task, String callback, String error) {
		return log(Level.WARNING, text("Task listener failed", task, callback, error));
	}

	public static Loggable logUserCancelTaskLoggable(String task) {
		return new Loggable("UserCancelTask", new Object[] { text("Task cancelled by the user", task) },
				ConcurrencyLogger.class.getName() + "Localizer", null, ConcurrencyLogger.class.getClassLoader());
	}
}
