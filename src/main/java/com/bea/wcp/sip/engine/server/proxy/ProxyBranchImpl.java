package com.bea.wcp.sip.engine.server.proxy;

import com.bea.wcp.sip.engine.connector.transport.SipMessageParser;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowUtility;
import com.bea.wcp.sip.engine.server.AddressImpl;
import com.bea.wcp.sip.engine.server.CallState;
import com.bea.wcp.sip.engine.server.ClientTransaction;
import com.bea.wcp.sip.engine.server.ClientTransactionUser;
import com.bea.wcp.sip.engine.server.InviteClientTransaction;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;
import com.bea.wcp.sip.engine.server.SipSessionImpl;
import com.bea.wcp.sip.engine.server.Transaction;
import com.bea.wcp.sip.engine.server.ar.ContainerProcessInternalRequest;
import com.bea.wcp.sip.i18n.TransactionLogger;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.sip.Address;
import javax.servlet.sip.Proxy;
import javax.servlet.sip.ProxyBranch;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 * <p>One branch of a proxy (RFC 3261 16.6): a copy of the original request with the target as
 * Request-URI, Max-Forwards one less, and this proxy's Record-Route (and Path) when asked,
 * sent in a client transaction whose user the branch is. Timer C (the branch timeout) is
 * restarted by each provisional response of an INVITE; when it fires the branch is CANCELled,
 * or ends as a 408 if it had no provisional response (16.8). A 3xx is followed to its
 * Contacts in recursed branches when the proxy recurses.</p>
 */
public class ProxyBranchImpl implements ProxyBranch, ClientTransactionUser, Serializable {

	private static final long serialVersionUID = 1L;

	private final ProxyImpl proxy;
	private final ProxyBranchImpl parent;
	private final URI target;
	private final SipServletRequestImpl request;
	private final List<ProxyBranchImpl> recursed = new ArrayList<ProxyBranchImpl>(0);

	private ClientTransaction txn;
	private SipServletResponseImpl response;
	private SipServletResponseImpl finalResponse;
	private boolean started;
	private boolean done;
	private boolean cancelled;
	private boolean provisionalReceived;
	private boolean recordRoute;
	private boolean recurse;
	private boolean addToPath;
	private int timeout;
	private int timerCId = -1;
	private InetSocketAddress outboundInterface;

	ProxyBranchImpl(ProxyImpl proxy, URI target, ProxyBranchImpl parent) {
		this.proxy = proxy;
		this.parent = parent;
		this.target = target;
		this.recordRoute = proxy.getRecordRoute();
		this.recurse = proxy.getRecurse();
		this.addToPath = proxy.getAddToPath();
		this.timeout = proxy.getProxyTimeout();
		this.request = createRequest(proxy.getOriginalRequestImpl(), target);
	}

	/**
	 * The branch's copy of the request (RFC 3261 16.6 1-3): the original with the target as
	 * Request-URI and one hop less, in the original's session.
	 */
	private SipServletRequestImpl createRequest(SipServletRequestImpl orig, URI target) {
		SipServletRequestImpl req;
		try {
			byte[] copy = orig.getBytes(); // not checked as an incoming request: its Via rport has the value Transport put in
			req = (SipServletRequestImpl) SipMessageParser.parse(copy, 0, copy.length, false);
		} catch (Exception e) {
			throw new IllegalStateException("cannot copy " + orig.summary(), e);
		}
		req.setRequestURI(target.clone());
		int mf = orig.getMaxForwards();
		req.setMaxForwards(mf < 0 ? 70 : Math.max(mf - 1, 0));
		req.setSipSession(orig.getSessionImpl());
		req.setInitial(orig.isInitial());
		req.setProxy(proxy);
		return req;
	}

	// ------------------------------------------------------------------ running

