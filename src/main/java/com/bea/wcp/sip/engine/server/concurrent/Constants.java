/*
 * Holds shared string keys for the SIP concurrency code: application-session keys, JNDI names of
 * SIP-specific and default managed executor, scheduled executor, thread factory and context
 * services, the java:comp/ prefix, and the names of context kinds such as class loader, JNDI,
 * security and work area.
 */
package com.bea.wcp.sip.engine.server.concurrent;

public class Constants {
	// KEY
	public static final String APPLICATION_SESSION_KEY = "javax.servlet.sip.ApplicationSessionKey";
	public static final String APPLICATION_SESSION_ID = "javax.servlet.sip.ApplicationSessionId";
	public static final String APPLICATION_SESSION_CREATE = "javax.servlet.sip.ApplicationSession.create";

	// JNDI
	public static final String SIP_JNDI_CS = "SipContextService";
	public static final String SIP_JNDI_MTF = "ManagedSipManagedThreadFactory";
	public static final String SIP_JNDI_MES = "ManagedSipExecutorService";
	public static final String SIP_JNDI_MSES = "ManagedSipScheduledExecutorService";
	public static final String DEFAULT_JNDI_MES = "DefaultManagedExecutorService";
	public static final String DEFAULT_JNDI_CS = "DefaultContextService";
	public static final String DEFAULT_JNDI_MTF = "DefaultManagedThreadFactory";
	/**
	 * Ends with a slash, so a service name appended directly to it forms a complete lookup path
	 * without another separator.
	 */
	public static final String COMP_JNDI = "java:comp/";

	// Context Name
	public static final String CONTEXT_CL = "SIP_CONTEXT_CLASSLOADER";
	public static final String CONTEXT_JNDI = "SIP_CONTEXT_JNDI";
	public static final String CONTEXT_SECURITY = "SIP_CONTEXT_SECURITY";
	public static final String CONTEXT_WORKAREA = "SIP_CONTEXT_WORKAREA";
}
