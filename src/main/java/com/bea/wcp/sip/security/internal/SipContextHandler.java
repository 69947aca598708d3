package com.bea.wcp.sip.security.internal;

/**
 * The context of a security decision of the SIP container (the request it is made for), handed
 * to the role checks.
 */
public interface SipContextHandler {
}
