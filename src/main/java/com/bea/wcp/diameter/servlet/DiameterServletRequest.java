/*
 * Request view that adds destination host and realm, cancellation, and creation of a response
 * carrying a result code with optional error text.
 */
package com.bea.wcp.diameter.servlet;

import javax.servlet.ServletRequest;

public interface DiameterServletRequest extends ServletRequest, DiameterServletMessage {
	public void setDestinationHost(String host);
	public void setDestinationRealm(String realm);
	public String getDestinationHost();
	public String getDestinationRealm();

	public void cancel();

	public DiameterServletResponse createResponse(int resultCode);
	public DiameterServletResponse createResponse(int resultCode, String error);
}
