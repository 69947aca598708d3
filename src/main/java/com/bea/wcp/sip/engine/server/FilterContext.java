package com.bea.wcp.sip.engine.server;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.sip.SipServletResponse;

/**
 * Supplied when invoking a SipFilter resulting from a filterNext() call.
 */
public interface FilterContext {

    /**
     * Invoking this method results in advancing to the next filter or causes the returned message to be processed if there are no more filters.
     *
     * @param req
     * @return The filtered request.
     */
    public SipServletRequestImpl filterNext(SipServletRequestImpl req) throws Exception;

    /**
     * Invoking this method results in advancing to the next filter or causes the returned message to be processed if there are no more filters.
     *
     * @param resp
     * @return The filtered response.
     */
    public SipServletResponseImpl filterNext(SipServletResponseImpl resp) throws Exception;

    /**
     * Invoking this method causes the specified response to be sent.
     *
     * @param resp
     * @throws IOException
     */
    public void sendResponse(SipServletResponse resp) throws IOException;

    /**
     * Get SipApplication's ServletContext.
     *
     * @return The application's servlet context.
     */
    public ServletContext getServletContext();

    /**
     * Get the name of SipApplication.
     *
     * @return The name of the sip application.
     */
    public String getServletContextName();

    /**
     * @return true if this context is in the incoming chain.
     */
    public boolean isIncoming();

    /**
     * Get the name of the servlet which will be invoked when a given SipServletRequest is dispatched.
     *
     * @param req
     * @return The name of the servlet which will be invoked when a given SipServletRequest is dispatched.
     */
    public String getServletName(SipServletRequestImpl req);

    /**
     * Allow filter application of the servlets to enable or disable traffic counts.
     *
     * @param enable true if traffic counting should be performed.
     */
    public void setTrafficCountEnabled(boolean enable);

    /**
     * The call state this filter chain runs under. FilterContextImpl returns the instance given at
     * construction, and uses it when looking up the servlet mapping for a request.
     */
    public CallState getCallState();

}
