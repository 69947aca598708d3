package com.bea.wcp.sip.i18n;

import java.util.logging.Logger;

/**
 * Catalog messages of the SIP transports. Each log method writes its message through this
 * catalog's logger and returns the text; each Loggable method only builds the message.
 */
public class TransportLogger {
	private static final Logger LOGGER = Logger.getLogger(TransportLogger.class.getName());

	public static String logFailedToSendResponse(Object p0, Object p1, Object p2, Throwable p3) {
		return CatalogSupport.log(LOGGER, "FailedToSendResponse", p0, p1, p2, p3);
	}

	public static String logSidewaysDisabled() {
		return CatalogSupport.log(LOGGER, "SidewaysDisabled");
	}

	public static String logSocketError(Throwable p0) {
		return CatalogSupport.log(LOGGER, "SocketError", p0);
	}
}
