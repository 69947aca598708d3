package com.bea.wcp.sip.engine.server.proxy;

import com.bea.wcp.sip.WlssProxy;
import com.bea.wcp.sip.engine.connector.transport.SipMessageParser;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowImpl;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowUtility;
import com.bea.wcp.sip.engine.server.CanaryServlet;
import com.bea.wcp.sip.engine.server.ServerTransaction;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;
import com.bea.wcp.sip.engine.server.SipSessionImpl;
import com.bea.wcp.sip.engine.server.SipURIImpl;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.i18n.TransportLogger;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.sip.ProxyBranch;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 * <p>The proxy of a received request (RFC 3261 16): its branches, each a copy of the request
 * to one target in a client transaction of its own, run in parallel or one after the other.
 * Provisional responses go upstream as they come (not 100); a 2xx goes upstream at once and
 * the other branches are CANCELled; otherwise, once every branch has its final response, the
 * best one goes upstream (a 6xx, else the lowest class; 503 becomes 500).</p>
 *
 * <p>The proxy keeps no transaction of its own: the server transaction of the original request
 * sends the responses upstream, and each branch's client transaction talks to the branch.</p>
 */
public class ProxyImpl implements WlssProxy, Serializable {

	private static final long serialVersionUID = 1L;

	private static final boolean DEBUG =
		weblogic.utils.Debug.getCategory("wlss.Proxy").isEnabled();

	/** default branch timeout (Timer C of RFC 3261 16.8, at least 3 minutes), in seconds */
	static final int DEFAULT_TIMEOUT = 180;

	private final SipServletRequestImpl origRequest;
	private final List<ProxyBranchImpl> branches = new ArrayList<ProxyBranchImpl>(2);

	private boolean parallel = true;
	private boolean recurse = true;
	private boolean recordRoute;
	private boolean addToPath;
	private boolean supervised = true;
	private boolean noCancel;
	private int proxyTimeout = DEFAULT_TIMEOUT;
	private String recordRouteTransport;
	private InetSocketAddress outboundInterface;

	private boolean started;
	/** a final response has gone upstream (for an INVITE, later 2xx still go) */
	private boolean finalSent;
	private boolean success;
	private SipURI recordRouteURI;
	private SipURI pathURI;

	public ProxyImpl(SipServletRequestImpl origRequest) {
		this.origRequest = origRequest;
		SipSessionImpl session = origRequest.getSessionImpl();
		if (session != null) {
			session.setRole(SipSessionImpl.ROLE_PROXY);
		}
	}

	// ------------------------------------------------------------------ product members

	public boolean isStarted() {
		return started;
	}

	/**
	 * The server transaction of the request this proxy forwards.
	 */
	public ServerTransaction getRefServerTxn() {
		return (ServerTransaction) origRequest.getTransaction();
	}

	/**
	 * CANCELs the branch whose client transaction has the given key.
	 *
	 * @param includeRecursed also the branches that branch recursed to
	 */
	public void doCancelInProxyBranch(boolean includeRecursed, String branchKey) {
		for (ProxyBranchImpl b : allBranches()) {
			if (b.getTransaction() != null && branchKey.equals(b.getTransaction().getKey())) {
				b.cancelBranch(includeRecursed);
			}
		}
	}

	/**
	 * The proxy answers a request of its own (the original one, or one forwarded in its dialog)
	 * with the given status, and its branches are of no more use.
	 */
	public void selfSendingFinalResponse(SipServletRequestImpl request, int status) {
		SipServletResponseImpl res = (SipServletResponseImpl) request.createResponse(status);
		if (request == origRequest) {
			finalSent = true;
			cancelBranches(null);
		}
		sendUpstream(res);
	}

	// ------------------------------------------------------------------ from the branches

	/**
	 * A provisional response of a branch: 101-199 go upstream as they are (RFC 3261 16.7 5).
	 */
	void provisionalResponse(ProxyBranchImpl branch, SipServletResponseImpl res) {
		if (res.getStatus() > 100 && !finalSent) {
			SipServletResponseImpl up = upstreamCopy(res, branch);
			if (supervised) {
				toServlet(up);
			}
			sendUpstream(up);
		}
	}

