/*
 * Wraps every HTTP request that passes through the filter chain with an inner request wrapper. The
 * wrapper's getSession methods fetch the container's own session and the raw path parameters, then
 * hand both to a new ConvergedHttpSessionAdapter. The mappings cover all URLs on request, forward,
 * include and error dispatch.
 */
package com.bea.wcp.sip.engine;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import weblogic.servlet.internal.ServletRequestImpl;

/**
 * Wraps each request so that the sessions returned by getSession(boolean)
 * and getSession() are wrapped in a ConvergedHttpSessionAdapter.
 */
public final class ConvergedHttpSessionFilter implements Filter {

    private ConvergedHttpSessionAdapter chsAdapter;

    public static final String[] urlPatterns = {"/*"};
    public static final String[] dispatch = {"REQUEST", "FORWARD", "INCLUDE", "ERROR"};

    public void init(FilterConfig fc) throws ServletException {
        chsAdapter = new ConvergedHttpSessionAdapter();
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
    throws ServletException, IOException {
        // The cast assumes an HTTP request; any other ServletRequest fails with ClassCastException
        // before the chain continues.
        chain.doFilter(new ConvergedHttpSessionRequestWrapper((HttpServletRequest) req), res);
    }

    public void destroy() {
        chsAdapter = null;
    }

    private final class ConvergedHttpSessionRequestWrapper extends HttpServletRequestWrapper {

        public ConvergedHttpSessionRequestWrapper(HttpServletRequest httpServletRequest) {
            super(httpServletRequest);
        }

        public HttpSession getSession(boolean create) {
            // The session and path parameters come from the container's underlying request,
            // reached through any outer wrappers, because the path parameters are read through its
            // input helper.
            ServletRequestImpl req = ServletRequestImpl.getOriginalRequest(this);
            // a fresh adapter per call, so concurrent requests never share a session
            return new ConvergedHttpSessionAdapter().wrapSession(
            	req.getSession(create),
            	req.getInputHelper().getPathParameters());
        }

        /**
         * Builds the adapter the same way as getSession(boolean), over whatever session the
         * underlying request returns.
         */
        public HttpSession getSession() {
        	ServletRequestImpl req = ServletRequestImpl.getOriginalRequest(this);
            return new ConvergedHttpSessionAdapter().wrapSession(
            	req.getSession(),
            	req.getInputHelper().getPathParameters());
        }

    }
}