	/**
	 * Sends the branch's request: Record-Route and Path are added now, so that the application
	 * may still change them before (16.6 4), and a client transaction is started (16.6 8-10).
	 */
	void start() {
		if (started) {
			throw new IllegalStateException("branch already started");
		}
		started = true;
		if (recordRoute) {
			request.addAddressHeader("Record-Route", new AddressImpl(proxy.getRecordRouteURI()), true);
		}
		if (addToPath && "REGISTER".equals(request.getMethod())) {
			request.pushPath(new AddressImpl(proxy.getPathURI()));
		}
		try {
			if (request.isInitial() && proxy.getOriginalRequestImpl().getSipApplicationRouterInfo() != null) {
				ContainerProcessInternalRequest.routeToNextApplication(request, proxy.getOriginalRequestImpl());
			}
			// RFC 5626 5.3: a request that came by a Route with a flow token (the Path given to a
			// registration) goes to the UA over that flow, unless it came over the flow itself; a
			// forged token ends the branch as a 403, a flow that is gone as a 430
			FlowBinder flow = null;
			Address popped = proxy.getOriginalRequestImpl().getPoppedRoute();
			String token = popped == null ? null : ((SipURI) popped.getURI()).getUser();
			FlowManager flows = token == null ? null : FlowManager.getInstance();
			if (flows != null && flows.enabled()
					&& flows.isRemoteEndMatching(token, proxy.getOriginalRequestImpl().getConnection()) == null) {
				boolean valid = FlowUtility.validateFlowToken(token);
				flow = valid ? flows.lookupFlowBinder(token) : null;
				if (flow == null || !flow.isActive()) {
					SipServletResponseImpl res = (SipServletResponseImpl) request.createResponse(valid ? 430 : 403);
					res.setIsIncoming(true);
					finish(res);
					return;
				}
			}
			request.send(this, flow);
			txn = (ClientTransaction) request.getTransaction();
			if (request.isInvite()) {
				setTimerC();
			}
		} catch (IOException e) {
			TransactionLogger.logFailedToSendRequest(target, request.getMethod(), e);
			// a branch that cannot be sent ends as a 503 of its own (RFC 3261 16.9)
			SipServletResponseImpl res = (SipServletResponseImpl) request.createResponse(503);
			res.setIsIncoming(true);
			finish(res);
		}
	}

	/**
	 * CANCELs the branch if its request is still going on (RFC 3261 9.1: only after a
	 * provisional response; the INVITE transaction holds it until then), and a branch not yet
	 * started will not be.
	 */
	void cancelBranch(boolean includeRecursed) {
		if (includeRecursed) {
			for (ProxyBranchImpl b : recursed) {
				b.cancelBranch(true);
			}
		}
		if (cancelled || done) {
			return;
		}
		cancelled = true;
		cancelTimerC();
		if (!started) {
			done = true;
			return;
		}
		if (txn instanceof InviteClientTransaction && txn.isOngoingTransaction()) {
			((InviteClientTransaction) txn).sendCancel((SipServletRequestImpl) request.createCancel());
		}
	}

	private void setTimerC() {
		cancelTimerC();
		timerCId = getCallState().scheduleTimer(new TimerC(this), timeout * 1000L);
	}

	private void cancelTimerC() {
		if (timerCId != -1) {
			getCallState().cancelTimer(timerCId);
			timerCId = -1;
		}
	}

	private CallState getCallState() {
		return txn != null ? txn.getCallState() : request.getSessionImpl().getCallState();
	}

	/**
	 * Timer C fired: with a provisional response the branch is CANCELled, else it ends as if
	 * it had a 408 (RFC 3261 16.8).
	 */
	void timeoutTimerC() {
		timerCId = -1;
		if (done) {
			return;
		}
		if (provisionalReceived) {
			cancelBranch(false);
		} else {
			if (txn != null) {
				txn.cleanPendingTransaction();
			}
			SipServletResponseImpl res = (SipServletResponseImpl) request.createResponse(408);
			res.setIsIncoming(true);
			finish(res);
		}
	}

	private void finish(SipServletResponseImpl res) {
		done = true;
		cancelTimerC();
		response = res;
		finalResponse = res;
		if (parent != null) {
			parent.recursedCompleted(res);
		} else {
			proxy.branchCompleted(this, res);
		}
	}

	/**
	 * A branch recursed from this one finished: a 2xx goes on at once; otherwise this branch is
	 * done when all its recursed branches are.
	 */
	private void recursedCompleted(SipServletResponseImpl res) {
		if (res.getStatus() / 100 == 2) {
			proxy.branchCompleted(this, res);
			return;
		}
		for (ProxyBranchImpl b : recursed) {
			if (!b.isDone()) {
				return;
			}
		}
		if (parent != null) {
			parent.recursedCompleted(res);
		} else {
			proxy.branchCompleted(this, res);
		}
	}

	/**
	 * A 3xx of a recursing branch: its Contacts not yet tried become branches of their own
	 * (RFC 3261 16.7 4, 16.5); false when there is none to try.
	 */
	private boolean recurseOn(SipServletResponseImpl res) {
		List<URI> targets = new ArrayList<URI>();
		try {
			for (ListIterator<Address> it = res.getAddressHeaders("Contact"); it.hasNext();) {
				URI uri = it.next().getURI();
				if (proxy.getProxyBranch(uri) == null) {
					targets.add(uri);
				}
			}
		} catch (ServletParseException e) {
			return false;
		}
		for (URI uri : targets) {
			recursed.add(new ProxyBranchImpl(proxy, uri, this));
		}
		for (ProxyBranchImpl b : new ArrayList<ProxyBranchImpl>(recursed)) {
			if (!b.isStarted()) {
				b.start();
			}
		}
		return !targets.isEmpty();
	}

