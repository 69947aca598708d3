package com.bea.wcp.sip.i18n;

import java.util.logging.Logger;

import weblogic.logging.Loggable;

/**
 * Catalog messages of the servlet run-as security. Each log method writes its message through this
 * catalog's logger and returns the text; each Loggable method only builds the message.
 */
public class SecurityLogger {
	private static final Logger LOGGER = Logger.getLogger(SecurityLogger.class.getName());

	public static String logImplicitMappingForRunAsRole(Object p0, Object p1, Object p2, Object p3, Object p4) {
		return CatalogSupport.log(LOGGER, "ImplicitMappingForRunAsRole", p0, p1, p2, p3, p4);
	}

	public static String logImplicitMappingForRunAsRoleFromAppLevel(Object p0, Object p1, Object p2, Object p3, Object p4) {
		return CatalogSupport.log(LOGGER, "ImplicitMappingForRunAsRoleFromAppLevel", p0, p1, p2, p3, p4);
	}

	public static String logImplicitMappingForRunAsRoleToSelf(Object p0, Object p1) {
		return CatalogSupport.log(LOGGER, "ImplicitMappingForRunAsRoleToSelf", p0, p1);
	}

	public static String logRunAsUserCouldNotBeResolved(Object p0, Object p1, Object p2, Throwable p3) {
		return CatalogSupport.log(LOGGER, "RunAsUserCouldNotBeResolved", p0, p1, p2, p3);
	}

	public static Loggable logUnmappedRunAsRoleLoggable(Object p0, Object p1, Object p2, Object p3) {
		return CatalogSupport.loggable(SecurityLogger.class, "UnmappedRunAsRole", p0, p1, p2, p3);
	}
}
