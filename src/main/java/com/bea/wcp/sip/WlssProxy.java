package com.bea.wcp.sip;

import javax.servlet.sip.Proxy;

/**
 * Proxy that can also choose the transport used when forming Record-Route URIs.
 */
public interface WlssProxy extends Proxy
{

	/*
	 * forming the Record-Route using URI scheme transport
	 */
	public void setRecordRouteUriTransport(String transport);
}