	/**
	 * A branch has its final response (or its recursed branches are all done).
	 */
	void branchCompleted(ProxyBranchImpl branch, SipServletResponseImpl res) {
		int status = res.getStatus();
		if (status >= 200 && status < 300) {
			// every 2xx of an INVITE goes upstream; another request's only the first
			if (!finalSent || origRequest.isInvite()) {
				finalSent = true;
				success = true;
				SipServletResponseImpl up = upstreamCopy(res, branch);
				if (supervised) {
					toServlet(up);
				}
				sendUpstream(up);
			}
			if (!noCancel) {
				cancelBranches(branch);
			}
			return;
		}
		if (status >= 600 && !noCancel) {
			cancelBranches(branch);
		}
		if (finalSent) {
			return;
		}
		if (!parallel && status < 600 && startNext()) {
			return;
		}
		for (ProxyBranchImpl b : allBranches()) {
			if (!b.isDone()) {
				return;
			}
		}
		SipServletResponseImpl best = getBestResponse();
		if (best != null) {
			SipServletResponseImpl up = best.getStatus() == 503
				// RFC 3261 16.7 6: a 503 is not passed on
				? (SipServletResponseImpl) origRequest.createResponse(500) : upstreamCopy(best, null);
			int before = branches.size();
			if (supervised) {
				toServlet(up);
			}
			if (branches.size() > before) {
				return; // the application proxies on to new targets instead (JSR 289 10.2.4.2)
			}
			finalSent = true;
			sendUpstream(up);
		}
	}

	/**
	 * A supervising application sees a response before it goes upstream, through the servlet of
	 * the proxy's session.
	 */
	private void toServlet(SipServletResponseImpl res) {
		SipSessionImpl session = origRequest.getSessionImpl();
		CanaryServlet servlet = session == null ? null : session.getCanaryServlet();
		if (servlet == null) {
			return;
		}
		try {
			servlet.forward(null, res);
		} catch (Exception e) {
			EngineLogger.logUnexpectedException(e);
		}
	}

	/**
	 * The best final response of the branches (RFC 3261 16.7 6): a 6xx, else one of the lowest
	 * class; the first received among equals.
	 */
	SipServletResponseImpl getBestResponse() {
		SipServletResponseImpl best = null;
		for (ProxyBranchImpl b : allBranches()) {
			SipServletResponseImpl r = b.getFinalResponse();
			if (r == null || (b.hasRecursed() && r.getStatus() / 100 == 3)) {
				continue;
			}
			if (best == null) {
				best = r;
			} else if (best.getStatus() < 600
					&& (r.getStatus() >= 600 || r.getStatus() / 100 < best.getStatus() / 100)) {
				best = r;
			}
		}
		return best;
	}

	/**
	 * A response to go upstream: the branch's response without the Via this proxy added
	 * (RFC 3261 16.7 3), for the original request.
	 */
	private SipServletResponseImpl upstreamCopy(SipServletResponseImpl res, ProxyBranchImpl branch) {
		SipServletResponseImpl up;
		try {
			up = (SipServletResponseImpl) SipMessageParser.parse(res.getBytes());
		} catch (Exception e) {
			throw new IllegalStateException("cannot copy " + res.summary(), e);
		}
		List<String> vias = new ArrayList<String>();
		for (ListIterator<String> it = up.getHeaders("Via"); it.hasNext();) {
			vias.add(it.next());
		}
		up.removeHeader("Via");
		// a response the branch made itself before its request went out has no Via of this proxy
		int origVias = 0;
		for (ListIterator<String> it = origRequest.getHeaders("Via"); it.hasNext(); it.next()) {
			origVias++;
		}
		for (int i = vias.size() > origVias ? 1 : 0; i < vias.size(); i++) {
			up.addHeader("Via", vias.get(i));
		}
		up.setRequest(origRequest);
		up.setSipSession(origRequest.getSessionImpl());
		for (ProxyBranchImpl b : allBranches()) {
			if (branch == null && (b.getFinalResponse() == res || b.getResponse() == res)) {
				branch = b;
			}
		}
		up.setProxyBranch(branch);
		return up;
	}

