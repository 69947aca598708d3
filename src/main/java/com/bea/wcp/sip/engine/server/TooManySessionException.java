package com.bea.wcp.sip.engine.server;

/**
 * Thrown when an application may create no more sessions.
 */
public class TooManySessionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TooManySessionException(String message) {
		super(message);
	}
}
