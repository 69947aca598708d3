package com.bea.wcp.sip.engine.server;

/**
 * A message filter of the server: it sees each message in (or out) before the application, and
 * passes it on through {@link FilterContext#filterNext}, answers it itself, or drops it.
 */
public interface Filter {

	SipServletRequestImpl filter(SipServletRequestImpl req, FilterContext context) throws Exception;

	SipServletResponseImpl filter(SipServletResponseImpl res, FilterContext context) throws Exception;
}