	private void sendUpstream(SipServletResponseImpl res) {
		if (DEBUG) { com.bea.wcp.sip.util.Debug.say("proxy sends upstream: " + res.summary()); }
		ServerTransaction stxn = getRefServerTxn();
		try {
			if (stxn == null || !stxn.send(res)) {
				if (DEBUG) { com.bea.wcp.sip.util.Debug.say("no server transaction to send " + res.summary()); }
			}
		} catch (IOException e) {
			TransportLogger.logFailedToSendResponse(stxn.getConnection().getTransport(),
				stxn.getConnection().getRemoteInetAddress(), stxn.getConnection().getRemotePort(), e);
		}
	}

	/**
	 * CANCELs every branch still going on but the given one (RFC 3261 16.7 10, 16.10).
	 */
	private void cancelBranches(ProxyBranchImpl except) {
		for (ProxyBranchImpl b : allBranches()) {
			if (b != except) {
				b.cancelBranch(true);
			}
		}
	}

	/**
	 * Starts the next branch not yet started (sequential search); false when there is none.
	 */
	private boolean startNext() {
		for (ProxyBranchImpl b : branches) {
			if (!b.isStarted() && !b.isDone()) {
				b.start();
				return true;
			}
		}
		return false;
	}

	private List<ProxyBranchImpl> allBranches() {
		List<ProxyBranchImpl> all = new ArrayList<ProxyBranchImpl>();
		for (ProxyBranchImpl b : branches) {
			b.collect(all);
		}
		return all;
	}

	/**
	 * Our URI for Record-Route and Path: the address the request came to, with lr.
	 */
	SipURI createLocalURI() {
		InetSocketAddress local = outboundInterface != null ? outboundInterface : origRequest.getLocalAddress();
		String host;
		int port = -1;
		if (local != null) {
			host = local.getAddress().getHostAddress();
			port = local.getPort();
		} else {
			try {
				host = InetAddress.getLocalHost().getHostAddress();
			} catch (IOException e) {
				host = InetAddress.getLoopbackAddress().getHostAddress();
			}
		}
		SipURIImpl uri = new SipURIImpl("sip", null, host, port > 0 ? port : -1);
		uri.setLrParam(true);
		String transport = recordRouteTransport != null ? recordRouteTransport : origRequest.getTransport();
		if (transport != null && !"udp".equalsIgnoreCase(transport)) {
			uri.setTransportParam(transport.toLowerCase());
		}
		return uri;
	}

	SipServletRequestImpl getOriginalRequestImpl() {
		return origRequest;
	}

	InetSocketAddress getOutboundInterface() {
		return outboundInterface;
	}

	// ------------------------------------------------------------------ Proxy

	public SipServletRequest getOriginalRequest() {
		return origRequest;
	}

	public void proxyTo(URI uri) {
		proxyTo(Collections.singletonList(uri));
	}

	public void proxyTo(List<? extends URI> uris) {
		createProxyBranches(uris);
		startProxy();
	}

	public List<ProxyBranch> createProxyBranches(List<? extends URI> targets) {
		if (finalSent) {
			throw new IllegalStateException("the proxy has sent its final response");
		}
		List<ProxyBranch> created = new ArrayList<ProxyBranch>(targets.size());
		for (URI target : targets) {
			if (getProxyBranch(target) != null) {
				continue; // RFC 3261 16.5: a target is tried once
			}
			ProxyBranchImpl b = new ProxyBranchImpl(this, target, null);
			branches.add(b);
			created.add(b);
		}
		return created;
	}

	/**
	 * Starts the branches made so far: all of them in parallel mode, else the first.
	 */
	public void startProxy() {
		if (finalSent) {
			throw new IllegalStateException("the proxy has sent its final response");
		}
		if (branches.isEmpty()) {
			throw new IllegalStateException("no branch to proxy to");
		}
		started = true;
		if (parallel) {
			for (ProxyBranchImpl b : new ArrayList<ProxyBranchImpl>(branches)) {
				if (!b.isStarted() && !b.isDone()) {
					b.start();
				}
			}
		} else {
			for (ProxyBranchImpl b : branches) {
				if (b.isStarted() && !b.isDone()) {
					return; // one is going on; the next starts when it is done
				}
			}
			startNext();
		}
	}

