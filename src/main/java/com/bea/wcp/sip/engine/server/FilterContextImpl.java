/*
 * Carries one SIP message through the filter chain supplied by FilterManager, and each filter
 * receives this context and calls filterNext to go on. The filter field records the current
 * position, and every call to filter() moves it to the next filter, so one context serves one
 * message pass and its calls must come in chain order. When the chain runs out, the message is
 * counted (if enabled) and, for incoming traffic only, dispatched: requests go to the servlet
 * mapping manager and responses to their client transaction. A filter may instead answer a request
 * itself through sendResponse, and getServletName caches the target servlet's name for the rest of
 * the pass.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.i18n.FilterLogger;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.sip.SipServletResponse;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * The Class FilterContext implementation.
 */
public final class FilterContextImpl implements FilterContext {
	//////////////////////////////////////////////////////////////////////////////////
	// for debugging
	//////////////////////////////////////////////////////////////////////////////////
	private static final DebugCategory DEBUG = Debug.getCategory("wlss.Filters");
	
	//////////////////////////////////////////////////////////////////////////////////
	// Requires
	////////////////////////////////////////////////////////////////////////////////// 
	private Filter filter;
	//////////////////////////////////////////////////////////////////////////////////
	// requires for constructor injection
	//////////////////////////////////////////////////////////////////////////////////
	private final CanaryContext context;
	/**
	 * Decides whether the end of the chain dispatches the message and which direction traffic
	 * counts are recorded under.
	 */
	private final boolean isIncoming;
	private final ServletMappingManager mappingMgr;
	private final TrafficInfoManager trafficMgr;
	/**
	 * On by default; it covers both the count made at the end of the chain and the one in
	 * sendResponse.
	 */
	private boolean trafficCountEnabled = true;
	//////////////////////////////////////////////////////////////////////////////////
	// state
	//////////////////////////////////////////////////////////////////////////////////
	private String servletName;
	/**
	 * Passed to getNextFilter inverted, as !reverse, so this flag flips the order in which filters
	 * are visited.
	 */
	private final boolean reverse;
	/////////////////////////////////////////////////////////////////////////////////
	// Used to find the next filter
	/////////////////////////////////////////////////////////////////////////////////
	private final FilterManager filterMgr;
	/**
	 * Passed to findMapping when getServletName has to resolve the servlet without a session.
	 */
	private final CallState cs;
	
	
	
	
    /**
     * The only constructor.
     */
    FilterContextImpl(CanaryContext context, boolean isIncoming, boolean reverse, FilterManager filterMgr,
	    ServletMappingManager mappingMgr, TrafficInfoManager trafficMgr, CallState callState) {
	this.context = context;
	this.isIncoming = isIncoming;
	this.reverse = reverse;
	this.filterMgr = filterMgr;
	this.mappingMgr = mappingMgr;
	this.trafficMgr = trafficMgr;
	cs = callState;
    }
    
    /*
	 * (non-Javadoc)
	 * @see com.bea.wcp.sip.engine.server.FilterContext#setTrafficCountEnabled(boolean)
	 */
    public void setTrafficCountEnabled(boolean enabled) {
		// Has to be set before the chain reaches its end or a filter calls sendResponse, because
		// both read it at that moment.
		trafficCountEnabled = enabled;
	}
    /**
     * Calls mappingMgr.dispatchRequest() if msg is a received request;
     * a received response is handed to its client transaction.
     */
    private void dispatchMessage(SipServletMessageImpl msg) {
	// Outgoing messages are never dispatched here; filter() just returns them to whoever started
	// the chain.
	if (isIncoming) {
	    if (msg instanceof SipServletRequestImpl) {
		SipServletRequestImpl req = (SipServletRequestImpl) msg;
		mappingMgr.dispatchRequest(req.isInitial(), req);
	    } else if (msg instanceof SipServletResponseImpl) {
		SipServletResponseImpl res = (SipServletResponseImpl) msg;
		// The cast requires that the response's transaction is a ClientTransaction, which then
		// processes the response.
		ClientTransaction txn = (ClientTransaction) res.getTransaction();
		txn.receiveResponse(res);
	    }
	}
    }