	void collect(List<ProxyBranchImpl> all) {
		all.add(this);
		for (ProxyBranchImpl b : recursed) {
			b.collect(all);
		}
	}

	boolean isDone() {
		if (!done) {
			return false;
		}
		for (ProxyBranchImpl b : recursed) {
			if (!b.isDone()) {
				return false;
			}
		}
		return true;
	}

	boolean hasRecursed() {
		return !recursed.isEmpty();
	}

	SipServletResponseImpl getFinalResponse() {
		return finalResponse;
	}

	Transaction getTransaction() {
		return txn;
	}

	URI getTargetURI() {
		return target;
	}

	// ------------------------------------------------------------------ ClientTransactionUser

	public void receiveProvisionalResponse(ClientTransaction t, SipServletResponseImpl res) {
		response = res;
		if (res.getStatus() > 100) {
			provisionalReceived = true;
			if (request.isInvite() && !cancelled) {
				setTimerC();
			}
		}
		proxy.provisionalResponse(this, res);
	}

	public void receiveFinalResponse(ClientTransaction t, SipServletResponseImpl res) {
		if (t.getRequest().isCancel()) {
			return;              // the answer to the branch's CANCEL ends here
		}
		if (done) {
			// another 2xx of a forked INVITE goes upstream as well
			if (res.getStatus() / 100 == 2) {
				proxy.branchCompleted(this, res);
			}
			return;
		}
		if (res.getStatus() / 100 == 3 && recurse && !cancelled) {
			done = true;
			cancelTimerC();
			response = res;
			finalResponse = res;
			if (recurseOn(res)) {
				return;
			}
			done = false;
		}
		finish(res);
	}

	public void errorTimeout(ClientTransaction t) {
	}

	public void errorTransport(ClientTransaction t, Exception exp) {
		if (done || t.getRequest().isCancel()) {
			return;
		}
		// a branch that cannot be sent ends as a 503 of its own (RFC 3261 16.9)
		SipServletResponseImpl res = (SipServletResponseImpl) request.createResponse(503);
		res.setIsIncoming(true);
		finish(res);
	}

	public void changeState(Transaction t, int originalState) {
		SipSessionImpl session = request.getSessionImpl();
		if (session != null && !t.getRequest().isCancel()) {
			session.changeState(t, originalState);
		}
	}

	// ------------------------------------------------------------------ ProxyBranch

	public void cancel() {
		if (done) {
			throw new IllegalStateException("branch has its final response");
		}
		cancelBranch(true);
	}

	public void cancel(String[] protocol, int[] reasonCode, String[] reasonText) {
		cancel();
	}

	public Proxy getProxy() {
		return proxy;
	}

	public SipServletRequest getRequest() {
		return request;
	}

	public SipServletResponse getResponse() {
		return response;
	}

	public boolean isStarted() {
		return started;
	}

	public List<ProxyBranch> getRecursedProxyBranches() {
		return new ArrayList<ProxyBranch>(recursed);
	}

	public boolean getAddToPath() {
		return addToPath;
	}

	public void setAddToPath(boolean addToPath) {
		this.addToPath = addToPath;
	}

	public SipURI getPathURI() {
		return proxy.getPathURI();
	}

	public int getProxyBranchTimeout() {
		return timeout;
	}

	public void setProxyBranchTimeout(int seconds) {
		if (seconds <= 0 || seconds > proxy.getProxyTimeout()) {
			throw new IllegalArgumentException("branch timeout out of range: " + seconds);
		}
		this.timeout = seconds;
	}

	public boolean getRecordRoute() {
		return recordRoute;
	}

	public void setRecordRoute(boolean recordRoute) {
		this.recordRoute = recordRoute;
	}

	public SipURI getRecordRouteURI() {
		if (!recordRoute) {
			throw new IllegalStateException("record-routing is not enabled");
		}
		return proxy.getRecordRouteURI();
	}

	public boolean getRecurse() {
		return recurse;
	}

	public void setRecurse(boolean recurse) {
		this.recurse = recurse;
	}

	public void setOutboundInterface(InetAddress address) {
		setOutboundInterface(new InetSocketAddress(address, 0));
	}

	public void setOutboundInterface(InetSocketAddress address) {
		this.outboundInterface = address;
	}

	public String toString() {
		return "ProxyBranch[" + target + (started ? ", started" : "") + (cancelled ? ", cancelled" : "")
			+ (finalResponse != null ? ", " + finalResponse.getStatus() : "") + "]";
	}

	/**
	 * Timer C of a branch, scheduled on the call state.
	 */
	static final class TimerC implements Runnable, Serializable {
		private static final long serialVersionUID = 1L;
		private final ProxyBranchImpl branch;

		TimerC(ProxyBranchImpl branch) {
			this.branch = branch;
		}

		public void run() {
			branch.timeoutTimerC();
		}
	}
}
