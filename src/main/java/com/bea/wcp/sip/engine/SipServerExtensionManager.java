package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CanaryServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The server's extensions, by name. Each hears of the SIP applications' contexts being
 * initialized and destroyed, in the order the extensions were added.
 */
public final class SipServerExtensionManager implements ServletContextListener {

	private final CanaryServer server;
	private final Map<String, SipServerExtension> extensions = Collections.synchronizedMap(new LinkedHashMap<String, SipServerExtension>());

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
		for (SipServerExtension e : new ArrayList<SipServerExtension>(extensions.values())) {
			e.contextInitialized(event);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		for (SipServerExtension e : new ArrayList<SipServerExtension>(extensions.values())) {
			e.contextDestroyed(event);
		}
	}
}
