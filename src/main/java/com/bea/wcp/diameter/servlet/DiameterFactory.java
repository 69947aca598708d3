/*
 * Creates sessions by realm, requests by command name, and named attributes.
 */
package com.bea.wcp.diameter.servlet;

public interface DiameterFactory {
	public DiameterSession createSession(String realm);
	public DiameterServletRequest createRequest(String command);
    public Avp createAvp(String name, Object value);
}
