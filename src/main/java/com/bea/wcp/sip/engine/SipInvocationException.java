package com.bea.wcp.sip.engine;

/**
 * A method of an application could not be invoked (no such method, no access, wrong arguments).
 */
public class SipInvocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SipInvocationException(Throwable cause) {
		super(cause);
	}
}
