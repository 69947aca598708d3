/*
 * Exposes the mutable map from bean class to scoped instance that a scope context fills and
 * clears.
 */
package com.bea.wcp.sip.engine.server;

import java.util.HashMap;

public interface SipCDIScopedInstanceStore {
	public HashMap<Class,SipCDIScopedInstance> getScopedInstances();	
}
