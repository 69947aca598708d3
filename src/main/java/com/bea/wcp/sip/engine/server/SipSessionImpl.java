package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.SipSessionAdapter;
import com.bea.wcp.sip.engine.server.header.HeaderCSeq;
import com.bea.wcp.sip.engine.server.header.HeaderType;
import com.bea.wcp.sip.i18n.SessionLogger;
import com.bea.wcp.sip.i18n.TransportLogger;
import com.bea.wcp.sip.management.internal.SipApplicationRuntime;
import com.bea.wcp.sip.naming.ContextUtil;
import com.bea.wcp.sip.util.IDUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.sip.Address;
import javax.servlet.sip.AutomaticProcessingListener;
import javax.servlet.sip.ForkingContext;
import javax.servlet.sip.InviteBranch;
import javax.servlet.sip.Proxy;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SessionKeepAlive;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipErrorEvent;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipSessionActivationListener;
import javax.servlet.sip.SipSessionBindingEvent;
import javax.servlet.sip.SipSessionBindingListener;
import javax.servlet.sip.SipSessionEvent;
import javax.servlet.sip.TooManyHopsException;
import javax.servlet.sip.URI;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;

/**
 * <p>A SIP session: one side of a dialog (or of a non-dialog exchange) as a user agent, client
 * (UAC) or server (UAS), or a proxy's view of it. It keeps the dialog state of RFC 3261 12 (Call-ID,
 * local and remote party with their tags, CSeq numbers, remote target, route set), the session
 * state of SIP Servlet (INITIAL, EARLY, CONFIRMED, TERMINATED), the transactions of the session and
 * its attributes.</p>
 *
 * <p>Its transactions tell it what happens through the UA core: responses received, state
 * changes, a CANCEL, a missing ACK or PRACK.</p>
 */
public class SipSessionImpl implements SipSession, Serializable {

	private static final long serialVersionUID = 1L;

	private static final boolean DEBUG =
		weblogic.utils.Debug.getCategory("wlss.SipSession").isEnabled();

	public static final int ROLE_UAC = 1;
	public static final int ROLE_UAS = 2;
	public static final int ROLE_PROXY = 3;

	private final String id;
	private final String callId;
	private int role;
	private final long creationTime;
	private long lastAccessedTime;

	private final SipApplicationSession appSession;
	private transient CallState callState;

	private Address localParty;
	private Address remoteParty;
	private URI remoteTarget;
	private final List<Address> routeSet = new ArrayList<Address>(1);
	private long localCSeq;
	private long remoteCSeq = -1;
	/** the method of the request that created the session's dialog, e.g. INVITE, SUBSCRIBE */
	private String baseMethod;

	private State state = State.INITIAL;
	private final List<SubscriptionUsage> subscriptions = new ArrayList<SubscriptionUsage>(0);
	private String firstReferCSeq;
	private boolean dialogTerminationInitiated;
	private AutomaticProcessingListener terminationListener;
	private boolean valid = true;
	private boolean invalidateWhenReady = true;
	/** a transaction of the session has begun: a session made for a request not yet sent is not ready to invalidate */
	private boolean hadTransaction;

	private final List<ClientTransaction> clientTransactions = new ArrayList<ClientTransaction>(1);
	private final List<ServerTransaction> serverTransactions = new ArrayList<ServerTransaction>(1);

	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private String handler;
	/** the servlet that handles the session's requests; found again by name after a read back */
	private transient CanaryServlet canaryServlet;
	/** the one facade the application sees of this session */
	private transient SipSessionAdapter facade;
	private SipApplicationRoutingRegion region;
	private URI subscriberURI;
	private InetSocketAddress outboundInterface;

	/**
	 * @param localParty our address, with our tag
	 * @param remoteParty the other party's address; its tag once known
	 * @param role {@link #ROLE_UAC}, {@link #ROLE_UAS} or {@link #ROLE_PROXY}
	 */
	public SipSessionImpl(SipApplicationSession appSession, CallState cs, String id, String callId,
			Address localParty, Address remoteParty, int role) {
		this.appSession = appSession;
		this.callState = cs;
		this.id = id;
		this.callId = callId;
		this.localParty = localParty;
		this.remoteParty = remoteParty;
		this.role = role;
		this.creationTime = System.currentTimeMillis();
		this.lastAccessedTime = creationTime;
		if (SipService.getSipServerRuntime() != null) {
			SipService.getSipServerRuntime().sipSessionCreated();
		}
		SipApplicationRuntime appRuntime = applicationRuntime();
		if (appRuntime != null) {
			appRuntime.sipSessionCreated();
		}
		fireSessionListeners(true);
	}

	// ------------------------------------------------------------------ identity and role

	public String getId() {
		return id;
	}

	public String getCallId() {
		return callId;
	}

	public CallState getCallState() {
		return callState;
	}

	/**
	 * The id of the call state the session is kept in (its lock key), which may differ from the
	 * dialog's Call-ID.
	 */
	public String getInternalCallId() {
		return callState.getCallId();
	}

	/**
	 * Links the session to its call state again, as after the call state was read back.
	 */
	public void register(CallState cs) {
		this.callState = cs;
	}

	public boolean isUA() {
		return role != ROLE_PROXY;
	}

	public boolean isUAC() {
		return role == ROLE_UAC;
	}

	public boolean isProxy() {
		return role == ROLE_PROXY;
	}

	/**
	 * The session of a received request becomes a proxy's when its application proxies it.
	 */
	public void setRole(int role) {
		this.role = role;
	}

	/**
	 * A user agent answers a CANCEL itself (200, and 487 for the INVITE); a proxy forwards it.
	 */
	public boolean isDefaultCancelProc() {
		return isUA();
	}

	public boolean isInviteBaseMethod() {
		return "INVITE".equals(baseMethod);
	}

	public boolean isSubscribeBaseMethod() {
		return "SUBSCRIBE".equals(baseMethod);
	}

	/**
	 * No request has created a dialog of this session yet.
	 */
	public boolean isBaseMethodUnknown() {
		return baseMethod == null;
	}

