/*
 * Supplies injectable SIP container resources by looking each one up in JNDI every time a producer
 * method runs. The factory, sessions util and timer service producers read an ApplicationName
 * annotation on the injection point. Without it they use the component's java:comp/sip names; with
 * it they use java:app/sip/<name>/<type>. ServletContext and DnsResolver come from fixed names.
 * The application session is read from the scope context and wrapped. A failed lookup is logged
 * and injected as null.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.SipApplicationSessionAdapter;
import com.bea.wcp.sip.i18n.SetupLogger;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.sip.DnsResolver;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipSessionsUtil;
import javax.servlet.sip.TimerService;
import javax.servlet.sip.annotation.ApplicationName;
import javax.servlet.sip.annotation.SipApplicationSessionScoped;

/**
 * CDI producer for the injectable SIP container resources.
 */
@ApplicationScoped
public class SipCDIProducer {

	private static final String COMP_SIP_JNDI = "java:comp/sip/";

	private static final String APP_SIP_JNDI = "java:app/sip/";

	private static final String SIP_FACTORY_JNDI = COMP_SIP_JNDI + "SipFactory";

	private static final String SIP_SESSIONSUTIL_JNDI = COMP_SIP_JNDI
			+ "SipSessionsUtil";

	private static final String TIMERSERVICE_JNDI = COMP_SIP_JNDI
			+ "TimerService";

	private static final String DNS_RESOLVER_JNDI = APP_SIP_JNDI
			+ "DnsResolver";

	private static final String SERVLET_CONTEXT_JNDI = COMP_SIP_JNDI
			+ "ServletContext";

	@Produces
	public SipFactory getSipFactory(InjectionPoint injectionPoint) {
		// getAnnotated() describes the field or parameter being injected, so the annotation is
		// read per injection point, not per bean.
		ApplicationName appName = injectionPoint.getAnnotated().getAnnotation(
				ApplicationName.class);
		SipFactory sipfactory = null;
		if (appName == null) {
			sipfactory = (SipFactory) lookupJNDI(SIP_FACTORY_JNDI);
		} else {
			// Example: with @ApplicationName("chat") the lookup name becomes
			// java:app/sip/chat/SipFactory.
			sipfactory = (SipFactory) lookupJNDI(buildJndiName(appName.value(),
					"SipFactory"));
		}
		return sipfactory;
	}

	@Produces
	public SipSessionsUtil getSipSessionsUtil(InjectionPoint injectionPoint) {
		ApplicationName appName = injectionPoint.getAnnotated().getAnnotation(
				ApplicationName.class);
		SipSessionsUtil sessionUtil = null;
		if (appName == null) {
			sessionUtil = (SipSessionsUtil) lookupJNDI(SIP_SESSIONSUTIL_JNDI);
		} else {
			sessionUtil = (SipSessionsUtil) lookupJNDI(buildJndiName(
					appName.value(), "SipSessionsUtil"));
		}
		return sessionUtil;
	}

	@Produces
	public TimerService getTimerService(InjectionPoint injectionPoint) {
		ApplicationName appName = injectionPoint.getAnnotated().getAnnotation(
				ApplicationName.class);
		TimerService timerService = null;
		if (appName == null) {
			timerService = (TimerService) lookupJNDI(TIMERSERVICE_JNDI);
		} else {
			timerService = (TimerService) lookupJNDI(buildJndiName(
					appName.value(), "TimerService"));
		}
		return timerService;
	}

	@Produces
	public ServletContext getServletContext() {
		ServletContext servletContext = (ServletContext) lookupJNDI(SERVLET_CONTEXT_JNDI);
		return servletContext;
	}

	@Produces
	public DnsResolver getDnsResolver() {
		DnsResolver dnsResolver = (DnsResolver) lookupJNDI(DNS_RESOLVER_JNDI);
		return dnsResolver;
	}

	/**
	 * Bound to the SIP application session scope; the implementation object comes from
	 * SipApplicationSessionScopeContext and is wrapped in the public adapter type before
	 * injection.
	 */
	@Produces
	@SipApplicationSessionScoped
	public SipApplicationSession getSipApplicationSession() {
		SipApplicationSessionImpl sasImpl = SipApplicationSessionScopeContext
				.getApplicationSession();
		return SipApplicationSessionAdapter.wrapImpl(sasImpl);
	}

	/**
	 * Builds a fresh InitialContext per call. A NamingException is logged and turned into null, so
	 * every producer using this can return null instead of throwing.
	 */
	private Object lookupJNDI(String name) {
		Object object = null;
		try {
			Context initialContext = new InitialContext();
			object = initialContext.lookup(name);
		} catch (NamingException e) {
			SetupLogger.logFailedToLookupJNDI(e);
		}
		return object;
	}

	private static String buildJndiName(String appName, String type) {
		// Inserts appName unchanged between the java:app/sip/ prefix and the type name, e.g.
		// ("chat", "TimerService") gives java:app/sip/chat/TimerService.
		return APP_SIP_JNDI + appName + "/" + type;
	}
}
