package com.bea.wcp.sip.i18n;

/**
 * Message texts of the message tracing, for exceptions and answers that carry text only.
 */
public class TraceTextTextFormatter {

	public String getInvalidLogLevelValue(Object p0, Object p1) {
		return CatalogSupport.text("InvalidLogLevelValue", p0, p1);
	}
}
