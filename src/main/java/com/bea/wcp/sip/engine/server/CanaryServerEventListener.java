package com.bea.wcp.sip.engine.server;

import java.util.EventListener;

/**
 * Hears of the server's deployments: applications deployed, failed to deploy, undeployed.
 */
public interface CanaryServerEventListener extends EventListener {

	void notify(CanaryServerEvent event);
}