	public Address getLocalParty() {
		return localParty;
	}

	public Address getRemoteParty() {
		return remoteParty;
	}

	/**
	 * Our tag: the To tag of the responses this session sends.
	 */
	public String getLocalTag() {
		return localParty == null ? null : localParty.getParameter("tag");
	}

	public URI getRemoteTarget() {
		return remoteTarget;
	}

	/**
	 * The route set of the dialog, in the order requests take it.
	 */
	public List<Address> getRouteSet() {
		return Collections.unmodifiableList(routeSet);
	}

	public long getRemoteCSeq() {
		return remoteCSeq;
	}

	/**
	 * The dialog id toward the caller, for a UAS: "call-id|from-tag|to-tag" as messages build it.
	 */
	public String getUpstreamDialogId() {
		return role == ROLE_UAS ? getDialogId() : null;
	}

	/**
	 * The dialog id toward the callee, for a UAC.
	 */
	public String getDownstreamDialogId() {
		return role == ROLE_UAC ? getDialogId() : null;
	}

	private String getDialogId() {
		String remoteTag = remoteParty == null ? null : remoteParty.getParameter("tag");
		String localTag = getLocalTag();
		if (remoteTag == null || localTag == null) {
			return null;
		}
		return callId + "|" + (isUAC() ? localTag : remoteTag) + "|" + (isUAC() ? remoteTag : localTag);
	}

	// ------------------------------------------------------------------ state

	public State getState() {
		checkValid();
		return state;
	}

	/**
	 * The state as a number: 0 initial, 1 early, 2 confirmed, 3 terminated.
	 */
	public int getIntState() {
		return state.ordinal();
	}

	private void setState(State newState) {
		if (DEBUG) { com.bea.wcp.sip.util.Debug.say("session " + id + ": " + state + " -> " + newState); }
		state = newState;
	}

	/**
	 * A final or provisional response to a request of this session, received or sent, that may
	 * create or end its dialog.
	 *
	 * @param received the response when received, to learn the dialog from; null when sent
	 */
	private void dialogResponse(SipServletRequestImpl req, int status, SipServletResponseImpl received) {
		String method = req.getMethod();
		boolean creating = ("INVITE".equals(method) || "SUBSCRIBE".equals(method) || "REFER".equals(method))
			&& !req.isInDialog();
		if (creating && state != State.CONFIRMED && state != State.TERMINATED) {
			if (status > 100 && status < 300) {
				baseMethod = method;
				if (received != null) {
					learnDialog(received);
					if (req.getForkingContext() != null) {
						// the session of a dialog the request's forks create: later responses of it come here
						forkingContext = req.getForkingContext();
						req.getForkingContext().addSession(this);
						req.getForkingContext().addSession(received.getDialogId(false), this);
					}
				}
				setState(status < 200 ? State.EARLY : State.CONFIRMED);
			} else if (status >= 300) {
				// a UAC may try the initial request again, without the early dialog's tag; a UAS
				// that refused it is done
				if (isUAC()) {
					resetState();
				} else {
					setState(State.TERMINATED);
				}
			}
		} else if ("BYE".equals(method) && status >= 200) {
			setState(State.TERMINATED);
		}
	}

	/**
	 * Takes the remote tag, the remote target (Contact) and the route set (Record-Route,
	 * reversed for a UAC) from a response that creates the dialog.
	 */
	private void learnDialog(SipServletResponseImpl res) {
		String tag = res.getTo().getParameter("tag");
		if (tag != null) {
			remoteParty = (Address) remoteParty.clone();
			remoteParty.setParameter("tag", tag);
		}
		try {
			Address contact = res.getAddressHeader("Contact");
			if (contact != null) {
				remoteTarget = contact.getURI();
			}
			if (state == State.INITIAL) {
				routeSet.clear();
				for (ListIterator<Address> it = res.getAddressHeaders("Record-Route"); it.hasNext();) {
					routeSet.add(0, it.next());
				}
			}
		} catch (ServletParseException e) {
			if (DEBUG) { com.bea.wcp.sip.util.Debug.say("bad Contact or Record-Route in " + res.summary()); }
		}
	}

	// ------------------------------------------------------------------ from the transactions

	public void receiveProvisionalResponse(ClientTransaction txn, SipServletResponseImpl res) {
		lastAccessedTime = System.currentTimeMillis();
		dialogResponse(txn.getRequest(), res.getStatus(), res);
		if (res.getStatus() > 100) {
			dispatch(res);
		}
	}

	public void receiveFinalResponse(ClientTransaction txn, SipServletResponseImpl res) {
		lastAccessedTime = System.currentTimeMillis();
		dialogResponse(txn.getRequest(), res.getStatus(), res);
		if (txn.getRequest().getForkingContext() != null) {
			txn.getRequest().getForkingContext().advanceStateOnResponse(res);
		}
		receiveResponseInUsages(res);
		dispatch(res);
	}

	/**
	 * A response to a request the application sent goes to the session's servlet (a 100 never
	 * does).
	 */
	private void dispatch(SipServletResponseImpl res) {
		CanaryServlet servlet = isUA() ? getCanaryServlet() : null;
		if (servlet == null) {
			return;
		}
		try {
			servlet.forward(null, res);
		} catch (Exception e) {
			com.bea.wcp.sip.i18n.EngineLogger.logUnexpectedException(e);
		}
	}

	/**
	 * A transaction of this session changed state. Leaving state 0 it is new, and the session
	 * keeps it (and learns from a request it received); a server transaction that sent a final
	 * response moves the dialog.
	 */
	public void changeState(Transaction txn, int originalState) {
		if (originalState == 0) {
			hadTransaction = true;
			if (txn instanceof ClientTransaction) {
				clientTransactions.add((ClientTransaction) txn);
			} else if (txn instanceof ServerTransaction) {
				serverTransactions.add((ServerTransaction) txn);
				receiveRequest(txn.getRequest());
			}
		}
		if (txn instanceof ServerTransaction && (txn.isCompleted() || txn.isAccepted())) {
			// an INVITE transaction is accepted by a 2xx, completed by a failure; another one
			// keeps its final response as the latest before it completes
			SipServletResponseImpl res = ((ServerTransaction) txn).getLatestResponse();
			int status = txn.isAccepted() ? 200 : res != null && res.getStatus() >= 200 ? res.getStatus() : 300;
			dialogResponse(txn.getRequest(), status, null);
		}
	}

