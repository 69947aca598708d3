package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.function.ToLongFunction;

/**
 * <p>A SIP transaction (RFC 3261 17): the request, its state, its key, the connection it uses
 * and the user told about state changes. Transactions live in their call state and are
 * serialized with it; their timers are scheduled on it.</p>
 *
 * <p>State codes: 0 initial, 1 calling, 2 trying, 3 proceeding, 4 completed, 5 confirmed,
 * 6 accepted (RFC 6026), 7 terminated.</p>
 *
 * <p>Timer task ids: 0 A, 1 B, 3 D, 4 E, 5 F, 6 G, 7 H, 8 I, 9 J, 10 K, 15 M, 16 L.</p>
 */
public abstract class Transaction implements Externalizable {

	/** RTT estimate (ms), RFC 3261 17.1.1.1; the timers below are the server's settings when the transaction is made. */
	protected final long T1 = timer(SipServerBean::getT1TimeoutInterval, 500);
	/** Maximum retransmit interval for non-INVITE requests and INVITE responses (ms). */
	protected final long T2 = timer(SipServerBean::getT2TimeoutInterval, 4000);
	/** Maximum duration a message remains in the network (ms). */
	protected final long T4 = timer(SipServerBean::getT4TimeoutInterval, 5000);
	/** INVITE transaction timeout. */
	protected final long TimerB = timer(SipServerBean::getTimerBTimeoutInterval, 64 * T1);
	/** Non-INVITE transaction timeout. */
	protected final long TimerF = timer(SipServerBean::getTimerFTimeoutInterval, 64 * T1);
	/** Wait time for accepted INVITE request retransmits (RFC 6026). */
	protected final long TimerL = 64 * T1;
	/** Wait time for retransmission of 2xx to INVITE (RFC 6026). */
	protected final long TimerM = 64 * T1;

	private static final String[] STATE_NAMES = {
		"INITIAL", "CALLING", "TRYING", "PROCEEDING", "COMPLETED", "CONFIRMED", "ACCEPTED", "TERMINATED"
	};

	private static long timer(ToLongFunction<SipServerBean> setting, long otherwise) {
		SipServerBean bean = ServerConfig.getSipServerBean();
		return bean == null ? otherwise : setting.applyAsLong(bean);
	}

	private String key;
	private int state;
	private boolean failed;
	private SipServletRequestImpl request;
	private CallState callState;
	private Connection connection;
	private TransactionUser user;

	protected Transaction() {
	}

	protected Transaction(String key) {
		this.key = key;
	}

	protected Transaction(String key, CallState cs, SipServletRequestImpl request, TransactionUser user) {
		this.key = key;
		this.callState = cs;
		this.request = request;
		this.user = user;
		if (request != null) {
			request.setTransaction(this);
		}
	}

	public String getKey() {
		return key;
	}

	public SipServletRequestImpl getRequest() {
		return request;
	}

	public SipSessionImpl getSipSession() {
		return request == null ? null : request.getSessionImpl();
	}

	public CallState getCallState() {
		return callState;
	}

	void setCallState(CallState cs) {
		this.callState = cs;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public TransactionManager getTransactionManager() {
		return TransactionManager.getInstance();
	}

	TransactionUser getTransactionUser() {
		return user;
	}

	void setTransactionUser(TransactionUser user) {
		this.user = user;
	}

	public int getState() {
		return state;
	}

	/**
	 * Sets the state and tells the user, passing the state left.
	 */
	protected void setState(int state) {
		int original = this.state;
		this.state = state;
		if (user != null && original != state) {
			user.changeState(this, original);
		}
	}

	public String getStateName() {
		return state >= 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : "UNKNOWN(" + state + ")";
	}

	protected boolean isInvite() {
		return request.isInvite();
	}

	protected boolean isAck() {
		return request.isAck();
	}

	protected boolean isCancel() {
		return request.isCancel();
	}

	protected boolean isReliableTransport() {
		Connection c = getConnection();
		return c != null && c.isReliable();
	}

	/**
	 * True when the transaction works for a user agent session (not a proxy); only the UA core
	 * handles reliable provisional responses and 2xx retransmission itself.
	 */
	protected boolean isUACore() {
		SipSessionImpl session = getSipSession();
		return session != null && session.isUA();
	}

	public boolean isCompleted() {
		return getState() == 4;
	}

	public boolean isAccepted() {
		return getState() == 6;
	}

	public boolean isTerminated() {
		return getState() == 7;
	}

	/**
	 * Not yet completed: responses may still be sent or received.
	 */
	public boolean isOngoingTransaction() {
		return getState() < 4;
	}

	protected void setFailed() {
		failed = true;
	}

	/**
	 * Ends the transaction: state terminated, timers cancelled, removed from the call state.
	 */
	protected abstract void terminated();

	/**
	 * A timer of this transaction fired.
	 */
	protected abstract void timeout(int id);

	/**
	 * Clears a transaction left pending when its session or call goes away.
	 */
	public abstract void cleanPendingTransaction();

	public String toString() {
		return getClass().getSimpleName() + "[key=" + key + ", state=" + getStateName() + (failed ? ", failed" : "") + "]";
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(key);
		out.writeInt(state);
		out.writeBoolean(failed);
		out.writeObject(request);
		out.writeObject(callState);
		out.writeObject(connection);
		out.writeObject(user);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		key = (String) in.readObject();
		state = in.readInt();
		failed = in.readBoolean();
		request = (SipServletRequestImpl) in.readObject();
		callState = (CallState) in.readObject();
		connection = (Connection) in.readObject();
		user = (TransactionUser) in.readObject();
		if (request != null) {
			request.setTransaction(this);
		}
	}

	/**
	 * A timer of this transaction, scheduled on its call state; serialized with the transaction.
	 */
	public class Task implements Runnable, Serializable {

		private static final long serialVersionUID = 1L;

		private final int id;

		public Task(int id) {
			this.id = id;
		}

		public void run() {
			timeout(id);
		}

		public String toString() {
			return "TIMER " + (id >= 0 && id <= 10 ? String.valueOf((char) ('A' + id))
				: id == 15 ? "M" : id == 16 ? "L" : "id=" + id) + " of " + Transaction.this;
		}
	}
}
