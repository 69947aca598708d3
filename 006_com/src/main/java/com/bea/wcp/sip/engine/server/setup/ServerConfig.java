package com.bea.wcp.sip.engine.server.setup;

import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;

/**
 * The engine's view of the server configuration: the sip-server descriptor in force.
 */
public final class ServerConfig {

	private static volatile SipServerBean sipServerBean;

	/**
	 * The current sip-server descriptor (updates replace its values in place).
	 */
	public static SipServerBean getSipServerBean() {
		return sipServerBean;
	}

	public static void setSipServerBean(SipServerBean bean) {
		sipServerBean = bean;
	}
}
