package com.bea.wcp.sip.i18n;

import java.util.logging.Logger;

/**
 * Catalog messages of the message filters. Each log method writes its message through this
 * catalog's logger and returns the text; each Loggable method only builds the message.
 */
public class FilterLogger {
	private static final Logger LOGGER = Logger.getLogger(FilterLogger.class.getName());

	public static String logFilterError(Throwable p0) {
		return CatalogSupport.log(LOGGER, "FilterError", p0);
	}
}