	/**
	 * A CANCEL for an INVITE of this session: the INVITE still unanswered gets 487 (RFC 3261
	 * 9.2) and the session ends.
	 */
	public void receiveCancel(ServerTransaction txn, SipServletRequestImpl cancel) {
		if (isProxy()) {
			// a proxy answers the CANCEL and CANCELs its branches; the 487s come back through
			// them (RFC 3261 16.10)
			try {
				((SipServletResponseImpl) cancel.createResponse(200)).send();
			} catch (IOException e) {
				TransportLogger.logFailedToSendResponse(txn.getConnection().getTransport(),
					txn.getConnection().getRemoteInetAddress(), txn.getConnection().getRemotePort(), e);
			}
			try {
				Proxy proxy = ((SipServletRequest) txn.getRequest()).getProxy(false);
				if (proxy != null) {
					proxy.cancel();
				}
			} catch (TooManyHopsException e) {
				if (DEBUG) { com.bea.wcp.sip.util.Debug.say("no proxy to cancel: " + e); }
			}
			return;
		}
		if (txn.getState() == 3) {
			SipServletResponseImpl res = (SipServletResponseImpl) txn.getRequest().createResponse(487);
			try {
				txn.send(res);
			} catch (IOException e) {
				TransportLogger.logFailedToSendResponse(txn.getConnection().getTransport(),
					txn.getConnection().getRemoteInetAddress(), txn.getConnection().getRemotePort(), e);
			}
		}
		if (state != State.CONFIRMED) {
			setState(State.TERMINATED);
		}
	}

	/**
	 * No ACK (or PRACK) came for a response of this session: the dialog it was to confirm
	 * fails.
	 */
	public void errorTimeout(ServerTransaction txn, SipErrorEvent evt, TimeoutType type) {
		if (DEBUG) { com.bea.wcp.sip.util.Debug.say("session " + id + ": " + type + " for " + txn); }
		if (type == TimeoutType.NO_ACE_RECEIVED && state != State.TERMINATED) {
			setState(State.TERMINATED);
		}
	}

	/**
	 * A session derived for a fork that did not win ends.
	 */
	public void terminateUselessSession() {
		setState(State.TERMINATED);
	}

	public Collection<ClientTransaction> getOngoingClientTransactions() {
		return ongoing(clientTransactions);
	}

	public Collection<ServerTransaction> getOngoingServerTransactions() {
		return ongoing(serverTransactions);
	}

	private static <T extends Transaction> Collection<T> ongoing(List<T> txns) {
		List<T> result = new ArrayList<T>(txns.size());
		for (Iterator<T> it = txns.iterator(); it.hasNext();) {
			T txn = it.next();
			if (txn.isTerminated()) {
				it.remove();
			} else if (txn.isOngoingTransaction()) {
				result.add(txn);
			}
		}
		return result;
	}

	/**
	 * A request received within or creating this session: the remote CSeq, and for a UAS the
	 * remote target and route set of a dialog-creating request.
	 */
	private void receiveRequest(SipServletRequestImpl req) {
		lastAccessedTime = System.currentTimeMillis();
		remoteCSeq = req.getCSeqNumber();
		if ("REFER".equals(req.getMethod()) && firstReferCSeq == null) {
			firstReferCSeq = String.valueOf(remoteCSeq);
		}
		if (!req.isInDialog() && state == State.INITIAL) {
			try {
				Address contact = req.getAddressHeader("Contact");
				if (contact != null) {
					remoteTarget = contact.getURI();
				}
				routeSet.clear();
				for (ListIterator<Address> it = req.getAddressHeaders("Record-Route"); it.hasNext();) {
					routeSet.add(it.next());
				}
			} catch (ServletParseException e) {
				if (DEBUG) { com.bea.wcp.sip.util.Debug.say("bad Contact or Record-Route in " + req.summary()); }
			}
		}
		receiveRequestInUsages(req);
	}

	// ------------------------------------------------------------------ requests

	/**
	 * A new request within this session, from our party to the other, with the next CSeq.
	 */
	public SipServletRequest createRequest(String method) {
		checkValid();
		if (state == State.TERMINATED) {
			throw new IllegalStateException("session " + id + " is terminated");
		}
		if ("ACK".equals(method) || "CANCEL".equals(method)) {
			throw new IllegalArgumentException("no " + method + " from a session");
		}
		SipServletRequestImpl req = new SipServletRequestImpl(this, method, localParty, remoteParty, null);
		req.setHeaderField(HeaderType.CALL_ID, callId);
		req.setHeaderField(HeaderType.CSEQ, new HeaderCSeq(++localCSeq, method));
		if ("REFER".equals(method) && firstReferCSeq == null) {
			firstReferCSeq = String.valueOf(localCSeq);
		}
		req.setHeaderField(HeaderType.MAX_FORWARDS, "70");
		lastAccessedTime = System.currentTimeMillis();
		return req;
	}

	// ------------------------------------------------------------------ forking

	/** {@link #getMode()} of a session whose dialog is being set up by a request it sent */
	public static final int MODE_ESTABLISHING = 4;

	/**
	 * The session's mode: {@link #MODE_ESTABLISHING} while its initial or early dialog waits for
	 * the final response of a request it sent, else its role.
	 */
	public int getMode() {
		if ((state == State.INITIAL || state == State.EARLY) && !getOngoingClientTransactions().isEmpty()) {
			return MODE_ESTABLISHING;
		}
		return role;
	}

