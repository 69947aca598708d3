package com.bea.wcp.sip.i18n;

/**
 * Message texts of the configuration resources, for exceptions and answers that carry text only.
 */
public class ResourceTextTextFormatter {

	public String getDuplicateServerName(Object p0, Object p1) {
		return CatalogSupport.text("DuplicateServerName", p0, p1);
	}

	public String getInvalidServerNameInPartition(Object p0, Object p1) {
		return CatalogSupport.text("InvalidServerNameInPartition", p0, p1);
	}

	public String getServerNameIsUsedInPartition(Object p0, Object p1, Object p2) {
		return CatalogSupport.text("ServerNameIsUsedInPartition", p0, p1, p2);
	}

	public String getServersNumberOutOfRange(Object p0, Object p1) {
		return CatalogSupport.text("ServersNumberOutOfRange", p0, p1);
	}
}
