package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.server.header.HeaderVia;
import com.bea.wcp.sip.engine.tracing.listener.AccessLogger;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.i18n.TransportLogger;

import java.io.IOException;

import javax.servlet.sip.SipApplicationSession;

/**
 * <p>The transaction layer of the container. A message received for a call comes here with the
 * call state locked: a request is matched to the server transaction of its key (a retransmission
 * is answered by that transaction; an ACK, CANCEL or PRACK goes to the INVITE transaction it
 * belongs to) or gets a new one; a response goes to the client transaction of its branch, or to
 * the CANCEL transaction of that INVITE.</p>
 */
public class TransactionManager {

	private static final boolean DEBUG =
		weblogic.utils.Debug.getCategory("wlss.Transaction").isEnabled();

	private static volatile TransactionManager instance;

	private final CanaryServer server;
	private final AccessLogger accessLogger = new AccessLogger();
	private final TrafficInfoManager trafficInfoManager = new TrafficInfoManager(accessLogger);
	private volatile FilterManager filterMgr;

	public TransactionManager() {
		this(null);
	}

	public TransactionManager(CanaryServer server) {
		this.server = server;
		instance = this;
	}

	/**
	 * The message trace of the container.
	 */
	public TrafficInfoManager getTrafficInfoManager() {
		return trafficInfoManager;
	}

	public AccessLogger getAccessLogger() {
		return accessLogger;
	}

	/**
	 * The transaction manager of the running container.
	 */
	static TransactionManager getInstance() {
		return instance;
	}

	/**
	 * Passes a received message to its transaction, creating the server transaction of a new
	 * request.
	 *
	 * @return the transaction that takes the message on to the session and the application (for
	 *         the ACK of a 2xx, the INVITE transaction it acknowledges), or null when the
	 *         transaction layer absorbed it (a retransmission, the ACK of a non-2xx, a stray
	 *         response). A new server transaction has no user yet: the dispatcher sets the UA
	 *         core or a proxy as its user.
	 */
	public Transaction receiveMessage(SipServletMessageImpl msg, CallState cs) {
		msg.setIsIncoming(true);
		Transaction txn = msg.isRequest()
			? receiveRequest((SipServletRequestImpl) msg, cs)
			: receiveResponse((SipServletResponseImpl) msg, cs);
		if (txn != null && filterMgr != null) {
			deliver(msg, txn, cs);
		}
		return txn;
	}

	/**
	 * Takes a message that its transaction passed on through the incoming filters to the
	 * application (a request) or to its client transaction (a response).
	 */
	private void deliver(SipServletMessageImpl msg, Transaction txn, CallState cs) {
		CanaryContext context = null;
		if (msg.isRequest() && server != null) {
			SipServletRequestImpl req = (SipServletRequestImpl) msg;
			context = server.getMappingManager().findMapping(req, cs).getCanaryServlet().getContext();
		}
		try {
			filterMgr.filterIncoming(context, msg, cs);
		} catch (Exception e) {
			EngineLogger.logUnexpectedException(e);
		}
	}

	public void setFilterManager(FilterManager filterMgr) {
		this.filterMgr = filterMgr;
	}

	/**
	 * Shows a received message to the registered message listeners, before anything checks it.
	 */
	public void notifyMessageListeners(SipServletMessageImpl msg) {
		notifyMessageListeners(msg, true);
	}

	/**
	 * Shows a message to the registered message listeners: a received one, or one a transaction
	 * is about to send (not a retransmission).
	 */
	public void notifyMessageListeners(SipServletMessageImpl msg, boolean incoming) {
		if (server == null) {
			return;
		}
		MessageListenerManager mlm = server.getMessageListenerManager();
		if (msg.isRequest()) {
			mlm.onRequest((SipServletRequestImpl) msg, incoming);
		} else {
			mlm.onResponse((SipServletResponseImpl) msg, incoming);
		}
	}