	public void cancel() {
		cancelBranches(null);
	}

	public void cancel(String[] protocol, int[] reasonCode, String[] reasonText) {
		cancel();
	}

	public ProxyBranch getProxyBranch(URI uri) {
		for (ProxyBranchImpl b : allBranches()) {
			if (b.getTargetURI().equals(uri)) {
				return b;
			}
		}
		return null;
	}

	public List<ProxyBranch> getProxyBranches() {
		return new ArrayList<ProxyBranch>(branches);
	}

	public boolean getAddToPath() {
		return addToPath;
	}

	public void setAddToPath(boolean addToPath) {
		this.addToPath = addToPath;
	}

	public SipURI getPathURI() {
		if (!addToPath) {
			throw new IllegalStateException("addToPath is not enabled");
		}
		if (pathURI == null) {
			pathURI = createLocalURI();
			// RFC 5626 5.1: as the first hop of a REGISTER asking for outbound, the token of the
			// flow it came on goes in the user part, and ob tells the registrar outbound is kept
			FlowImpl flow = FlowUtility.isRegisterForNewFlow(origRequest)
				? FlowManager.getInstance().findExistingFlow(origRequest, origRequest.getConnection()) : null;
			if (flow != null) {
				pathURI.setUser(flow.getBinder().getToken());
				pathURI.setParameter("ob", "");
			}
		}
		return pathURI;
	}

	public boolean getParallel() {
		return parallel;
	}

	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}

	public int getProxyTimeout() {
		return proxyTimeout;
	}

	public void setProxyTimeout(int seconds) {
		if (seconds <= 0) {
			throw new IllegalArgumentException("proxy timeout must be positive: " + seconds);
		}
		this.proxyTimeout = seconds;
	}

	public int getSequentialSearchTimeout() {
		return proxyTimeout;
	}

	public void setSequentialSearchTimeout(int seconds) {
		setProxyTimeout(seconds);
	}

	public boolean getRecordRoute() {
		return recordRoute;
	}

	public void setRecordRoute(boolean recordRoute) {
		if (started) {
			throw new IllegalStateException("the proxy has started");
		}
		this.recordRoute = recordRoute;
		if (origRequest.getSessionImpl() != null) {
			origRequest.getSessionImpl().setRecordRouting(recordRoute);
		}
	}

	public SipURI getRecordRouteURI() {
		if (!recordRoute) {
			throw new IllegalStateException("record-routing is not enabled");
		}
		if (recordRouteURI == null) {
			recordRouteURI = createLocalURI();
		}
		return recordRouteURI;
	}

	public void setRecordRouteUriTransport(String transport) {
		this.recordRouteTransport = transport;
	}

	public boolean getRecurse() {
		return recurse;
	}

	public void setRecurse(boolean recurse) {
		this.recurse = recurse;
	}

	public boolean getStateful() {
		return true;
	}

	/** Deprecated in SIP Servlet 1.1: a proxy is always stateful. */
	public void setStateful(boolean stateful) {
	}

	public boolean getSupervised() {
		return supervised;
	}

	public void setSupervised(boolean supervised) {
		this.supervised = supervised;
	}

	public boolean getNoCancel() {
		return noCancel;
	}

	public void setNoCancel(boolean noCancel) {
		this.noCancel = noCancel;
	}

	public void setOutboundInterface(InetAddress address) {
		setOutboundInterface(new InetSocketAddress(address, 0));
	}

	public void setOutboundInterface(InetSocketAddress address) {
		if (address == null) {
			throw new NullPointerException("outbound interface");
		}
		this.outboundInterface = address;
	}

	/**
	 * True once a 2xx has gone upstream.
	 */
	boolean isSuccess() {
		return success;
	}

	public String toString() {
		return "Proxy[" + origRequest.summary() + ", " + branches.size() + " branches"
			+ (parallel ? ", parallel" : ", sequential") + (started ? ", started" : "") + "]";
	}
}
