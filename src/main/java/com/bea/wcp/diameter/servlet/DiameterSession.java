/*
 * Session handle from which requests for a named command are created.
 */
package com.bea.wcp.diameter.servlet;

public interface DiameterSession {
	public DiameterServletRequest createRequest(String command);
}
