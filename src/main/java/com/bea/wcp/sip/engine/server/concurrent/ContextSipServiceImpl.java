package com.bea.wcp.sip.engine.server.concurrent;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.concurrent.utils.SipConcurrentManagedObjectBuilder;

import javax.naming.Context;

import wlss.repackaged.weblogic.work.concurrent.ConcurrentManagedObject;
import wlss.repackaged.weblogic.work.concurrent.ContextServiceImpl;

/**
 * Context service of a SIP module: a contextual proxy keeps the context of the thread that made
 * it (with the SIP application session named by the execution properties) and sets it up around
 * every call of an interface method.
 */
public class ContextSipServiceImpl extends ContextServiceImpl {
	private final CanaryContext canaryCtx;
	private final String name;

	public ContextSipServiceImpl(CanaryContext canaryCtx, SipConcurrentManagedObjectBuilder builder) {
		super(builder);
		this.canaryCtx = canaryCtx;
		this.name = builder.getName();
	}

	/** A view of this service for one module/component; the module's service serves them all. */
	public ConcurrentManagedObject getJSR236Delegator(String module, String comp, ClassLoader classLoader,
			Context jndiContext) {
		return this;
	}

	public String toString() {
		return name + "[" + (canaryCtx == null ? null : canaryCtx.getDeployedName()) + "]";
	}
}
