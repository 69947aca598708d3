package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.server.ar.ContainerProcessExternalRequest;
import com.bea.wcp.sip.engine.server.ar.WlssSipApplicationRouterInfo;
import com.bea.wcp.sip.engine.server.setup.TagServletMapping;
import com.bea.wcp.sip.i18n.EngineLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.sip.Address;
import javax.servlet.sip.Proxy;

/**
 * The servlet mappings of the deployed applications, and the dispatch of a received request to
 * its servlet: the servlet of the request's session; else the servlet found through the
 * application router; else the servlet of the application the router chose (its main servlet, its
 * first mapping that matches, its default servlet), or of the default application.
 */
public final class ServletMappingManager {

	private final CanaryServer server;
	private final Map<CanaryContext, List<Mapping>> mappings = new ConcurrentHashMap<CanaryContext, List<Mapping>>();

	public ServletMappingManager(CanaryServer server) {
		this.server = server;
	}

	/**
	 * A servlet and the pattern of the requests it takes.
	 */
	public static final class Mapping {
		private final CanaryServlet servlet;
		private final TagServletMapping tag;

		Mapping(CanaryServlet servlet, TagServletMapping tag) {
			this.servlet = servlet;
			this.tag = tag;
		}

		public CanaryServlet getCanaryServlet() {
			return servlet;
		}

		boolean matches(SipServletRequestImpl req) {
			return tag == null || tag.getPattern() == null || tag.getPattern().isMatch(req);
		}
	}

	/**
	 * Takes the servlet-mappings (TagServletMapping) of a context, in their order.
	 */
	public void registerMappings(CanaryContext context, List mappingTags) {
		List<Mapping> list = new ArrayList<Mapping>();
		for (Object o : mappingTags) {
			TagServletMapping tag = (TagServletMapping) o;
			CanaryServlet servlet = context.getCanaryServlet(tag.getServletName());
			if (servlet != null) {
				list.add(new Mapping(servlet, tag));
			}
		}
		mappings.put(context, list);
	}

	public void unregisterMappings(CanaryContext context) {
		mappings.remove(context);
	}

	/**
	 * The servlet of the first mapping of context that matches the request, or null.
	 */
	public CanaryServlet findServletForSpecificApp(SipServletRequestImpl req, CanaryContext context) {
		List<Mapping> list = mappings.get(context);
		if (list != null) {
			for (Mapping m : list) {
				if (m.matches(req)) {
					return m.getCanaryServlet();
				}
			}
		}
		return null;
	}

	/**
	 * The mapping that takes the request (never null: the server's default servlet at last).
	 */
	public Mapping findMapping(SipServletRequestImpl req, CallState cs) {
		SipSessionImpl session = req.getSessionImpl();
		String toTag = req.getTo().getParameter("tag");
		for (Iterator<SipApplicationSessionImpl> it = cs == null || session != null || toTag == null ? null
				: cs.getAppSessionsIterator(); it != null && it.hasNext() && session == null;) {
			// a request in the dialog of a session that answered as UAS (its id: Call-ID;its tag)
			SipApplicationSessionImpl sas = it.next();
			session = (SipSessionImpl) sas.getSipSession(req.getCallId() + ";" + toTag);
			for (SipSessionImpl s : session == null ? sas.getAllSipSessions() : new ArrayList<SipSessionImpl>(0)) {
				// or of a record-routing proxy's dialog: the caller's tag is one of the request's
				String caller = s.getRemoteParty().getParameter("tag");
				if (s.isRecordRoutingProxy() && s.getCallId().equals(req.getCallId())
						&& caller != null && (caller.equals(toTag) || caller.equals(req.getFrom().getParameter("tag")))) {
					session = s;
				}
			}
			req.setSipSession(session);
		}
		if (session != null && session.getCanaryServlet() != null) {
			return new Mapping(session.getCanaryServlet(), null);
		}
		if (req.getARFoundServlet() != null) {
			return new Mapping(req.getARFoundServlet(), null);
		}
		CanaryContext context = null;
		WlssSipApplicationRouterInfo info = req.getSipApplicationRouterInfo();
		if (info != null && info.getNextApplicationName() != null) {
			context = server.getCanaryContextByApplicationName(info.getNextApplicationName());
		}
		if (context == null) {
			context = server.getDefaultContext();
		}
		CanaryServlet servlet = null;
		if (context != null) {
			servlet = context.getMainServlet();
			if (servlet == null) {
				servlet = findServletForSpecificApp(req, context);
			}
			if (servlet == null) {
				servlet = context.getDefaultServlet();
			}
		}
		if (servlet == null || BlankServlet.class.getName().equals(servlet.getServletName())) {
			servlet = server.getDefaultServlet(); // the default-servlet-name's servlet, or the blank one
		}
		return new Mapping(servlet, null);
	}

