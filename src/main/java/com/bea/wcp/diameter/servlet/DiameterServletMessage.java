/*
 * Operations shared by requests and responses: header flags and identifiers, session and origin
 * lookups, sending, and attribute access keyed by name.
 */
package com.bea.wcp.diameter.servlet;

import java.io.IOException;

public interface DiameterServletMessage {
	public boolean isRequest();
	public boolean isProxiable();
	public boolean isError();
	public boolean isPotentiallyRetransmitted();

	public int getApplicationId();
	public int getHopByHopId();
	public int getEndToEndId();
	public String getSessionId();
	public String getOriginHost();
	public String getOriginRealm();

	public void send() throws IOException;

	public void setAvp(String name, Object val);
	public Object getAvp(String name);
	public void addAvp(String name, Object val);
	public void removeAvp(String name);
}
