package com.bea.wcp.sip.i18n;

import java.util.logging.Logger;

/**
 * Catalog messages of the Diameter provider inside the SIP server. Each log method writes its message through this
 * catalog's logger and returns the text; each Loggable method only builds the message.
 */
public class DiameterProviderLogger {
	private static final Logger LOGGER = Logger.getLogger(DiameterProviderLogger.class.getName());

	public static String logDiameterDisabledNoChannels() {
		return CatalogSupport.log(LOGGER, "DiameterDisabledNoChannels");
	}

	public static String logDiameterDisabledNoClusterNoMatch(Object p0, Object p1) {
		return CatalogSupport.log(LOGGER, "DiameterDisabledNoClusterNoMatch", p0, p1);
	}

	public static String logDiameterDisabledNoMatch(Object p0, Object p1, Object p2) {
		return CatalogSupport.log(LOGGER, "DiameterDisabledNoMatch", p0, p1, p2);
	}

	public static String logDiameterResourceInitializing(Object p0) {
		return CatalogSupport.log(LOGGER, "DiameterResourceInitializing", p0);
	}

	public static String logIOExceptionAcceptSCTPChannel(Throwable p0) {
		return CatalogSupport.log(LOGGER, "IOExceptionAcceptSCTPChannel", p0);
	}

	public static String logIOExceptionStartingDiameter(Object p0, Throwable p1) {
		return CatalogSupport.log(LOGGER, "IOExceptionStartingDiameter", p0, p1);
	}

	public static String logRunningWithoutPersistence() {
		return CatalogSupport.log(LOGGER, "RunningWithoutPersistence");
	}

	public static String logShProfileServiceSpiRegistered() {
		return CatalogSupport.log(LOGGER, "ShProfileServiceSpiRegistered");
	}

	public static String logSipResourceNotActivated() {
		return CatalogSupport.log(LOGGER, "SipResourceNotActivated");
	}
}
