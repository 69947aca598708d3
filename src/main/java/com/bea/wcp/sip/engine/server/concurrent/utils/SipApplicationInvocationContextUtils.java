/*
 * Wraps the component invocation context manager so SIP code can push a context for an
 * application, module and component before running work, and pop it afterwards.
 */
package com.bea.wcp.sip.engine.server.concurrent.utils;

import wlss.repackaged.weblogic.invocation.ComponentInvocationContext;
import wlss.repackaged.weblogic.invocation.ComponentInvocationContextManager;

/** 
 * Pushes and pops component invocation contexts for SIP components.
 *
 */
public class SipApplicationInvocationContextUtils
{
	public static void pushContext(String appId, String moduleName, String componentName) {
		ComponentInvocationContextManager manager = ComponentInvocationContextManager
		        .getInstance();
		ComponentInvocationContext ci = manager.createComponentInvocationContext(appId,
		        moduleName, componentName);
		// popContext takes no arguments, so callers pair each push with exactly one pop on the
		// same thread.
		manager.pushComponentInvocationContext(ci);
	}

	public static void popContext() {
		ComponentInvocationContextManager manager = ComponentInvocationContextManager
		        .getInstance();
		manager.popComponentInvocationContext();
	}
}
