package com.bea.wcp.sip;

import javax.servlet.sip.SipServlet;

/**
 * Adds no members; servlets extend it only to mark themselves as WLSS servlets.
 */
public class WlssSipServlet extends SipServlet
{
	/* Marker class for
	 * WLSS implementations of SIP servlets.
	 */
}