	/**
	 * A session for another dialog of the same call, as a fork of the initial request creates
	 * one: the same call, parties, role and handler, without the remote tag (the fork's response
	 * or request brings it) and without transactions or attributes.
	 *
	 * @param newLocalTag a session that answers (not a UAC) takes a new local tag, as a
	 *        notifier forking a subscription does
	 */
	public SipSessionImpl createDerivedSession(boolean newLocalTag) {
		Address local = localParty == null ? null : (Address) localParty.clone();
		if (newLocalTag && !isUAC() && local != null) {
			local.setParameter("tag", IDUtils.createTag());
		}
		Address remote = remoteParty == null ? null : (Address) remoteParty.clone();
		if (remote != null) {
			remote.removeParameter("tag");
		}
		SipSessionImpl derived = new SipSessionImpl(appSession, callState,
			id + "-" + IDUtils.createTag(), callId, local, remote, role);
		derived.baseMethod = baseMethod;
		derived.handler = handler;
		derived.localCSeq = localCSeq;
		derived.region = region;
		derived.subscriberURI = subscriberURI;
		derived.outboundInterface = outboundInterface;
		derived.invalidateWhenReady = invalidateWhenReady;
		if (appSession instanceof SipApplicationSessionImpl) {
			((SipApplicationSessionImpl) appSession).addSession(derived);
		}
		return derived;
	}

	/**
	 * The client transaction of a forked response goes with the session derived for the
	 * response's dialog, and the response with it.
	 */
	public void moveClientTransaction(SipSessionImpl derived, SipServletResponseImpl res) {
		Transaction txn = res.getTransaction();
		if (txn instanceof ClientTransaction && clientTransactions.remove(txn)) {
			derived.clientTransactions.add((ClientTransaction) txn);
		}
		res.setSipSession(derived);
	}

	/**
	 * Back to the initial state, as a fork whose sibling failed while this one still waits: the
	 * dialog learnt from an early response is forgotten.
	 */
	public void resetState() {
		setState(State.INITIAL);
		if (remoteParty != null && remoteParty.getParameter("tag") != null) {
			remoteParty = (Address) remoteParty.clone();
			remoteParty.removeParameter("tag");
		}
		remoteTarget = null;
		routeSet.clear();
	}

	/**
	 * Ends the dialog of this session as a UA (SIP Servlet 2.0 ForkingContext.terminateDialogs):
	 * BYE for a confirmed INVITE dialog, CANCEL of the INVITE a UAC still waits for, else the
	 * session just ends.
	 */
	public void terminateDialog(AutomaticProcessingListener listener) {
		setDialogTerminationInitiated(listener);
		try {
			if (state == State.CONFIRMED && isInviteBaseMethod()) {
				createRequest("BYE").send();
				return;
			}
			if (state == State.EARLY && isUAC()) {
				for (ClientTransaction txn : getOngoingClientTransactions()) {
					if (txn.getRequest().isInvite()) {
						txn.getRequest().createCancel().send();
						return;
					}
				}
			}
		} catch (IOException e) {
			if (DEBUG) { com.bea.wcp.sip.util.Debug.say("session " + id + ": cannot end the dialog: " + e); }
		}
		setState(State.TERMINATED);
	}

	/**
	 * The dialog of this session is being ended by the container; the listener hears of it.
	 */
	public void setDialogTerminationInitiated(AutomaticProcessingListener listener) {
		this.terminationListener = listener;
		this.dialogTerminationInitiated = true;
	}

	public boolean isDialogTerminationInitiated() {
		return dialogTerminationInitiated;
	}

	/**
	 * The container ends the dialog of this proxy session (as a proxy that record-routed it).
	 */
	public boolean isProxiedDialogTerminationInitiated() {
		return dialogTerminationInitiated && isProxy();
	}

	/**
	 * The INVITE usage of the dialog is over (its BYE went through); the session waits only for
	 * its other usages to end.
	 */
	public boolean isPendingTerminate() {
		return isInviteBaseMethod() && state == State.TERMINATED;
	}

	/**
	 * The dialog exists only through a NOTIFY that came before any 2xx to its SUBSCRIBE (RFC
	 * 6665 4.1.2.4).
	 */
	public boolean isEstablishDialogOnlyNotify() {
		return state != State.CONFIRMED && !subscriptions.isEmpty();
	}

	/** set by the proxy of the request that made this proxy session */
	private boolean recordRouting;

	/**
	 * A proxy session that stays on the path of its dialog: its proxy record-routes, so it can
	 * send requests within the dialog.
	 */
	public boolean isRecordRoutingProxy() {
		return isProxy() && recordRouting;
	}

	public void setRecordRouting(boolean recordRouting) {
		this.recordRouting = recordRouting;
	}

	/**
	 * A request that was to end this session's dialog could not be sent: the dialog is taken
	 * as ended.
	 */
	public void handleIOException(SipServletRequestImpl req) {
		if (DEBUG) { com.bea.wcp.sip.util.Debug.say("session " + id + ": could not send " + req.summary()); }
		setState(State.TERMINATED);
	}

	/**
	 * Answers a request that the container ends on its own while it ends the dialog (200 to a
	 * CANCEL, 487 to a request not forwarded), the termination listener hearing of the answer.
	 */
	public void createResponseInvokeListener(SipServletRequestImpl req, int status) {
		SipServletResponseImpl res = (SipServletResponseImpl) req.createResponse(status);
		fireDialogTerminateListener(res);
		try {
			res.send();
		} catch (IOException e) {
			if (DEBUG) { com.bea.wcp.sip.util.Debug.say("session " + id + ": could not send " + res.summary()); }
		}
	}

	/**
	 * A message the container sends or receives to end the dialog, for the listener given with
	 * the termination. The 2.0 listener stand-in declares no callback, so the message is only
	 * traced.
	 */
	public void fireDialogTerminateListener(SipServletMessageImpl msg) {
		if (DEBUG && terminationListener != null) {
			com.bea.wcp.sip.util.Debug.say("session " + id + ": ending the dialog with " + msg.summary());
		}
	}

	// ------------------------------------------------------------------ subscriptions

	/**
	 * The subscriptions (RFC 6665 dialog usages) of this session's dialog.
	 */
	public List<SubscriptionUsage> getSubscriptions() {
		return subscriptions;
	}

