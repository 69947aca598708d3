package com.bea.wcp.sip.i18n;

import java.util.logging.Logger;

import weblogic.logging.Loggable;

/**
 * Catalog messages of the application setup. Each log method writes its message through this
 * catalog's logger and returns the text; each Loggable method only builds the message.
 */
public class SetupLogger {
	private static final Logger LOGGER = Logger.getLogger(SetupLogger.class.getName());

	public static String logAnnotationParsingError(Object p0, Throwable p1) {
		return CatalogSupport.log(LOGGER, "AnnotationParsingError", p0, p1);
	}

	public static String logCompleteAnnotationParsing(Object p0) {
		return CatalogSupport.log(LOGGER, "CompleteAnnotationParsing", p0);
	}

	public static String logFailedToLookupJNDI(Throwable p0) {
		return CatalogSupport.log(LOGGER, "FailedToLookupJNDI", p0);
	}

	public static Loggable logInvalidMaxApplicationSessionLifetimeLoggable(Object p0, Object p1, Object p2) {
		return CatalogSupport.loggable(SetupLogger.class, "InvalidMaxApplicationSessionLifetime", p0, p1, p2);
	}

	public static String logStartAnnotationParsing(Object p0) {
		return CatalogSupport.log(LOGGER, "StartAnnotationParsing", p0);
	}
}
