package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.i18n.FilterLogger;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.sip.SipServletResponse;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Manages the state required while transitioning through a chain of SipFilters. An instance of this object is passed to SipFilter.doFilter() while being
 * filtered.
 */
public final class FilterContextImpl implements FilterContext {
    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Filters");

    // current filter in the chain; advanced on every filter() call
    private Filter filter;
    /**
     * May be null. getServletContextName then returns null, which traffic counting receives as the
     * context name.
     */
    private final CanaryContext context;

    private final boolean isIncoming; // true if this is the incoming chain.
    private final ServletMappingManager mappingMgr;
    private final TrafficInfoManager trafficMgr;

    // When false, allows the application of the servlets in this chain to disable traffic counting.
    private boolean trafficCountEnabled = true;

    private String servletName;

    // The reverse flag indicates that this filter is part of a response chain. When a response chain is being filtered, we want the response chain order
    // reversed!
    private final boolean reverse;
    private final FilterManager filterMgr;
    private final CallState cs;

    /**
     * The current filter position is mutable per-instance state advanced by filter(), so each
     * chain pass needs its own instance.
     */
    FilterContextImpl(CanaryContext context, boolean isIncoming, boolean reverse, FilterManager filterMgr, ServletMappingManager mappingMgr,
            TrafficInfoManager trafficMgr, CallState callState) {
        this.context = context;
        this.isIncoming = isIncoming;
        this.reverse = reverse;
        this.filterMgr = filterMgr;
        this.mappingMgr = mappingMgr;
        this.trafficMgr = trafficMgr;
        this.cs = callState;
    }

    public void setTrafficCountEnabled(boolean on) {
        this.trafficCountEnabled = on;
    }

    private void dispatchMessage(SipServletMessageImpl msg) {
        if (isIncoming) {
            if (msg instanceof SipServletRequestImpl) {
                SipServletRequestImpl req = (SipServletRequestImpl) msg;
                mappingMgr.dispatchRequest(req.isInitial(), req);
            } else if (msg instanceof SipServletResponseImpl) {
                SipServletResponseImpl res = (SipServletResponseImpl) msg;
                // Incoming responses are expected to carry a ClientTransaction. The cast fails
                // otherwise.
                ClientTransaction txn = (ClientTransaction) res.getTransaction();
                txn.receiveResponse(res);
            }
        }
    }

    /**
     * Advances to the next filter in this object's filter chain, or counts and dispatches the message when the end of the chain is reached.
     *
     * @param msg
     * @throws Exception
     */
    SipServletMessageImpl filter(SipServletMessageImpl msg) throws Exception {
        // Starts from null on the first call. The reverse flag flips the walk direction for
        // response chains.
        filter = filterMgr.getNextFilter(filter, !reverse);
        if (DEBUG.isEnabled()) {
            Debug.say("filter=[" + filter + "]");
        }

        // End of chain: count unless disabled, then dispatch. Outgoing messages are only counted,
        // since dispatchMessage handles incoming ones only.
        if (filter == null) {
            if (trafficCountEnabled) {
                trafficMgr.count(isIncoming, msg, getServletContextName());
            }
            dispatchMessage(msg);
            return msg;
        }

        try {
            if (msg instanceof SipServletRequestImpl) {
                return filter.filter((SipServletRequestImpl) msg, this);
            } else if (msg instanceof SipServletResponseImpl) {
                return filter.filter((SipServletResponseImpl) msg, this);
            } else {
                // Only request and response implementations can pass through a chain.
                throw new RuntimeException("unexpected sip message");
            }
        } catch (Exception e) {
            // Logged, then rethrown unchanged to the caller of filterNext.
            FilterLogger.logFilterError(e);
            throw e;
        }
    }

    public SipServletRequestImpl filterNext(SipServletRequestImpl req) throws Exception {
        return (SipServletRequestImpl) filter(req);
    }

    public SipServletResponseImpl filterNext(SipServletResponseImpl res) throws Exception {
        return (SipServletResponseImpl) filter(res);
    }

    /**
     * Invoking this method causes the specified response to be sent.
     *
     * @param res
     *            the response message to send
     * @throws IOException
     */
    public void sendResponse(SipServletResponse res) throws IOException {
        SipServletRequestImpl req = (SipServletRequestImpl) res.getRequest();
        if (DEBUG.isEnabled()) {
            Debug.say("filter context send, res=[" + res + "]," + "req=[" + req + "]");
        }

        // get the TCI for the servlet and count this resp/req
        if ((req != null) && trafficCountEnabled) {
            // Counted under the session's own context, not this chain's context. A missing or
            // unstarted context goes to the unknown bucket as null.
            SipApplicationSessionImpl session = (SipApplicationSessionImpl) res.getApplicationSession();
            CanaryContext context = session.getContext();
            if ((context != null) && context.isStarted()) {
                trafficMgr.count(isIncoming, req, context.getDeployedName());
            } else {
                // we aren't tracking the context that this req/resp is going to so add it to the unknown traffic bucket.
                trafficMgr.count(isIncoming, req, null);
            }
        }

        res.send();
        // a final error response to an initial request ends the session
        if (req != null && req.isInitial() && res.getStatus() >= 300 && res.getSession().isValid()) {
            res.getSession().invalidate();
        }
    }

    public ServletContext getServletContext() {
        return context;
    }

    public String getServletContextName() {
        if (context == null) {
            return null;
        }
        // (see FilterContextImpl)
        return context.getDeployedName();
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public String getServletName(SipServletRequestImpl req) {
        // Cached from the first request seen. Later calls with other requests return the same
        // name.
        if (servletName == null) {
            CanaryServlet cservlet;
            SipSessionImpl session = (SipSessionImpl) req.getSession();
            // use the servlet bound to the session if there is one
            if ((session != null) && ((cservlet = session.getCanaryServlet()) != null)) {
                servletName = cservlet.getServletName();
            } else {
                // otherwise ask the mapping manager which servlet the request maps to; the result is cached
                servletName = mappingMgr.findMapping(req, cs).getCanaryServlet().getServletName();
            }
        }
        return servletName;
    }

    @Override
    public CallState getCallState() {
        return cs;
    }

}
