package com.bea.wcp.sip.engine.server;

/**
 * Setting up an application (its listeners, servlets, environment) failed.
 */
public class SetupException extends Exception {

	private static final long serialVersionUID = 1L;

	public SetupException(String message) {
		super(message);
	}

	public SetupException(String message, Throwable cause) {
		super(message, cause);
	}
}
