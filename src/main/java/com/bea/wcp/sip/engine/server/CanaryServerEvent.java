package com.bea.wcp.sip.engine.server;

import java.util.EventObject;

/**
 * A deployment event of the server: type 1 deployed, 2 failed to deploy, 3 undeployed, with the
 * name of the application.
 */
public class CanaryServerEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int type;
	private final String appName;

	public CanaryServerEvent(CanaryServer source, int type, String appName) {
		super(source);
		this.type = type;
		this.appName = appName;
	}

	public int getType() {
		return type;
	}

	public String getAppName() {
		return appName;
	}
}