	/**
	 * The CSeq number of the first REFER of the session, the id of its implicit subscription
	 * (RFC 3515 2.4.6); null before one.
	 */
	public String getFirstReferCSeq() {
		return firstReferCSeq;
	}

	/**
	 * Timer N fired: no NOTIFY came for a SUBSCRIBE (RFC 6665 4.1.2.4), and the subscription is
	 * over; a dialog that only carried subscriptions ends with its last one.
	 */
	public void handleNoNotifyReceived(SubscriptionUsage usage, SipErrorEvent event) {
		subscriptions.remove(usage);
		if (DEBUG) { com.bea.wcp.sip.util.Debug.say("session " + id + ": no NOTIFY for " + event.getRequest()); }
		if (subscriptions.isEmpty() && !isInviteBaseMethod()) {
			setState(State.TERMINATED);
		}
	}

	/**
	 * A failure response that ends the whole dialog (RFC 5057 5.1).
	 */
	public static boolean isDestroyDialogFailure(int status) {
		switch (status) {
			case 404: case 410: case 416: case 482: case 483: case 484: case 485: case 502: case 604:
				return true;
			default:
				return false;
		}
	}

	/**
	 * A failure response that ends only the usage the request belongs to (RFC 5057 5.1).
	 */
	public static boolean isDestroyUsageFailure(int status) {
		return status == 405 || status == 481 || status == 489 || status == 501;
	}

	/**
	 * The state of a NOTIFY's Subscription-State header (active, pending, terminated), lower
	 * case; null without one.
	 */
	public static String getNotifySubscriptionState(SipServletRequestImpl notify) {
		String value = notify.getHeader("Subscription-State");
		if (value == null) {
			return null;
		}
		int semi = value.indexOf(';');
		return (semi < 0 ? value : value.substring(0, semi)).trim().toLowerCase(java.util.Locale.ENGLISH);
	}

	// ------------------------------------------------------------------ invalidation

	public boolean isValid() {
		return valid;
	}

	private void checkValid() {
		if (!valid) {
			throw new IllegalStateException("session " + id + " is invalid");
		}
	}

	public void invalidate() {
		checkValid();
		invalidate(true);
	}

	/**
	 * Ends the session: its pending transactions are cleaned up and its attributes unbound.
	 *
	 * @param removeFromParent false when the application session itself is going away
	 */
	public void invalidate(boolean removeFromParent) {
		if (!valid) {
			return;
		}
		fireSessionListeners(false);
		for (ClientTransaction txn : getOngoingClientTransactions()) {
			txn.cleanPendingTransaction();
		}
		for (ServerTransaction txn : getOngoingServerTransactions()) {
			txn.cleanPendingTransaction();
		}
		clearUsages();
		valid = false;
		if (SipService.getSipServerRuntime() != null) {
			SipService.getSipServerRuntime().sipSessionDestroyed();
		}
		SipApplicationRuntime appRuntime = applicationRuntime();
		if (appRuntime != null) {
			appRuntime.sipSessionDestroyed();
		}
		if (removeFromParent && appSession instanceof SipApplicationSessionImpl) {
			((SipApplicationSessionImpl) appSession).removeSession(this);
		}
		for (String name : new ArrayList<String>(attributes.keySet())) {
			unbind(name, attributes.remove(name));
		}
		if (DEBUG) { com.bea.wcp.sip.util.Debug.say("invalidated session " + id); }
	}

	/**
	 * Ready when the dialog is over, or when there is none and, after a transaction of its own, no
	 * transaction is going on (SIP Servlet 1.1 SipSession.isReadyToInvalidate).
	 */
	public boolean isReadyToInvalidate() {
		checkValid();
		if (state == State.TERMINATED) {
			return true;
		}
		return state == State.INITIAL && hadTransaction && getOngoingClientTransactions().isEmpty()
			&& getOngoingServerTransactions().isEmpty();
	}

	public boolean getInvalidateWhenReady() {
		checkValid();
		return invalidateWhenReady;
	}

	public void setInvalidateWhenReady(boolean invalidateWhenReady) {
		checkValid();
		this.invalidateWhenReady = invalidateWhenReady;
	}

	/**
	 * Invalidates the session if it asked to be once ready, and is.
	 */
	public void processInvalidationWhenReady() {
		if (valid && invalidateWhenReady && isReadyToInvalidate()) {
			invalidate(true);
		}
	}

	public void fireWillPassivate() {
		SipSessionEvent ev = new SipSessionEvent(this);
		for (Object value : new ArrayList<Object>(attributes.values())) {
			if (value instanceof SipSessionActivationListener) {
				((SipSessionActivationListener) value).sessionWillPassivate(ev);
			}
		}
	}

	public void fireDidActivate() {
		SipSessionEvent ev = new SipSessionEvent(this);
		for (Object value : new ArrayList<Object>(attributes.values())) {
			if (value instanceof SipSessionActivationListener) {
				((SipSessionActivationListener) value).sessionDidActivate(ev);
			}
		}
	}

	// ------------------------------------------------------------------ attributes

	public Object getAttribute(String name) {
		checkValid();
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		checkValid();
		return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
	}

	public void setAttribute(String name, Object attribute) {
		checkValid();
		if (name == null || attribute == null) {
			throw new NullPointerException("attribute name and value must not be null");
		}
		Object old = attributes.put(name, attribute);
		if (old != attribute) {
			if (attribute instanceof SipSessionBindingListener) {
				((SipSessionBindingListener) attribute).valueBound(new SipSessionBindingEvent(SipSessionAdapter.wrapImpl(this), name));
			}
			unbind(name, old);
		}
		fireAttributeListeners(name, old == null ? "attributeAdded" : "attributeReplaced");
	}

	public void removeAttribute(String name) {
		checkValid();
		Object old = attributes.remove(name);
		unbind(name, old);
		if (old != null) {
			fireAttributeListeners(name, "attributeRemoved");
		}
	}

	private void unbind(String name, Object value) {
		if (value instanceof SipSessionBindingListener) {
			((SipSessionBindingListener) value).valueUnbound(new SipSessionBindingEvent(SipSessionAdapter.wrapImpl(this), name));
		}
	}