	private Transaction receiveRequest(SipServletRequestImpl req, CallState cs) {
		String key = req.getTransactionKey();
		ServerTransaction txn = cs.getServerTransaction(key);
		if (req.isAck()) {
			// the ACK of a non-2xx final response belongs to the INVITE transaction
			if (txn instanceof InviteServerTransaction && txn.getState() < 5) {
				req.setSipSession(txn.getSipSession());
				((InviteServerTransaction) txn).receiveAck(req);
				return null;
			}
			// the ACK of a 2xx has a branch of its own (RFC 3261 13.2.2.4); it stops the 2xx
			// retransmission of the accepted INVITE of the same dialog and CSeq number
			InviteServerTransaction invite = findAcceptedInvite(req, cs);
			if (invite != null) {
				req.setSipSession(invite.getSipSession());
				invite.ackForInvite200(req);
			}
			return invite;
		}
		if (req.isCancel()) {
			if (txn instanceof InviteServerTransaction) {
				((InviteServerTransaction) txn).receiveCancel(req);
				return txn;
			}
			sendStateless(req, 481);
			return null;
		}
		if (txn != null) {
			if (DEBUG) { com.bea.wcp.sip.util.Debug.say("retransmitted request " + req.summary()); }
			req.setRetransmitted(true);
			txn.retransmit();
			return null;
		}
		if (req.isPrack()) {
			InviteServerTransaction invite = cs.getRFC3262ServerTransaction(req.getPrackKey());
			if (invite != null) {
				req.setSipSession(invite.getSipSession());
				invite.receivePrack(req);
			}
		}
		ServerTransaction created = req.isInvite()
			? new InviteServerTransaction(req, null)
			: new ServerTransaction(req, null);
		if (created.getCallState() == null) {
			created.setCallState(cs);
		}
		cs.addServerTransaction(created);
		return created;
	}

	private static InviteServerTransaction findAcceptedInvite(SipServletRequestImpl ack, CallState cs) {
		String fromTag = ack.getFrom().getParameter("tag");
		for (ServerTransaction txn : cs.getServerTransactions()) {
			SipServletRequestImpl invite = txn.getRequest();
			if (txn instanceof InviteServerTransaction && txn.isAccepted()
					&& invite.getCSeqNumber() == ack.getCSeqNumber()
					&& invite.getCallId().equals(ack.getCallId())
					&& fromTag != null && fromTag.equals(invite.getFrom().getParameter("tag"))) {
				return (InviteServerTransaction) txn;
			}
		}
		return null;
	}

	private Transaction receiveResponse(SipServletResponseImpl res, CallState cs) {
		Object via = res.getHeaderValueLN("via");
		String branch = via instanceof HeaderVia ? ((HeaderVia) via).getBranch() : null;
		ClientTransaction txn = branch == null ? null : cs.getClientTransaction(branch, res.getMethod());
		if (txn == null) {
			if (DEBUG) { com.bea.wcp.sip.util.Debug.say("no client transaction for " + res.summary()); }
			return null;
		}
		res.setRequest(txn.getRequest());
		ForkingContextImpl fc = txn.getRequest().getForkingContext();
		res.setSipSession(fc == null ? txn.getSipSession() : fc.getOrDeriveSipSession(res));
		return txn;
	}

	/**
	 * Answers a received INVITE with 100 Trying at once, before the call state is locked, so that
	 * the client stops retransmitting.
	 */
	public void sendInvite100Response(SipServletRequestImpl req) {
		if (req.getConnection() == null) {
			return;
		}
		SipServletResponseImpl res = new SipServletResponseImpl(req, 100);
		try {
			req.getConnection().sendResponse(res);
		} catch (IOException e) {
			TransportLogger.logFailedToSendResponse(req.getConnection().getTransport(),
				req.getConnection().getRemoteInetAddress(), req.getConnection().getRemotePort(), e);
		}
	}

	private void sendStateless(SipServletRequestImpl req, int status) {
		SipServletResponseImpl res = new SipServletResponseImpl(req, status);
		try {
			req.getConnection().sendResponse(res);
		} catch (IOException e) {
			TransportLogger.logFailedToSendResponse(req.getConnection().getTransport(),
				req.getConnection().getRemoteInetAddress(), req.getConnection().getRemotePort(), e);
		}
	}

	/**
	 * Counts a message a transaction handled itself (an ACK, a CANCEL, a PRACK), with the
	 * response it sent for it, if any, in the traffic trace.
	 */
	public void countMessage(SipServletMessageImpl msg, SipServletResponseImpl res) {
		trafficInfoManager.count(msg.isIncoming(), msg, applicationName(msg));
		if (res != null) {
			trafficInfoManager.count(false, res, applicationName(res));
		}
	}

	/**
	 * Counts a message a transaction sends (a client transaction's request, ACK or CANCEL, a server
	 * transaction's response; not a retransmission) in the traffic trace.
	 */
	public void countOutgoing(SipServletMessageImpl msg) {
		trafficInfoManager.count(false, msg, applicationName(msg));
	}

	private static String applicationName(SipServletMessageImpl msg) {
		SipApplicationSession sas = msg.getApplicationSession();
		return sas == null ? null : sas.getApplicationName();
	}
}
