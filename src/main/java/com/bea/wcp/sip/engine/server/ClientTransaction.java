package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.server.header.HeaderVia;
import com.bea.wcp.sip.i18n.TransactionLogger;
import com.bea.wcp.sip.util.IDUtils;
import com.bea.wcp.sip.util.SerializationUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipURI;

/**
 * <p>A non-INVITE client transaction (RFC 3261 17.1.2); also the transaction of a CANCEL, which
 * shares the key (branch) of the INVITE it cancels. Started in trying (2), it retransmits the
 * request on Timer E over an unreliable transport (T1 doubling up to T2, T2 once proceeding),
 * gives up on Timer F (64*T1) with a 408 to its user, and after a final response waits in
 * completed (4) for Timer K (T4, 0 on a reliable transport) to absorb retransmitted responses.</p>
 *
 * <p>The key is the branch of the top Via of the request it sends. A transaction is kept in its
 * call state from its creation, under its key and method, until it terminates.</p>
 */
public class ClientTransaction extends Transaction {

	private static final boolean DEBUG =
		weblogic.utils.Debug.getCategory("wlss.Transaction").isEnabled();

	private SipURI destURI;
	private List<SipURI> altURIs;

	private int timerEId = -1;
	private long timerEInterval;
	private int timerFId = -1;
	private int timerKId = -1;

	/**
	 * A transaction for a new request, with a new branch as key.
	 *
	 * @param altURIs alternative destinations, or null
	 */
	public ClientTransaction(SipURI destURI, List<SipURI> altURIs, CallState cs,
			SipServletRequestImpl request, ClientTransactionUser ctu) {
		super(IDUtils.createDummyBranch(), cs, request, ctu);
		this.destURI = destURI;
		this.altURIs = altURIs;
		cs.addClientTransaction(this);
	}

	/**
	 * A transaction with a given key, as for a CANCEL.
	 */
	public ClientTransaction(CallState cs, SipURI destURI, String key,
			SipServletRequestImpl request, ClientTransactionUser ctu) {
		super(key, cs, request, ctu);
		this.destURI = destURI;
		cs.addClientTransaction(this);
	}

	public ClientTransaction(String key) {
		super(key);
	}

	public ClientTransaction() {
	}

	public ClientTransactionUser getUser() {
		return (ClientTransactionUser) getTransactionUser();
	}

	public SipURI getDestURI() {
		return destURI;
	}

	/**
	 * Sends the request and starts the timers; a transaction that cannot send is terminated.
	 *
	 * @param flow the flow to send on (RFC 5626), or null
	 */
	public void startTransaction(FlowBinder flow) throws IOException {
		SipServletRequestImpl request = getRequest();
		if (DEBUG) { com.bea.wcp.sip.util.Debug.say("start: " + request.summary()); }
		try {
			setState(2);
			sendRequest(request, flow);
			setTimerF(TimerF);
			if (!isReliableTransport()) {
				timerEInterval = T1;
				setTimerE(T1);
			}
		} catch (IOException e) {
			terminated();
			throw e;
		}
	}

	/**
	 * Sends a request of this transaction: it gets a top Via with this transaction's key as
	 * branch (unless it already has it, as a CANCEL or an ACK of a non-2xx has), sent-by the
	 * request's local address, else this host's, and goes out on the connection set on it, else
	 * the one of this transaction.
	 *
	 * @param flow the flow to send on (RFC 5626), or null
	 */
	public void sendRequest(SipServletRequestImpl request, FlowBinder flow) throws IOException {
		Connection connection = request.getConnection() != null ? request.getConnection() : getConnection();
		if (connection == null) {
			throw new IOException("no connection to " + destURI + " for " + request.summary());
		}
		setConnection(connection);
		request.setConnection(connection);
		Object via = request.getHeaderValueLN("via");
		if (!(via instanceof HeaderVia) || !getKey().equals(((HeaderVia) via).getBranch())) {
			InetSocketAddress local = request.getLocalAddress();
			String transport = connection.getTransport().toUpperCase();
			HeaderVia top = local != null
				? new HeaderVia("SIP/2.0", transport, local.getAddress().getHostAddress(), local.getPort())
				: new HeaderVia("SIP/2.0", transport, InetAddress.getLocalHost().getHostAddress());
			top.setBranch(getKey());
			request.addValue("Via", top, true);
		}
		getTransactionManager().countOutgoing(request);
		getTransactionManager().notifyMessageListeners(request, false);
		connection.sendRequest(request);
		request.setCommitted(true);
	}

	/**
	 * A response matched to this transaction: it is linked to the request and its session, and
	 * handled by the state machine.
	 */
	public void receiveResponse(SipServletResponseImpl res) {
		res.setRequest(getRequest());
		if (res.getSessionImpl() == null) {
			res.setSipSession(getSipSession());
		}
		handleReceivedResponse(res);
	}

