package com.bea.wcp.sip.i18n;

import java.util.logging.Logger;

/**
 * Catalog messages of the replicated call-state store. Each log method writes its message through this
 * catalog's logger and returns the text; each Loggable method only builds the message.
 */
public class ReplicatedStoreLogger {
	private static final Logger LOGGER = Logger.getLogger(ReplicatedStoreLogger.class.getName());

	public static String logClientNotRegistered(Object p0) {
		return CatalogSupport.log(LOGGER, "ClientNotRegistered", p0);
	}

	public static String logFatalErrorAtRuntime(Throwable p0) {
		return CatalogSupport.log(LOGGER, "FatalErrorAtRuntime", p0);
	}

	public static String logFatalErrorAtStartup(Throwable p0) {
		return CatalogSupport.log(LOGGER, "FatalErrorAtStartup", p0);
	}

	public static String logInvalidPartitionScheme(Object p0) {
		return CatalogSupport.log(LOGGER, "InvalidPartitionScheme", p0);
	}

	public static String logUnexpectedExceptionFromReplica(Object p0, Object p1, Throwable p2) {
		return CatalogSupport.log(LOGGER, "UnexpectedExceptionFromReplica", p0, p1, p2);
	}
}
