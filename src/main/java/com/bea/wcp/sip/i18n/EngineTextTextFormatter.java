package com.bea.wcp.sip.i18n;

/**
 * Message texts of the SIP engine, for exceptions and answers that carry text only.
 */
public class EngineTextTextFormatter {

	public String getIllegalStateStringOfCommittedMessage() {
		return CatalogSupport.text("IllegalStateStringOfCommittedMessage");
	}

	public String getInvalidVersionStringFormat(Object p0) {
		return CatalogSupport.text("InvalidVersionStringFormat", p0);
	}
}