	protected synchronized void handleReceivedResponse(SipServletResponseImpl res) {
		int status = res.getStatus();
		switch (getState()) {
			case 2:
			case 3:
				if (status < 200) {
					setState(3);
					forwardProvisionalResponse(res);
				} else {
					cancelTimerE();
					cancelTimerF();
					setState(4);
					forwardFinalResponse(res);
					setTimerK(isReliableTransport() ? 0 : T4);
				}
				break;
			default:
				// completed: a retransmitted final response is absorbed
				if (DEBUG) { com.bea.wcp.sip.util.Debug.say("Absorbed response in state " + getStateName()); }
		}
	}

	public void forwardProvisionalResponse(SipServletResponseImpl res) {
		getUser().receiveProvisionalResponse(this, res);
	}

	public void forwardFinalResponse(SipServletResponseImpl res) {
		getRequest().setFinalResponse(res);
		getUser().receiveFinalResponse(this, res);
	}

	/**
	 * The INVITE this transaction was sent within the early dialog of left its early state: a
	 * final non-2xx (4) or termination (7) ends the early dialog, and with it this transaction,
	 * which its user sees as a 481.
	 */
	public void handleEarlyDialogClientTransaction(int inviteState) {
		if (inviteState == 4 || inviteState == 7) {
			SipServletResponseImpl res = (SipServletResponseImpl) getRequest().createResponse(481);
			res.setIsIncoming(true);
			cancelTimerE();
			cancelTimerF();
			setState(4);
			forwardFinalResponse(res);
			terminated();
		}
	}

	/**
	 * Responses held for the application on the branch of the given To tag; a non-INVITE
	 * transaction holds none.
	 */
	public List<SipServletMessage> getPendingMessages(String tag) {
		return new ArrayList<SipServletMessage>(0);
	}

	/**
	 * A transaction still waiting for its final response is ended; the application learns of it
	 * by the session going away.
	 */
	public void cleanPendingTransaction() {
		if (isOngoingTransaction()) {
			terminated();
		}
	}

	protected void terminated() {
		setState(7);
		cancelTimerE();
		cancelTimerF();
		if (timerKId != -1) {
			getCallState().cancelTimer(timerKId);
			timerKId = -1;
		}
		getCallState().removeClientTransaction(this);
	}

	protected void timeout(int id) {
		try {
			switch (id) {
				case 4:
					timeoutTimerE();
					break;
				case 5:
					timeoutTimerF();
					break;
				case 10:
					timerKId = -1;
					terminated();
					break;
			}
		} catch (Exception e) {
			TransactionLogger.logClientTimerTaskFailed(e);
		}
	}

	private void setTimerE(long msec) {
		cancelTimerE();
		timerEId = getCallState().scheduleTimer(new Task(4), msec);
	}

	private void cancelTimerE() {
		if (timerEId != -1) {
			getCallState().cancelTimer(timerEId);
			timerEId = -1;
		}
	}

	/**
	 * Retransmits the request; the interval doubles up to T2 while trying and stays T2 once
	 * proceeding.
	 */
	private void timeoutTimerE() {
		timerEId = -1;
		if (getState() != 2 && getState() != 3) {
			return;
		}
		try {
			getConnection().sendRequest(getRequest());
		} catch (IOException e) {
			TransactionLogger.logFailedToSendRequest(getConnection().getRemoteInetAddress().toString(),
				String.valueOf(getConnection().getRemotePort()), e);
			getUser().errorTransport(this, e);
		}
		timerEInterval = getState() == 2 ? Math.min(2 * timerEInterval, T2) : T2;
		setTimerE(timerEInterval);
	}

	private void setTimerF(long msec) {
		timerFId = getCallState().scheduleTimer(new Task(5), msec);
	}

	private void cancelTimerF() {
		if (timerFId != -1) {
			getCallState().cancelTimer(timerFId);
			timerFId = -1;
		}
	}

	/**
	 * No final response in time: the user gets a 408 and the transaction ends.
	 */
	private void timeoutTimerF() {
		timerFId = -1;
		setFailed();
		if (getState() == 2 || getState() == 3) {
			cancelTimerE();
			SipServletResponseImpl res = (SipServletResponseImpl) getRequest().createResponse(408);
			res.setIsIncoming(true);
			getUser().errorTimeout(this);
			forwardFinalResponse(res);
			terminated();
		}
	}

	private void setTimerK(long msec) {
		timerKId = getCallState().scheduleTimer(new Task(10), msec);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(destURI);
		SerializationUtils.writeList(altURIs, out);
		out.writeInt(timerEId);
		out.writeLong(timerEInterval);
		out.writeInt(timerFId);
		out.writeInt(timerKId);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		destURI = (SipURI) in.readObject();
		altURIs = SerializationUtils.readArrayList(null, in);
		timerEId = in.readInt();
		timerEInterval = in.readLong();
		timerFId = in.readInt();
		timerKId = in.readInt();
	}
}
