/*
 * Creates threads for a SIP application, bound to a canary context. getJSR236Delegator builds a
 * per-module, per-component copy through the delegate constructor. That copy shares the canary
 * context and installs a FixedSipContextProcessor built from the inherited appId, module and
 * component.
 */
package com.bea.wcp.sip.engine.server.concurrent;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.concurrent.context.FixedSipContextProcessor;
import com.bea.wcp.sip.engine.server.concurrent.utils.SipConcurrentManagedObjectBuilder;

import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.naming.Context;

import wlss.repackaged.weblogic.work.concurrent.ConcurrentManagedObject;
import wlss.repackaged.weblogic.work.concurrent.ManagedThreadFactoryImpl;

public class ManagedSipThreadFactoryImpl extends ManagedThreadFactoryImpl
		implements ManagedThreadFactory {

	private CanaryContext canaryCtx;

	public ManagedSipThreadFactoryImpl(CanaryContext canaryCtx,
			SipConcurrentManagedObjectBuilder builder) {
		super(builder);
		// The canary context is read from the builder, not from the canaryCtx argument.
		this.canaryCtx = builder.getCanaryContext();
	}

	public ManagedSipThreadFactoryImpl(ManagedSipThreadFactoryImpl delegate,
			String moduleId, String comp) {
		super(delegate, null, null);
		this.canaryCtx = delegate.canaryCtx;
		// Replaces the context setup processor inherited from the base construction.
		contextSetupProcessor = new FixedSipContextProcessor(2, appId,
				moduleId, comp, canaryCtx);
	}

	@Override
	public Thread newThread(Runnable r) {
		return super.newThread(r);
	}

	public ConcurrentManagedObject getJSR236Delegator(String module,
			String comp, ClassLoader classLoader, Context jndiContext) {
		// Each call returns a new delegator built from this factory; only module and comp are
		// passed on.
		ManagedSipThreadFactoryImpl delegator = new ManagedSipThreadFactoryImpl(
				this, module, comp);
		return delegator;
	}

}