	/**
	 * Tells the application's session attribute listeners, in its environment, that an attribute
	 * was added, replaced or removed (the listener method); one failing does not stop the others.
	 */
	private void fireAttributeListeners(String name, String change) {
		fireListeners(CanaryContext::getSipSessionAttributeListeners, listener -> {
			SipSessionBindingEvent ev = new SipSessionBindingEvent(SipSessionAdapter.wrapImpl(this), name);
			if (change.equals("attributeAdded")) {
				listener.attributeAdded(ev);
			} else if (change.equals("attributeReplaced")) {
				listener.attributeReplaced(ev);
			} else {
				listener.attributeRemoved(ev);
			}
		}, t -> SessionLogger.logFailedToFireSipSessionBindingEvent(change, name, t));
	}

	/**
	 * Tells the application's session listeners that the session was created or is destroyed.
	 */
	private void fireSessionListeners(boolean created) {
		fireListeners(CanaryContext::getSipSessionListeners, listener -> {
			SipSessionEvent ev = new SipSessionEvent(SipSessionAdapter.wrapImpl(this));
			if (created) {
				listener.sessionCreated(ev);
			} else {
				listener.sessionDestroyed(ev);
			}
		}, t -> {
			if (created) {
				SessionLogger.logFailedToFireSessionCreationEvent(t);
			} else {
				SessionLogger.logFailedToFireSessionDestroyEvent(t);
			}
		});
	}

	/** the runtime that counts the sessions of this session's application, or null */
	private SipApplicationRuntime applicationRuntime() {
		CanaryContext ctx = appSession instanceof SipApplicationSessionImpl
			? ((SipApplicationSessionImpl) appSession).getContext() : null;
		return ctx == null ? null : ctx.getSipApplicationRuntime();
	}

	/**
	 * Calls each of the application's listeners of a kind, in its environment; one failing does
	 * not stop the others.
	 */
	private <L> void fireListeners(Function<CanaryContext, L[]> kind, Consumer<L> call, Consumer<Throwable> failed) {
		CanaryContext ctx = appSession instanceof SipApplicationSessionImpl
			? ((SipApplicationSessionImpl) appSession).getContext() : null;
		L[] listeners = ctx == null || !ctx.isStarted() ? null : kind.apply(ctx);
		if (listeners == null || listeners.length == 0) {
			return;
		}
		Thread thread = Thread.currentThread();
		ClassLoader cl = ctx.pushEnvironment(thread);
		try {
			for (L listener : listeners) {
				try {
					call.accept(listener);
				} catch (Throwable t) {
					failed.accept(t);
				}
			}
		} finally {
			ContextUtil.popEnvironment(thread, cl);
		}
	}

	// ------------------------------------------------------------------ SipSession

	public SipApplicationSession getApplicationSession() {
		return appSession;
	}