    /** 
     * Passes the message to the next filter; when no filter is left, counts the
     * traffic (if enabled) and dispatches the message.
     */
    SipServletMessageImpl filter(SipServletMessageImpl msg) throws Exception {
	// Get the next filter. If it is null then 调用dispatchMessage.
	filter = filterMgr.getNextFilter(filter, !reverse);
	if (DEBUG.isEnabled()) {
		com.bea.wcp.sip.util.Debug.say("filter=[" + filter + "]");
	}
	// Null means the chain is done. With filters A and B, filter(msg) calls A, A's filterNext
	// calls B, and B's filterNext reaches this branch, which counts and dispatches the message and
	// returns it back up through B and A.
	if (filter == null) {
	    if (trafficCountEnabled) 
	    	trafficMgr.count(isIncoming, msg, getServletContextName());
	    dispatchMessage(msg);
	    return msg;
	}

	// Filters nest through filterNext, so an exception thrown deep in the chain is logged again at
	// each level it passes through, unless a filter catches it.
	try {
	    if (msg instanceof SipServletRequestImpl) {
		return filter.filter((SipServletRequestImpl) msg, this);
	    } else if (msg instanceof SipServletResponseImpl) {
		return filter.filter((SipServletResponseImpl) msg, this);
	    } else {
		// This would be an internal error.
		throw new RuntimeException("unexpected sip message");
	    }
	} catch (Exception e) {
	    FilterLogger.logFilterError(e);
	    throw e;
	}
    }

    /*
	 * (non-Javadoc)
	 * @see com.bea.wcp.sip.engine.server.FilterContext#filterNext(com.bea.wcp.sip.engine.server.SipServletRequestImpl)
	 */
    public SipServletRequestImpl filterNext(SipServletRequestImpl req) throws Exception {
	// Returns what the rest of the chain returns, which is the message itself once no filter is
	// left.
	return (SipServletRequestImpl) filter(req);
    }

    /*
	 * (non-Javadoc)
	 * @see com.bea.wcp.sip.engine.server.FilterContext#filterNext(com.bea.wcp.sip.engine.server.SipServletResponseImpl)
	 */
    public SipServletResponseImpl filterNext(SipServletResponseImpl res) throws Exception {
	return (SipServletResponseImpl) filter(res);
    }

    /*
	 * (non-Javadoc)
	 * @see com.bea.wcp.sip.engine.server.FilterContext#sendResponse(javax.servlet.sip.SipServletResponse)
	 */
    public void sendResponse(SipServletResponse res) throws IOException {
	// The count below records the original request, not the response, because the response is only
	// being sent here.
	SipServletRequestImpl req = (SipServletRequestImpl) res.getRequest();
	
	if (DEBUG.isEnabled()) {
		com.bea.wcp.sip.util.Debug.say("filter context send, res=[" + res + "],req=[" + req + "]");
	}
	
	if (req != null && trafficCountEnabled) {  // req could be null
	   SipApplicationSessionImpl session = (SipApplicationSessionImpl)res.getApplicationSession();
	   
	   // This local name hides the field: the count uses the application session's context, and
	   // falls back to a null name when that context is missing or not started.
	   CanaryContext context = session.getContext();
	   if (null != context && context.isStarted()) {
		    trafficMgr.count(isIncoming, req, context.getDeployedName());
	   } else {
		    trafficMgr.count(isIncoming, req, null);
	   }
	}	  
	res.send();
	// After a final error to an initial request the still-valid session is invalidated, for
	// example a 403 sent by a filter; 180 or 200 leave the session alone.
	if (req != null && req.isInitial() && res.getStatus() >= 300 && res.getSession().isValid()) {
		res.getSession().invalidate();
	}
    }

    /*
	 * (non-Javadoc)
	 * @see com.bea.wcp.sip.engine.server.FilterContext#getServletContext()
	 */
    public ServletContext getServletContext() {
	return context;
    }

    /*
	 * (non-Javadoc)
	 * @see com.bea.wcp.sip.engine.server.FilterContext#getServletContextName()
	 */
    public String getServletContextName() {
	// A null context gives a null name, which the end of the chain passes straight on to the
	// traffic count.
	if (context == null) {
	    return null;
	}
	return context.getDeployedName();
    }

    /*
	 * (non-Javadoc)
	 * @see com.bea.wcp.sip.engine.server.FilterContext#isIncoming()
	 */
    public boolean isIncoming() {
	return isIncoming;
    }

    /*
	 * (non-Javadoc)
	 * @see com.bea.wcp.sip.engine.server.FilterContext#getServletName(com.bea.wcp.sip.engine.server.SipServletRequestImpl)
	 */
    public String getServletName(SipServletRequestImpl req) {
	// Resolved only once; later calls return the cached name whatever request they pass in. The
	// session's servlet is used first, and the mapping manager only when there is no session or it
	// has no servlet.
	if (servletName == null) {
	    SipSessionImpl session = (SipSessionImpl) req.getSession();
	    CanaryServlet cservlet;
	    // If session is not null and servletName is found, reuse it
	    // Otherwise, query mappingMgr to figure it out
	    if (session != null && (cservlet = session.getCanaryServlet()) != null) {
		servletName = cservlet.getServletName();
	    } else {
		// Re-check with mapping mgr.
		servletName = mappingMgr.findMapping(req, cs).getCanaryServlet().getServletName();
	    }
	}
	return servletName;
    }

    /*
	 * (non-Javadoc)
	 * @see com.bea.wcp.sip.engine.server.FilterContext#getCallState()
	 */
    public CallState getCallState() {
	return cs;
    }

}
