package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipServletMessageImpl;

import java.io.IOException;

/**
 * Forwards a message to the cluster that owns its call state. This server runs without a cluster
 * (ServerConfig.isSidewaysEnabled() is false), so there is no cluster to forward to: a forward is
 * refused and the caller counts the message as rejected.
 */
public class SidewaysTransport {

	/**
	 * @param server the server; unused while there is no cluster
	 */
	public SidewaysTransport(CanaryServer server) {
	}

	public void start() {
	}

	/**
	 * @return false: no cluster takes the message
	 */
	public boolean fwdSideways(long clusterId, SipServletMessageImpl msg) throws IOException {
		return false;
	}

	/**
	 * The name of a known cluster, or null.
	 */
	public String getClusterName(Long clusterId) {
		return null;
	}
}
