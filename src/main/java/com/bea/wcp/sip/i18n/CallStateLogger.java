package com.bea.wcp.sip.i18n;

import java.util.logging.Logger;

/**
 * Catalog messages of the call-state manager. Each log method writes its message through this
 * catalog's logger and returns the text; each Loggable method only builds the message.
 */
public class CallStateLogger {
	private static final Logger LOGGER = Logger.getLogger(CallStateLogger.class.getName());

	public static String logSerializationExceptionLocalReplicatedScenario(Object p0, Throwable p1) {
		return CatalogSupport.log(LOGGER, "SerializationExceptionLocalReplicatedScenario", p0, p1);
	}
}