	public long getCreationTime() {
		checkValid();
		return creationTime;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public SipApplicationRoutingRegion getRegion() {
		checkValid();
		return region;
	}

	public URI getSubscriberURI() {
		checkValid();
		return subscriberURI;
	}

	/**
	 * The region and subscriber the application router chose for the initial request this session takes.
	 */
	public void setRouting(SipApplicationRoutingRegion region, URI subscriberURI) {
		this.region = region;
		this.subscriberURI = subscriberURI;
	}

	/**
	 * The context comes with the application session's; a session on its own has none.
	 */
	public ServletContext getServletContext() {
		return null;
	}

	/**
	 * Names the servlet to handle the session's next requests.
	 */
	public void setHandler(String name) {
		checkValid();
		this.handler = name;
		this.canaryServlet = null;
	}

	public SipApplicationSessionImpl getSipApplicationSessionImpl() {
		return (SipApplicationSessionImpl) appSession;
	}

	public SipSessionAdapter getFacade() {
		return facade;
	}

	public void setFacade(SipSessionAdapter facade) {
		this.facade = facade;
	}

	public CanaryServlet getCanaryServlet() {
		if (canaryServlet == null && handler != null && appSession instanceof SipApplicationSessionImpl) {
			CanaryContext context = ((SipApplicationSessionImpl) appSession).getContext();
			canaryServlet = context == null ? null : context.getCanaryServlet(handler);
		}
		return canaryServlet;
	}

	public void setCanaryServlet(CanaryServlet servlet) {
		this.canaryServlet = servlet;
		this.handler = servlet == null ? null : servlet.getServletName();
	}

	/**
	 * Drops the servlet link, kept only in memory, before the session is stored.
	 */
	public void cleanupTransients() {
		canaryServlet = null;
	}

	public void setOutboundInterface(InetAddress address) {
		checkValid();
		this.outboundInterface = new InetSocketAddress(address, 0);
	}

	public void setOutboundInterface(InetSocketAddress address) {
		checkValid();
		this.outboundInterface = address;
	}

	/** the forking context of the dialog a fork of the initial INVITE this session sent created */
	private ForkingContextImpl forkingContext;

	/**
	 * The forking context of the initial INVITE this session sent (kept under the session's id),
	 * or of the fork whose dialog it has; null for a session that sent none.
	 */
	public ForkingContext getForkingContext() {
		return forkingContext != null ? forkingContext : getSipApplicationSessionImpl().getForkingContext(id);
	}

	/** the branch of the initial INVITE that is going on, with its attributes; made on first use */
	private InviteBranchImpl activeInviteBranch;

	/**
	 * The INVITE branch of this user agent session: the initial INVITE it sent or received while
	 * its transaction goes on; null when there is none.
	 */
	public InviteBranch getActiveInviteBranch() {
		List<Transaction> txns = new ArrayList<Transaction>(getOngoingClientTransactions());
		txns.addAll(getOngoingServerTransactions());
		for (Transaction txn : txns) {
			SipServletRequestImpl req = txn.getRequest();
			if (isUA() && req.isInvite() && req.isInitial() && req.getTransaction() == txn) {
				if (activeInviteBranch == null || activeInviteBranch.getRequest() != req) {
					activeInviteBranch = new InviteBranchImpl(req, this);
				}
				return activeInviteBranch;
			}
		}
		return null;
	}

	public String toString() {
		return "SipSession[" + id + ", " + (isUAC() ? "UAC" : isProxy() ? "proxy" : "UAS") + ", " + state
			+ (valid ? "" : ", invalid") + (handler == null ? "" : ", handler=" + handler)
			+ (outboundInterface == null ? "" : ", via " + outboundInterface) + "]";
	}

	// ------------------------------------------------------------------ session timer and subscription usages

	/** the session timer (RFC 4028) of the session's INVITE dialog usage; made on first use */
	private SessionKeepAliveImpl sessionRefresh;

	public SessionKeepAliveImpl getSessionRefresh() {
		if (sessionRefresh == null) {
			sessionRefresh = new SessionKeepAliveImpl(this);
		}
		return sessionRefresh;
	}

	public SessionKeepAlive getKeepAlive() {
		return getSessionRefresh();
	}

	/**
	 * The refresher's timer is due: the refresh callback refreshes the session; without one the
	 * session sends a re-INVITE itself, which takes the session timer headers on its way out.
	 */
	public void fireSessionTimeToRefresh() {
		if (!valid || state == State.TERMINATED) {
			return;
		}
		SessionKeepAlive.Callback callback = getSessionRefresh().getRefreshCallback();
		if (callback != null) {
			callback.handle(SipSessionAdapter.wrapImpl(this));
			return;
		}
		try {
			createRequest("INVITE").send();
		} catch (IOException e) {
			if (DEBUG) { com.bea.wcp.sip.util.Debug.say("session " + id + ": refresh not sent: " + e); }
		}
	}

	/**
	 * No refresh came within the interval (RFC 4028 10): the expiry callback hears of it, and a
	 * user agent ends the dialog with a BYE unless one is on its way; a proxy's session ends.
	 */
	public void fireSessionTimeout() {
		if (!valid || state == State.TERMINATED) {
			return;
		}
		SessionKeepAlive.Callback callback = getSessionRefresh().getExpiryCallback();
		if (callback != null) {
			callback.handle(SipSessionAdapter.wrapImpl(this));
		}
		if (!valid || state == State.TERMINATED) {
			return;
		}
		if (isUA() && state == State.CONFIRMED) {
			for (ClientTransaction txn : getOngoingClientTransactions()) {
				if (txn.getRequest().isBye()) {
					return;
				}
			}
			try {
				createRequest("BYE").send();
				return;
			} catch (IOException e) {
				if (DEBUG) { com.bea.wcp.sip.util.Debug.say("session " + id + ": BYE not sent: " + e); }
			}
		}
		setState(State.TERMINATED);
	}

	/**
	 * The usage of that key, or null.
	 */
	public SubscriptionUsage getSubscriptionUsage(SubscriptionUsage.Key key) {
		if (key == null) {
			return null;
		}
		for (SubscriptionUsage usage : subscriptions) {
			if (key.equals(usage.getKey())) {
				return usage;
			}
		}
		return null;
	}

	/**
	 * Ends the usage of that key; a dialog that only carried subscriptions ends with its last one
	 * (RFC 6665 4.4.1).
	 */
	public void removeSubscription(SubscriptionUsage.Key key) {
		SubscriptionUsage usage = getSubscriptionUsage(key);
		if (usage == null) {
			return;
		}
		subscriptions.remove(usage);
		usage.cleanup();
		if (subscriptions.isEmpty() && !isInviteBaseMethod() && state != State.INITIAL) {
			setState(State.TERMINATED);
		}
	}

	/**
	 * A SUBSCRIBE of this session, sent or received, waits for its final response.
	 */
	public boolean hasOngoingSubscribeTxn() {
		for (ClientTransaction txn : getOngoingClientTransactions()) {
			if (txn.getRequest().isSubscribe()) {
				return true;
			}
		}
		for (ServerTransaction txn : getOngoingServerTransactions()) {
			if (txn.getRequest().isSubscribe()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A NOTIFY that ends its subscription (Subscription-State: terminated).
	 */
	public boolean isNotifyTerminate(SipServletRequestImpl req) {
		return req.isNotify() && "terminated".equals(getNotifySubscriptionState(req));
	}

	/**
	 * A SUBSCRIBE that ends its subscription (Expires: 0).
	 */
	public boolean isUnsubscribe(SipServletRequestImpl req) {
		return req.isSubscribe() && req.getExpires() == 0;
	}

	/**
	 * Makes a request end the subscription of that key: its Event header, and Expires: 0 on a
	 * SUBSCRIBE or Subscription-State: terminated on a NOTIFY (RFC 6665 4.1.2.3, 4.2.2).
	 */
	public static void populateTerminationHeaders(SipServletRequestImpl req, boolean isNotify,
			SubscriptionUsage.Key key) {
		req.setHeader("Event", key.getEventId() == null ? key.getPackageName()
			: key.getPackageName() + ";id=" + key.getEventId());
		if (isNotify) {
			req.setHeader("Subscription-State", "terminated;reason=noresource");
		} else {
			req.setHeader("Expires", "0");
		}
	}

	/**
	 * A request of this user agent goes out: INVITE and UPDATE take the session timer headers, a
	 * SUBSCRIBE or REFER makes its subscription usage (or refreshes it), a NOTIFY is told to its
	 * usage.
	 */
	void sendRequestInUsages(SipServletRequestImpl req) {
		if (!isUA()) {
			return;
		}
		if (req.isInvite() || req.isUpdate()) {
			getSessionRefresh().addRefreshHeaders(req);
		} else if (req.isSubscribe() || req.isRefer()) {
			SubscriptionUsage.Key key = SubscriptionUsage.buildKey(this, req);
			SubscriptionUsage usage = getSubscriptionUsage(key);
			if (usage == null) {
				if (key != null) {
					subscriptions.add(new SubscriptionUsage(this, req));
				}
			} else if (req.isSubscribe()) {
				usage.onSendSubsequentSubscribe(req);
			}
		} else if (req.isNotify() && !subscriptions.isEmpty()) {
			String subState = getNotifySubscriptionState(req);
			SubscriptionUsage usage = getSubscriptionUsage(SubscriptionUsage.buildKey(this, req));
			if (usage != null && subState != null) {
				usage.onSendNotify(req, subState);
			}
		}
	}

	/**
	 * A request received in this user agent's session, before its servlet sees it: an INVITE or
	 * UPDATE with a Session-Expires it cannot take is answered here (422 or 400); a SUBSCRIBE or
	 * REFER makes its subscription usage, a NOTIFY stops its usage's Timer N (and makes the usage
	 * when it came before the SUBSCRIBE's response, unless it ends the subscription).
	 *
	 * @return true when the request was answered here
	 */
	boolean receiveRequestInUsages(SipServletRequestImpl req) {
		if (!isUA() || req == usagesTold) {
			return false;
		}
		usagesTold = req;
		if (req.isInvite() || req.isUpdate()) {
			if (req.isInvite() && !req.isInDialog()) {
				joinReplaces = req.getJoinReplacesHeaderInfo();
			}
			return getSessionRefresh().rejectRequest(req);
		}
		if (req.isSubscribe() || req.isRefer()) {
			SubscriptionUsage.Key key = SubscriptionUsage.buildKey(this, req);
			if (key != null && getSubscriptionUsage(key) == null) {
				subscriptions.add(new SubscriptionUsage(this, req));
			}
		} else if (req.isNotify()) {
			String subState = getNotifySubscriptionState(req);
			SubscriptionUsage.Key key = SubscriptionUsage.buildKey(this, req);
			if (key == null || subState == null) {
				return false;
			}
			SubscriptionUsage usage = getSubscriptionUsage(key);
			if (usage == null) {
				if ("terminated".equals(subState)) {
					return false;
				}
				subscriptions.add(usage = new SubscriptionUsage(req, subState));
			}
			usage.onReceiveNotify(req, subState);
		}
		return false;
	}

	/**
	 * A response of this user agent goes out: a 2xx to INVITE or UPDATE takes the session timer
	 * headers and starts the timer; a final response to SUBSCRIBE, REFER or NOTIFY moves its
	 * usage, which goes once terminated.
	 */
	void sendResponseInUsages(SipServletResponseImpl res) {
		if (!isUA()) {
			return;
		}
		if (res.isInvite() || res.isUpdate()) {
			// a request answered here is no longer refused for its Session-Expires
			usagesTold = (SipServletRequestImpl) res.getRequest();
			getSessionRefresh().addRefreshHeaders(res);
			getSessionRefresh().updateStateForOutgoing(res);
		} else if (res.getStatus() >= 200 && (res.isSubscribe() || res.isRefer() || res.isNotify())) {
			// a non-INVITE transaction tells the session of its request with its first response
			receiveRequestInUsages((SipServletRequestImpl) res.getRequest());
			if (subscriptions.isEmpty()) {
				return;
			}
			SubscriptionUsage.Key key = SubscriptionUsage.buildKey(this, (SipServletRequestImpl) res.getRequest());
			SubscriptionUsage usage = getSubscriptionUsage(key);
			if (usage == null) {
				return;
			}
			if (res.isNotify()) {
				usage.onSendNotifyResponse(res);
			} else {
				usage.onSendSubscribeResponse(res);
			}
			if (usage.isTerminated()) {
				removeSubscription(key);
			}
		}
	}

	/**
	 * A final response came to a request of this user agent: the session timer learns the
	 * negotiated interval and refresher (and sends the INVITE again after a 422); a SUBSCRIBE,
	 * REFER or NOTIFY moves its usage, which goes once terminated.
	 */
	private void receiveResponseInUsages(SipServletResponseImpl res) {
		if (!isUA()) {
			return;
		}
		if (res.isInvite() || res.isUpdate()) {
			getSessionRefresh().updateStateForIncoming(res);
		} else if (!subscriptions.isEmpty() && (res.isSubscribe() || res.isRefer() || res.isNotify())) {
			SubscriptionUsage.Key key = SubscriptionUsage.buildKey(this, (SipServletRequestImpl) res.getRequest());
			SubscriptionUsage usage = getSubscriptionUsage(key);
			if (usage == null) {
				return;
			}
			if (res.isNotify()) {
				usage.onReceiveNotifyResponse(res);
			} else {
				usage.onReceiveSubscribeResponse(res);
			}
			if (usage.isTerminated()) {
				removeSubscription(key);
			}
		}
	}

	/** the last request received that the session timer and the usages were told of */
	private transient SipServletRequestImpl usagesTold;

	/** the Join or Replaces header of the INVITE that made this session, if it had one */
	private JoinReplacesHeaderInfo joinReplaces;

	/**
	 * The session of the dialog that the Join or Replaces header of the INVITE that made this
	 * session names (RFC 3911, RFC 3891), found by its dialog id among the user agent sessions of
	 * the application sessions in this session's call state, where the targeted request was
	 * routed; null when there is none.
	 *
	 * @param headerName "Join" or "Replaces"
	 */
	public SipSessionImpl getCorrespondingSession(String headerName) {
		boolean join = "Join".equalsIgnoreCase(headerName);
		if (!join && !"Replaces".equalsIgnoreCase(headerName)) {
			throw new IllegalArgumentException("not Join or Replaces: " + headerName);
		}
		if (joinReplaces == null || joinReplaces.isJoin() != join || callState == null) {
			return null;
		}
		for (Iterator<SipApplicationSessionImpl> it = callState.getAppSessionsIterator(); it.hasNext();) {
			SipSessionImpl s = it.next().getUaSipSessionByDialogId(joinReplaces.getDialogId());
			if (s != null && s != this) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The session's timers stop with it: the session timer's and each usage's Timer N.
	 */
	private void clearUsages() {
		if (sessionRefresh != null) {
			sessionRefresh.clear();
			sessionRefresh = null;
		}
		for (SubscriptionUsage usage : new ArrayList<SubscriptionUsage>(subscriptions)) {
			usage.cleanup();
		}
		subscriptions.clear();
	}
}
