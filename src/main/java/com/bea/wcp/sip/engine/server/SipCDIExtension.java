/*
 * Registers the SIP CDI pieces with the container. Before bean discovery it adds SipCDIProducer as
 * an annotated type and declares both SIP scopes as normal, non-passivating scopes. After
 * discovery it binds each scope to its context object, so a context is only added for a scope
 * already declared.
 */
package com.bea.wcp.sip.engine.server;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AfterBeanDiscovery;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.BeforeBeanDiscovery;
import javax.enterprise.inject.spi.Extension;
import javax.servlet.sip.annotation.SipApplicationSessionScoped;
import javax.servlet.sip.annotation.SipInvocationScoped;

public class SipCDIExtension implements Extension {
	
	void beforeBeanDiscovery(@Observes BeforeBeanDiscovery bbdEvent,
			BeanManager beanManager) {
		bbdEvent.addAnnotatedType(beanManager
				.createAnnotatedType(SipCDIProducer.class));

	}
	/**
	 * A hook to the CDI scope registry
	 * @param bbdEvent
	 */
	public void addScope(@Observes
	final BeforeBeanDiscovery bbdEvent) {
		// The flags declare a normal scope (true) that is not passivating (false).
		bbdEvent.addScope(SipApplicationSessionScoped.class, true, false);
		bbdEvent.addScope(SipInvocationScoped.class, true, false);
	}
	
	/**
	 * A hook to the CDI context registry
	 * @param bbdEvent
	 */
	public void registerContext(@Observes
	final AfterBeanDiscovery bbdEvent) {
			bbdEvent.addContext(new SipApplicationSessionScopeContext());
			bbdEvent.addContext(new SipInvocationScopedContext());
	}
}