	/**
	 * A transaction no proxy took is the UA core's: its session follows it (dialog state).
	 */
	private static void toUaCore(SipServletRequestImpl req) {
		if (req.getSessionImpl() != null && req.getTransaction() instanceof ServerTransaction
				&& ((ServerTransaction) req.getTransaction()).getTransactionUser() == null) {
			((ServerTransaction) req.getTransaction()).setUser(UaCore.getInstance());
		}
	}

	/**
	 * Hands a received request to its servlet. A servlet that fails on an initial request gets the
	 * request answered with 500, unless it already answered.
	 */
	public void dispatchRequest(boolean isInitial, SipServletRequestImpl req) {
		CallState cs = CallStateManager.getCurrentCallState();
		// a request the router sent out by the routes it pushed: the container proxies it there in a
		// session of the default servlet, which sees nothing of it (JSR 289 15.4.1)
		boolean out = isInitial && req.getSessionImpl() == null && ContainerProcessExternalRequest.isRoutedOut(req);
		CanaryServlet servlet = out ? server.getDefaultServlet() : findMapping(req, cs).getCanaryServlet();
		if (!isInitial && req.getSessionImpl() == null) {
			// not initial and of no dialog: 481 (RFC 3261 12.2.2), no servlet; an ACK has no answer
			try {
				if (!req.isAck() && !req.isCommitted()) req.createResponse(481).send();
			} catch (IOException e) {
				EngineLogger.logUnexpectedException(e);
			}
			return;
		}
		if (isInitial && req.getSessionImpl() == null && !req.isCancel() && cs != null
				&& (out || !BlankServlet.class.getName().equals(servlet.getServletName()))) {
			// the application takes the request: a session of its own, tagged as its answers are, in the
			// application session its @SipApplicationKey names (the call state's own id) if there is one
			SipApplicationSessionImpl sas = cs.getApplicationSession(cs.getCallId());
			if (sas == null || !sas.isValid()) {
				sas = new SipApplicationSessionImpl(servlet.getContext(), cs);
			}
			Address local = (Address) req.getTo().clone();
			local.setParameter("tag", req.getResponseToTag());
			SipSessionImpl session = new SipSessionImpl(sas, cs, req.getCallId() + ";" + local.getParameter("tag"),
				req.getCallId(), local, (Address) req.getFrom().clone(), SipSessionImpl.ROLE_UAS);
			session.setCanaryServlet(servlet);
			session.setRouting(req.getRegion(), req.getSubscriberURI());
			sas.addSession(session);
			req.setSipSession(session);
		}
		try {
			if (out) {
				Proxy proxy = req.getProxy();
				proxy.setSupervised(false);
				proxy.proxyTo(req.getRequestURI());
			} else if (!isInitial && req.getSessionImpl() != null && req.getSessionImpl().isRecordRoutingProxy()
					&& !req.isCancel()) {
				// a request in a record-routed dialog: past our own Route, the container proxies it on
				// by the rest of the route set (RFC 3261 16.4, 16.12); the servlet only sees it first
				if (req.isLocalRequest(req.getTopRoute())) {
					req.setPoppedRoute(new AddressImpl(req.popTopRoute()));
				}
				servlet.forward(req, null);
				if (!req.isCommitted()) {
					req.getProxy().proxyTo(req.getRequestURI());
				}
			} else if (!(req.isInvite() || req.isUpdate()) || req.getSessionImpl() == null
					|| !req.getSessionImpl().receiveRequestInUsages(req)) {
				// an INVITE or UPDATE whose Session-Expires its session cannot take is answered there;
				// else its session knows its transaction while the servlet runs (an INVITE's branch)
				toUaCore(req);
				servlet.forward(req, null);
			}
			toUaCore(req);
		} catch (Exception e) {
			EngineLogger.logUnexpectedException(e);
			if (isInitial && !req.isAck() && !req.isCancel() && !req.isCommitted()) {
				try {
					req.createResponse(500).send();
				} catch (IOException ioe) {
					EngineLogger.logUnexpectedException(ioe);
				}
			}
		}
	}
}
