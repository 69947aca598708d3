package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CanaryServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The server's extensions, by name. Each hears of the SIP applications' contexts being
 * initialized and destroyed, in the order the extensions were added.
 */
public final class SipServerExtensionManager implements ServletContextListener {

	private final CanaryServer server;
	private final Map<String, SipServerExtension> extensions = new ConcurrentHashMap<String, SipServerExtension>();

	public SipServerExtensionManager(CanaryServer server) {
		this.server = server;
	}

	/**
	 * Adds an extension, replacing one of the same name.
	 */
	public void addExtension(SipServerExtension extension) {
		extensions.put(extension.getName(), extension);
	}

	public void removeExtension(String name) {
		extensions.remove(name);
	}

	public void contextInitialized(ServletContextEvent event) {
		for (SipServerExtension e : extensions.values()) {
			e.contextInitialized(event);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		for (SipServerExtension e : extensions.values()) {
			e.contextDestroyed(event);
		}
	}
}
