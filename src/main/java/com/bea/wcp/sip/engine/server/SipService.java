package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.management.internal.SipServerRuntime;

/**
 * The running SIP service: holds the container built from the server configuration. There is
 * one per server; {@link #getService()} gives it once the server has started, null before.
 */
public final class SipService {

	private static volatile SipService service;

	private final CanaryServer server;

	/**
	 * Builds the container from the configuration and makes this the running service.
	 */
	public SipService(ServerConfig conf) {
		server = new CanaryServerImpl(conf);
		service = this;
	}

	public static SipService getService() {
		return service;
	}

	public CanaryServer getSipServer() {
		return server;
	}

	/**
	 * The server runtime of the running container, or null when no service runs.
	 */
	public static SipServerRuntime getSipServerRuntime() {
		SipService s = service;
		return s == null ? null : s.server.getSipServerRuntime();
	}

	/**
	 * Shuts the container down; the service is no longer the running one.
	 */
	public void stop() {
		server.shutdown();
		if (service == this) {
			service = null;
		}
	}
}
