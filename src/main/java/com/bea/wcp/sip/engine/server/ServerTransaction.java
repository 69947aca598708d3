package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.connector.transport.flow.FlowImpl;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowUtility;
import com.bea.wcp.sip.i18n.TransactionLogger;
import com.bea.wcp.sip.i18n.TransportLogger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <p>A non-INVITE server transaction (RFC 3261 17.2.2), also used for a CANCEL received for an
 * INVITE. It is created in the initial state (0), which stands for trying, so that its user is
 * first told of a change when it answers; a provisional response moves it to proceeding (3),
 * a final response to completed (4), where it answers retransmitted requests with the final
 * response until Timer J (64*T1, 0 on a reliable transport) terminates it.</p>
 *
 * <p>{@link #sendResponse(SipServletResponseImpl)} only writes a response to the connection;
 * {@link #send(SipServletResponseImpl)} runs the state machine first.</p>
 */
public class ServerTransaction extends Transaction {

	private static final boolean DEBUG =
		weblogic.utils.Debug.getCategory("wlss.Transaction").isEnabled();

	private SipServletResponseImpl latestResponse;
	private int timerJId = -1;

	public ServerTransaction(SipServletRequestImpl request, ServerTransactionUser stu) {
		super(request.getTransactionKey(), callStateOf(request), request, stu);
		setConnection(request.getConnection());
	}

	public ServerTransaction(String key) {
		super(key);
	}

	public ServerTransaction() {
	}

	/**
	 * The call state of the request's session; the transaction manager sets it for a request
	 * that has no session yet.
	 */
	private static CallState callStateOf(SipServletRequestImpl request) {
		SipSessionImpl session = request.getSessionImpl();
		return session == null ? null : session.getCallState();
	}

	public ServerTransactionUser getUser() {
		return (ServerTransactionUser) getTransactionUser();
	}

	/**
	 * Sets the user (the UA core or a proxy). The first user set on a transaction already
	 * created is told of it as new, as from state 0.
	 */
	public void setUser(ServerTransactionUser stu) {
		boolean first = getTransactionUser() == null;
		setTransactionUser(stu);
		if (first && stu != null && getState() != 0) {
			stu.changeState(this, 0);
		}
	}

	public SipServletResponseImpl getLatestResponse() {
		return latestResponse;
	}

	public void setLatestResponse(SipServletResponseImpl res) {
		this.latestResponse = res;
	}

	/**
	 * Sends a response of this transaction and moves its state.
	 *
	 * @return false when the transaction can no longer send it
	 */
	public boolean send(SipServletResponseImpl res) throws IOException {
		if (!isOngoingTransaction()) {
			TransactionLogger.logTxnTerminated(getKey());
			return false;
		}
		int status = res.getStatus();
		setLatestResponse(res);
		if (status >= 200) {
			setState(4);
			setTimerJ(isReliableTransport() ? 0 : 64 * T1);
		} else if (getState() < 3) {
			setState(3);
		}
		getTransactionManager().countOutgoing(res);
		getTransactionManager().notifyMessageListeners(res, false);
		sendResponse(res);
		if (FlowUtility.isRegisterForNewFlow(res)) {
			activateFlow(res);
		}
		return true;
	}

	/**
	 * RFC 5626: a 2xx with Require: outbound and a Path with ob, to a REGISTER that set up a flow
	 * on the connection it came on (whether answered here or proxied), makes that flow active.
	 * The UA set the flow up, so this side waits for its keep-alives: at the Flow-Timer the
	 * response gives, else at the default of the flow's transport.
	 */
	private void activateFlow(SipServletResponseImpl res) {
		FlowManager flows = FlowManager.getInstance();
		FlowImpl flow = flows.findExistingFlow(getRequest(), getConnection());
		if (flow == null) {
			return;
		}
		int timer;
		try {
			timer = Integer.parseInt(res.getHeader("Flow-Timer").trim());
		} catch (RuntimeException e) {
			timer = flows.getDefaultFlowTimer(flow.getBinder().getTransport());
		}
		flow.setFlowSetupRole(FlowImpl.FLOW_SETUP_TYPE.FLOW_ACCEPTOR);
		flows.updateFlowState(flow.getBinder(), timer);
	}

	/**
	 * Writes the response to the connection the request came on.
	 */
	public void sendResponse(SipServletResponseImpl res) throws IOException {
		if (DEBUG) { com.bea.wcp.sip.util.Debug.say("send response=[" + res.summary() + "] by " + this); }
		if (getConnection() == null) {
			throw new IOException("no connection to send " + res.summary());
		}
		res.setCommitted(true);
		getConnection().sendResponse(res);
	}

	/**
	 * The request was received again: the latest provisional or final response is sent again.
	 */
	public void retransmit() {
		int state = getState();
		if (latestResponse == null || (state != 3 && state != 4)) {
			return;
		}
		try {
			sendResponse(latestResponse);
		} catch (IOException e) {
			if (getConnection() == null) {
				if (DEBUG) { com.bea.wcp.sip.util.Debug.say(e.getMessage() + " by " + this); }
				return;
			}
			TransportLogger.logFailedToSendResponse(getConnection().getTransport(),
				getConnection().getRemoteInetAddress(), getConnection().getRemotePort(), e);
		}
	}

	/**
	 * A transaction that never answered gets no response from here; it just ends.
	 */
	public void cleanPendingTransaction() {
		if (isOngoingTransaction()) {
			terminated();
		}
	}

	protected void terminated() {
		setState(7);
		if (timerJId != -1) {
			getCallState().cancelTimer(timerJId);
			timerJId = -1;
		}
		getCallState().removeServerTransaction(this);
	}

	protected void timeout(int id) {
		if (id == 9) {
			timerJId = -1;
			terminated();
		}
	}

	private void setTimerJ(long msec) {
		if (timerJId != -1) {
			getCallState().cancelTimer(timerJId);
		}
		timerJId = getCallState().scheduleTimer(new Task(9), msec);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(latestResponse);
		out.writeInt(timerJId);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		latestResponse = (SipServletResponseImpl) in.readObject();
		timerJId = in.readInt();
	}
}
