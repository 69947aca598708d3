/*
 * Runs the server side of a SIP INVITE transaction as a state machine. It starts in proceeding
 * (3), moves to completed (4) on a final response of 300 or above, or to accepted (6) on a 2xx,
 * then to confirmed (5) on ACK and finally to state 7 in terminated(). Every outgoing response
 * passes through send(), where preProcess lets the UA core keep one BranchExtensionFields per To
 * tag. That object numbers reliable provisional responses, holds later ones and a 2xx until a
 * PRACK arrives, and retransmits a 2xx until its ACK. Timers are scheduled on the call state and
 * dispatched by id in timeout(), Rel100Task and Retransmission2xxTask, and all of this state
 * round-trips through writeExternal/readExternal in one fixed order.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.server.header.HeaderType;
import com.bea.wcp.sip.i18n.TransactionLogger;
import com.bea.wcp.sip.i18n.TransportLogger;
import com.bea.wcp.sip.util.Debug;
import com.bea.wcp.sip.util.SerializationUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.sip.SipErrorEvent;

/**
 * <p>A <code>InviteServerTransaction</code> represents a local server transaction
 * to receive INVITE SIP request.</p>
 *
 */
public class InviteServerTransaction extends ServerTransaction{

	/**
	 * Both debug flags are read once when the class loads, so changing the category later does not
	 * affect these constants.
	 */
	private static final boolean DEBUG =
		weblogic.utils.Debug.getCategory("wlss.Transaction").isEnabled();
	private static final boolean timerDebug =
		weblogic.utils.Debug.getCategory("wlss.Timer").isEnabled();
	/**
	 * Shared by all instances and used only by initRSeqNumber to pick the first RSeq of a branch.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * Every timer id holds the handle returned by getCallState().scheduleTimer, and -1 means
	 * nothing is scheduled; each set and cancel method resets the field to -1 after cancelling.
	 */
	private int timerGId = -1;	// Timer G controls response retransmission
	/**
	 * Counts Timer G firings and serves as the backoff exponent in timeoutTimerG.
	 */
	private long timerGCount;
	private int timerHId = -1;  // Timer H controls the wait time for ACK

	/**
	 * Timer I (task id 8) ends the confirmed state, and Timer L (task id 16) ends the accepted
	 * state.
	 */
	private int timerIId = -1;
	private int timerLId = -1;

	/**
	 * Holds a CANCEL's own server transaction when the session does not use default CANCEL
	 * processing; it is kept so a repeated CANCEL is answered by retransmitting it, and so cleanup
	 * and termination reach it.
	 */
	private ServerTransaction cancelTxn = null;
	/**
	 * Keyed by the To tag of the responses sent, so each tag gets its own reliable-provisional and
	 * 2xx-retransmission state.
	 */
	private Map<String, BranchExtensionFields> branchFieldsMap;

	public InviteServerTransaction(SipServletRequestImpl request,
		ServerTransactionUser stu) {

		super(request, stu);
		// proceeding
		setState(3);
		// Only this constructor and readExternal create the map; an instance built with the
		// key-only or no-arg constructor must be filled by readExternal before any method that
		// touches branchFieldsMap runs.
		branchFieldsMap =
			new HashMap<String, BranchExtensionFields>(1);
	}

	public InviteServerTransaction(String key){
		super(key);
	}

	public InviteServerTransaction() {}

	/**
	 * Send provisional/final response
	 *
	 * @param res
	 * @return true if the response is sent or cached for later sending,
	 *         false if it is not sent or the transaction is terminated
	 * @throws IOException
	 */
	public boolean send(SipServletResponseImpl res) throws IOException {

		if (DEBUG) { Debug.say("sending res=[" + res.summary() + "]"); }

		// A transaction that is neither ongoing in the base class nor accepted drops the response,
		// logs it and returns false.
		if (!isOngoingTransaction()) {
			TransactionLogger.logTxnTerminated(getKey());
			return false;
		}

		// A false result means the branch cached the response to be sent after a PRACK, so the
		// method counts it as handled and returns true without changing state or timers.
		if (!preProcess(res)) {
			return true;
		}

		if (DEBUG) {
			Debug.say("session=[" + res.getSessionImpl() + "]," +
				"state=[" + getState() + "]," +
				"invite=[" + true + "]," +
				"res.isReliable=[" + res.isRel100() + "]");
		}

		// Set and check transaction state: 3 is proceeding (the initial
		// state), 4 is completed (entered upon sending a non-success final
		// response) and 6 is accepted (entered upon sending a success final
		// response).
		boolean toSend = true;
		int resStatus = res.getStatus();
		// Example from proceeding: a 486 moves to completed, arms Timer G at T1 on an unreliable
		// transport and Timer H at 64*T1; a 407 does the same but skips Timer G. A 200 moves to
		// accepted, arms 2xx retransmission for its tag and Timer L. A 180 only becomes the latest
		// response, and a 100 is sent but not stored.
		switch (getState()) {
			case 3:
				if (resStatus >= 300) {
					// Timer G is not started for authentication challenges
					setState(4);
					if ((resStatus != 401) && (resStatus != 407) && !isReliableTransport()) {
						setTimerG(T1);
					}

					setLatestResponse(res);
					setTimerH(64 * T1);
					// A non-2xx final response ends the need to retransmit any reliable
					// provisional response, so Timer A is stopped on every branch; each Timer B
					// keeps running.
					for (BranchExtensionFields fields : branchFieldsMap.values()) {
						fields.cancelAll100relATimers();
					}
				}
				else if (resStatus >= 200) {
					setState(6);
					branchSending2xxRes(res);
					setTimerL(TimerL);
					setLatestResponse(res);
				}
				else if (resStatus >= 101) {
					// put only 1xx response
					setLatestResponse(res);
				}
				break;
			// Once accepted, further 2xx responses (for example with another To tag) are still
			// sent and get their own branch retransmission, while anything else is refused.
			case 6:
				if (resStatus >= 200 && resStatus < 300) {
					branchSending2xxRes(res);
					setLatestResponse(res);
				}
				else {
					toSend = false;
				}
				break;
			// Completed, confirmed and terminated states all refuse to send and only log the state
			// name.
			default:
				toSend = false;
				TransactionLogger.logIllegalTxnStateLoggable(getStateName());
		}

		if (toSend) {
			// Counting and listener notification happen before the send attempt, so they still
			// take place if sendResponse throws.
			getTransactionManager().countOutgoing(res);
			getTransactionManager().notifyMessageListeners(res, false);
			try {
				sendResponse(res);
			} catch (IOException e) {
				// Without a connection there is no remote address to report, so the exception is
				// rethrown without logging.
				if (getConnection() == null) {
					throw e;
				}
				String transport = getConnection().getTransport();
				InetAddress addr = getConnection().getRemoteInetAddress();
				int port = getConnection().getRemotePort();
				TransportLogger.logFailedToSendResponse(transport, addr, port, e);
				throw e;
			}
		}

		return toSend;
	}

	public void retransmit() {
		super.retransmit();
	}

	/**
	 * This method is invoked by <code>SipServletRequestImpl</code> to deal
	 * with the received ACK to a non-2xx final response. The ACK is only
	 * accepted in state 4 (completed); it moves the transaction to state 5
	 * (confirmed).
	 *
	 * To see how these states change, refer to <code>send(SipServletResponseImpl)</code>.
	 *
	 */
	public void receiveAck(SipServletRequestImpl ack) {
		if (DEBUG) { Debug.say("ACK is received by " + this); }
		// The ACK is counted before the state check, so ACKs that are ignored are counted too.
		getTransactionManager().countMessage(ack, null);

		if (getState() != 4) {
			TransactionLogger.logAckReceived(getStateName(), toString());
			return;
		}

		setState(5);
		cancelTimerH();

		if (!isReliableTransport()) {
			setTimerI(T4);
		}
		else {
			// don't wait for additional ACK messages
			setTimerI(0);
		}
	}

	public void ackForInvite200(SipServletRequestImpl ack) {
		// A lookup without creation: an ACK whose To tag matches no branch is ignored.
		BranchExtensionFields fields =
			getBranchFields(ack, false);

		if (fields != null) {
			fields.receiveAck(ack);
		}
	}

	public boolean ackFor2xxReceived(String toTag) {
		// Returns true only if a branch exists for this tag, the transaction is accepted and that
		// branch has matched an ACK to its 2xx.
		BranchExtensionFields fields = branchFieldsMap.get(toTag);
		if (fields == null) {
			return false;
		}
		else {
			return fields.ackReceived();
		}
	}

	/**
	 * Deals with a CANCEL for this INVITE transaction.
	 *
	 * If the session uses the default CANCEL processing, the 200 response
	 * for CANCEL is sent immediately; otherwise a server transaction is
	 * created for the CANCEL, or the existing one is retransmitted.
	 *
	 * @param cancel
	 */
	public void receiveCancel(SipServletRequestImpl cancel) {
		if (DEBUG) { Debug.say("Receive Cancel by " + this); }
		SipSessionImpl session = getSipSession();
		cancel.setSipSession(session);

		// A null session takes the non-default path. On the default path, the 200 is counted
		// together with the CANCEL, and a send failure is only logged.
		if (session != null && session.isDefaultCancelProc()) {
			SipServletResponseImpl res =
				(SipServletResponseImpl) cancel.createResponse(200);
			getTransactionManager().countMessage(cancel, res);
			try {
				sendResponse(res);
			}
			catch (IOException e) {
				TransactionLogger.logCancelError();
			}
		} else {
			// A repeated CANCEL is answered by retransmitting the existing CANCEL transaction and
			// returns before the user is notified a second time.
			if (cancelTxn != null) {
				if (DEBUG) { Debug.say("Receive retransmission CANCEL"); }
				cancelTxn.retransmit();
				return;
			} else{
				if (DEBUG) { Debug.say("Create cancel server transaction "); }
				cancelTxn = new ServerTransaction(cancel, getUser());
				cancel.setTransaction(cancelTxn);
			}
		}

		// Reached for the first CANCEL on either path, and for every CANCEL on the default path.
		getUser().receiveCancel(this,cancel);
	}

	/**
	 * Process PRACK, its branchExtensionFields contains the 100rel response info
	 *
	 * @param prack The reliable provisional response acknowlegement
	 */
	public void receivePrack(SipServletRequestImpl prack) {
		if (DEBUG) { Debug.say("Receive Prack() by " + this); }

		// The PRACK is routed by its To tag; no branch is created for an unknown tag.
		BranchExtensionFields fields =
			getBranchFields(prack, false);
		if (fields != null) {
			fields.receivePrack(prack);
		}
	}

	public Collection<SipServletResponseImpl> getUnacknowledgedProvisionalResponses(String tag) {
		BranchExtensionFields fields = branchFieldsMap.get(tag);
		if (fields == null) {
			// An unknown tag yields a new empty list rather than null.
			return new ArrayList<SipServletResponseImpl>(0);
		}
		return fields.getUnacknowledgedProvisionalResponses();
	}

	public void cleanPendingTransaction() {
		super.cleanPendingTransaction();

		if (cancelTxn != null) {
			// The CANCEL transaction is cleaned only while its state number is below 7.
			if (cancelTxn.getState() < 7) {
				if (DEBUG) { Debug.say("Cleaning pending transaction by cancel."); }
				cancelTxn.cleanPendingTransaction();
			}
		}
	}

	public boolean isOngoingTransaction() {
		// an accepted transaction is still ongoing
		if (super.isOngoingTransaction()) {
			return true;
		}

		// An accepted transaction counts as ongoing so send() keeps accepting 2xx retransmissions
		// and ACKs can be matched while Timer L runs.
		if (isAccepted()) {
			return true;
		}

		return false;
	}

	/**
	 * Cancels every transaction timer (G through cancelTimerH), terminates the CANCEL transaction
	 * and each branch before clearing the map, then removes itself from the call state.
	 */
	protected void terminated() {
		if (DEBUG) { Debug.say("terminated: key=[" + getKey() + "]"); }
		setState(7);
		cancelTimerH();
		cancelTimerI();
		cancelTimerL();

		if (cancelTxn != null) {
			cancelTxn.terminated();
		}

		for (BranchExtensionFields fields : branchFieldsMap.values()) {
			fields.terminate();
		}
		branchFieldsMap.clear();
		getCallState().removeServerTransaction(this);
	}

	/**
	 * Exceptions are logged here so a failure in one timer action does not propagate to the
	 * scheduler.
	 */
	protected void timeout(int id) {
		try {
			switch (id) {
				case 6:
					timeoutTimerG();
					break;
				case 7:
					timeoutTimerH();
					break;
				case 8:
					timeoutTimerI();
					break;
				case 16:
					timeoutTimerL();
					break;
			}
		} catch (Exception e) {
			TransactionLogger.logClientTimerTaskFailed(e);
		}
	}

	/**
	 * With created set to true, a missing entry for the message's To tag is created and stored;
	 * with false, the result may be null.
	 */
	private BranchExtensionFields getBranchFields(SipServletMessageImpl res, boolean created) {
		String tag = res.getTo().getParameter("tag");

		BranchExtensionFields fields =
			branchFieldsMap.get(tag);

		if (fields == null && created) {
			fields = new BranchExtensionFields();
			branchFieldsMap.put(tag, fields);
		}

		return fields;
	}

	/**
	 * Used by Retransmission2xxTask, which stores only the tag and looks the branch up again each
	 * time it fires.
	 */
	private BranchExtensionFields getBranchFields(String tag) {
		return branchFieldsMap.get(tag);
	}

	/**
	 * The result seeds BranchExtensionFields.rseq, which is then incremented once for each
	 * reliable provisional response on that branch.
	 */
	private static long initRSeqNumber() {
		// RSeq must be an unsigned 32-bit number held in a 64 bit signed
		// type to facilitate comparison (31 effective bits)
		// expected RSeq value after this is between  1 and 2^31 - 2
		return RANDOM.nextInt(Integer.MAX_VALUE - 1) + 1;
	}

	private boolean preProcess(SipServletResponseImpl res) {
		// Only the UA core uses branch fields; in any other role every response goes straight to
		// the state machine.
		if (!isUACore()) {
			return true;
		}

		BranchExtensionFields fields = null;

		// Reliable provisional and success responses create branch fields; any other response only
		// uses an existing entry, so a plain 1xx or non-2xx final on a new tag never creates one.
		if (res.isRel100() || res.isSuccessResponse()) {
			fields = getBranchFields(res, true);
		}
		else {
			fields = getBranchFields(res, false);
		}

		if (fields != null && fields.cacheResponse(res)) {
			return false;
		}

		return true;
	}

	private void branchSending2xxRes(SipServletResponseImpl res) {
		// Records the 2xx as the branch's response to retransmit until its ACK arrives.
		BranchExtensionFields fields = getBranchFields(res, true);
		if (fields != null) {
			fields.sending2xxResp(res);
		}
	}

	//--------------------  Call state operation

	/**
	 * The timer G starts when sending a non-2xx final response over an
	 * unreliable transport; it controls the retransmission of that response.
	 */
	private void setTimerG(long msec) {
		if (timerDebug) { Debug.say("start Timer G, transaction key=[" + getKey() + "]"); }

		// Any Timer G already scheduled is cancelled first, so at most one is pending.
		if (timerGId != -1) {
			getCallState().cancelTimer(timerGId);
			timerGId = -1;
		}

		Transaction.Task task = new Task(6);
		timerGId = getCallState().scheduleTimer(task, msec);
	}

	private void cancelTimerG() {
		if (timerDebug) { Debug.say("cancel Timer G, transaction key=[" + getKey() + "]"); }
		if (timerGId != -1) {
			getCallState().cancelTimer(timerGId);
			timerGId = -1;
		}
	}

	private void timeoutTimerG() {
		if (timerDebug) { Debug.say("timeout Timer G, re-sending response, transaction key=[" + getKey() + "]"); }
		// The firing timer is spent, so its id is cleared before a new one is scheduled.
		timerGId = -1;

		timerGCount++;

		try {
			sendResponse(getLatestResponse());
		} catch (IOException e) {
			if (getConnection() != null) {
				String transport = getConnection().getTransport();
				InetAddress addr = getConnection().getRemoteInetAddress();
				int port = getConnection().getRemotePort();
				TransportLogger.logFailedToSendResponse(transport, addr, port, e);
			}
		}

		// re-calculate
		setTimerG((long) Math.min(Math.pow(2, timerGCount) * T1, T2));
	}

	/**
	 * Timer H bounds the wait for ACK in the completed state; send() arms it at 64*T1.
	 */
	private void setTimerH(long msec) {
		if (timerDebug) { Debug.say("start Timer H, transaction key=[" + getKey() + "]"); }

		if (timerHId != -1) {
			getCallState().cancelTimer(timerHId);
			timerHId = -1;
		}

		Transaction.Task task = new Task(7);
		timerHId = getCallState().scheduleTimer(task, msec);
	}

	private void cancelTimerH() {
		if (timerDebug) { Debug.say("cancel Timer H, transaction key=[" + getKey() + "]"); }
		// Timer G is cancelled here too, so receiveAck and terminated stop both timers with one
		// call.
		cancelTimerG();
		if (timerHId != -1) {
			getCallState().cancelTimer(timerHId);
			timerHId = -1;
		}
	}

	/**
	 * With no ACK by the end of Timer H, the transaction fails, the user gets an error event built
	 * from the request and the last response, and the transaction terminates.
	 */
	private void timeoutTimerH() {
		if (timerDebug) { Debug.say("timeout Timer H, transaction key=[" + getKey() + "]"); }
		setFailed();

		timerHId = -1;
		SipErrorEvent ev =
			new SipErrorEvent(getRequest(), getLatestResponse());

		getUser().errorTimeout(this, ev, TimeoutType.NO_ACE_RECEIVED);
		cancelTimerG();
		terminated();
	}

	private void setTimerI(long msec) {
		if (timerDebug) { Debug.say("start Timer I, transaction key=[" + getKey() + "]"); }
		cancelTimerI();
		Transaction.Task task = new Task(8);
		timerIId = getCallState().scheduleTimer(task, msec);
	}

	private void cancelTimerI() {
		if (timerDebug) { Debug.say("cancel Timer I, transaction key=[" + getKey() + "]"); }
		if (timerIId != -1) {
			getCallState().cancelTimer(timerIId);
			timerIId = -1;
		}
	}

	private void timeoutTimerI() {
		if (timerDebug) { Debug.say("timeout Timer I, transaction key=[" + getKey() + "]"); }

		timerIId = -1;
		terminated();
	}

	/**
	 * Timer L limits how long the accepted state lasts; send() arms it with the base class's
	 * TimerL value.
	 */
	private void setTimerL(long msec) {
		if (timerDebug) { Debug.say("start Timer L, transaction key=[" + getKey() + "]"); }
		if (timerLId != -1) {
			getCallState().cancelTimer(timerLId);
			timerLId = -1;
		}

		Transaction.Task task = new Task(16);
		timerLId = getCallState().scheduleTimer(task, msec);
	}

	private void cancelTimerL() {
		if (timerDebug) { Debug.say("cancel Timer L, transaction key=[" + getKey() + "]"); }
		if (timerLId != -1) {
			getCallState().cancelTimer(timerLId);
			timerLId = -1;
		}
	}

	/**
	 * When Timer L ends, each branch checks whether its 2xx was acknowledged, each pending
	 * reliable provisional response is given up, and then the transaction terminates.
	 */
	private void timeoutTimerL() {
		if (timerDebug) { Debug.say("timeout Timer L, transaction key=[" + getKey() + "]"); }
		timerLId = -1;

		for (BranchExtensionFields fields : branchFieldsMap.values()) {
			fields.timeoutTimer200B();
			if (fields.rel100TransactionMap == null) {
				continue;
			}

			// iterate over a copy, timing out removes the entry from the map
			for (Rel100Transaction relTxn :
				new ArrayList<Rel100Transaction>(fields.rel100TransactionMap.values())) {
				relTxn.timeoutTimer100relB();
			}
		}

		terminated();
	}

	//--------------------  Serialization

	public void writeExternal(ObjectOutput out) throws IOException {
		// readExternal must read these fields in exactly this order; the branch count is written
		// as a short, followed by tag and branch pairs.
		super.writeExternal(out);
		out.writeInt(timerGId);
		out.writeLong(timerGCount);
		out.writeInt(timerHId);
		out.writeInt(timerIId);
		out.writeInt(timerLId);
		out.writeObject(cancelTxn);
		out.writeShort(branchFieldsMap.size());
		for (Map.Entry<String, BranchExtensionFields> entry :
			branchFieldsMap.entrySet()) {
			out.writeObject(entry.getKey());
			entry.getValue().writeExternal(out);
		}
	}

	public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
		super.readExternal(in);
		timerGId = in.readInt();
		timerGCount = in.readLong();
		timerHId = in.readInt();
		timerIId = in.readInt();
		timerLId = in.readInt();
		cancelTxn = (ServerTransaction) in.readObject();

		// Timer ids are restored only as numbers, and the map is rebuilt with one fresh
		// BranchExtensionFields per stored tag.
		short size = in.readShort();
		branchFieldsMap = new HashMap<String, BranchExtensionFields>(size);
		for (; size > 0; size--) {
			String key = (String) in.readObject();
			BranchExtensionFields value = new BranchExtensionFields();
			value.readExternal(in);
			branchFieldsMap.put(key, value);
		}
	}

	//-------------------- Support RFC3262 100rel processing
	private class BranchExtensionFields implements Externalizable {

		/**
		 * Stays at -1 until the first reliable provisional response on this branch, then holds the
		 * RSeq for the next one.
		 */
		private long rseq = -1;
		/**
		 * Keyed by PRACK key and created lazily; null and empty both mean no reliable provisional
		 * response is awaiting a PRACK.
		 */
		private HashMap<String, Rel100Transaction> rel100TransactionMap;

		/**
		 * Set by the first PRACK; until then, later reliable provisional responses are held in
		 * cachedSubsequent100Rel.
		 */
		private boolean firstRel100Acknowledged;

		private List<SipServletResponseImpl> cachedSubsequent100Rel;
		private SipServletResponseImpl cached2xx;

		/**
		 * The current 2xx retransmission interval, doubled on each Timer A firing and capped at
		 * T2.
		 */
		private long timer200Timeout = T1;
		private SipServletResponseImpl timer200Res;
		private int timer200AId = -1;
		private boolean recievedAck = false;

		/**
		 * Default constructor for {@link Externalizable}
		 */
		public BranchExtensionFields() {
		}

		/**
		 * Caches a response that must wait for a PRACK, and prepares
		 * reliable provisional responses (RSeq, Require: 100rel, timers).
		 *
		 * @param res
		 * @return true if the response is cached and must not be sent now,
		 *         false otherwise
		 */

		private boolean cacheResponse(SipServletResponseImpl res) {
			// Only the proceeding state holds or numbers responses; later states pass everything
			// through.
			if (getState() != 3) {
				return false;
			}

			int resStatus = res.getStatus();
			if (resStatus > 100 && resStatus < 200 && !res.isRel100()) {
				// unreliable 1xx response is sent as is
				return false;
			}

			// A 2xx is held while any unacknowledged reliable provisional response carries SDP;
			// receivePrack releases it once none does.
			if (resStatus >= 200 && resStatus < 300) {
				if (isUACore() && hasSdp()) {
					if (DEBUG) {
						Debug.say("Caching 2xx response because there " +
							"exists an unacknowledged provisional response " +
							"with session description");
					}

					cached2xx = res;
					return true;
				}

				// cacelled 100rel timer A to avoid unnecessary msg transcation
				cancelAll100relATimers();
				return false;
			}
			else if (resStatus >= 300) {
				cancelAll100relATimers();
				return false;
			}

			long resRseq = res.getRSeq();
			// Example: a first reliable 183 without RSeq draws random r, gets header RSeq r, and
			// rseq becomes r+1 for the next one; had the application set RSeq s, numbering
			// continues from s+1.
			if (rseq == -1) {
				rseq =  (resRseq != -1) ? resRseq : initRSeqNumber();
			}

			if (resRseq == -1) {
				res.setHeader("RSeq", Long.toString(rseq));
			}

			if (!res.containsRequire100rel()) {
				res.addHeader(HeaderType.REQUIRE, "100rel");
			}
			rseq++;

			// Holds the response while an earlier reliable provisional response still awaits its
			// PRACK; receivePrack sends the held ones once that first PRACK arrives.
			if (hasUnacknowledgedRel100() &&
				!firstRel100Acknowledged &&
				isUACore()) {

				// current response will be cached until the first reliable
				// provisional response gets PRACKed
				if (DEBUG) {
					Debug.say("Sending a provisional response before " +
						"the first provisional response is acknowledged.");
				}

				getCachedSubsequent100RelList().add(res);
				return true;
			}

			// Registering under the PRACK key lets an incoming PRACK find this transaction through
			// the call state; the new Rel100Transaction arms its own timers in its constructor.
			String key = res.getPrackKey();
			if (isUACore()) {
				getCallState().addRFC3262ServerTransaction(key, InviteServerTransaction.this);
				getRel100TransactionMap().put(key, new Rel100Transaction(res));
				// Timer A is initially set to T1 and doubles for each retransmission
			}
			return false;
		}

		private void receivePrack(SipServletRequestImpl prack) {
			if (!hasUnacknowledgedRel100()) {
				if (DEBUG) {
					Debug.say("There is no unacknowledged " +
						"reliable provisional response for PRack");
				}
				return;
			}

			String pkey = prack.getPrackKey();
			assert pkey != null;

			// The call-state registration is removed before the lookup, even if no matching
			// Rel100Transaction exists.
			getCallState().removeRFC3262ServerTransaction(pkey);
			if (DEBUG) { Debug.say("Removed 100rel response for key=[" + pkey + "]"); }

			Rel100Transaction rel100Txn = getRel100Transaction(pkey);

			if (rel100Txn == null) {
				if (DEBUG) {
					Debug.say("There is no unacknowledged " +
						"reliable provisional response for PRack");
				}
				return;
			}

			// Link prack.acknowledgedRes = cachedRes
			prack.setAcknowledgedResponse(rel100Txn.timer100relRes);
			// cancelTimer100relB also stops Timer A and removes the entry from this branch's map,
			// so hasSdp and hasUnacknowledgedRel100 see the updated set before held responses are
			// released.
			rel100Txn.cancelTimer100relB();

			// Count the PRack, not its corresponding reliable response
			getTransactionManager().countMessage(prack, null);

			firstRel100Acknowledged = true;

			if (hasCachedSubsequent100Rel()) {
				// Each held response passes through send() and cacheResponse again; with
				// firstRel100Acknowledged now set, it gets its own Rel100Transaction instead of
				// being held again.
				Iterator iterator = cachedSubsequent100Rel.iterator();
				while (iterator.hasNext()) {
					SipServletResponseImpl res = (SipServletResponseImpl) iterator.next();
					try {
						send(res);
					} catch (IOException e) {
						String transport = getConnection().getTransport();
						InetAddress addr = getConnection().getRemoteInetAddress();
						int port = getConnection().getRemotePort();
						TransportLogger.logFailedToSendResponse(transport, addr, port, e);
					}
				}

				cachedSubsequent100Rel.clear();
			}

			// The held 2xx is released only when no remaining unacknowledged provisional response
			// carries SDP.
			if (cached2xx != null && !hasSdp()) {
				try {
					send(cached2xx);
				} catch (IOException e) {
					String transport = getConnection().getTransport();
					InetAddress addr = getConnection().getRemoteInetAddress();
					int port = getConnection().getRemotePort();
					TransportLogger.logFailedToSendResponse(transport, addr, port, e);
				}
				cached2xx = null;
			}
		}

		private void receiveAck(SipServletRequestImpl ack) {
			if (getState() != 6) {
				if (DEBUG) { Debug.say("Receive ACK for 2xx while the transaction state is " + getStateName()); }
				return;
			}

			// A null timer200Res means an earlier ACK was already matched (or no 2xx was
			// recorded), so this one is flagged as a retransmission.
			if (timer200Res == null) {
				// if retransmitted, set retransmitted
				ack.setRetransmitted(true);
				return;
			}

			// Link ack.acknowledgedRes = timer200Res
			ack.setAcknowledgedResponse(timer200Res);

			cancelTimer200A();
			timer200Res = null;
			recievedAck = true;
		}

		private boolean ackReceived() {
			return getState() == 6 && recievedAck;
		}

		private boolean hasCachedSubsequent100Rel() {
			return (cachedSubsequent100Rel != null && !cachedSubsequent100Rel.isEmpty());
		}

		private List<SipServletResponseImpl> getCachedSubsequent100RelList() {
			if (cachedSubsequent100Rel == null) {
				cachedSubsequent100Rel =
					new ArrayList<SipServletResponseImpl>(1);
			}

			return cachedSubsequent100Rel;
		}

		private HashMap<String, Rel100Transaction> getRel100TransactionMap() {
			if (rel100TransactionMap == null) {
				rel100TransactionMap = new HashMap<String, Rel100Transaction>(1);
			}

			return rel100TransactionMap;
		}

		private Rel100Transaction getRel100Transaction(String key) {
			if (rel100TransactionMap == null) {
				return null;
			}

			return rel100TransactionMap.get(key);
		}

		/**
		 * Collects the responses still awaiting a PRACK and those held behind the first one.
		 */
		private Collection<SipServletResponseImpl> getUnacknowledgedProvisionalResponses() {
			ArrayList<SipServletResponseImpl> responses =
				new ArrayList<SipServletResponseImpl>(1);

			if (rel100TransactionMap != null) {
				for (Rel100Transaction txn : rel100TransactionMap.values()) {
					responses.add(txn.timer100relRes);
				}
			}
			if (cachedSubsequent100Rel != null) {
				responses.addAll(cachedSubsequent100Rel);
			}
			return responses;
		}

		private boolean hasSdp() {
			if (rel100TransactionMap == null) {
				return false;
			}
			else {
				for (Rel100Transaction txn : rel100TransactionMap.values()) {
					if (txn.timer100relRes.hasSdp()) {
						return true;
					}
				}
				return false;
			}
		}

		private boolean hasUnacknowledgedRel100() {
			return rel100TransactionMap != null && rel100TransactionMap.size() > 0;
		}

		// cacelled 100rel timer A to avoid unnecessary msg transcation
		private void cancelAll100relATimers() {
			if (rel100TransactionMap == null) {
				return;
			}

			for (Rel100Transaction txn : rel100TransactionMap.values()) {
				txn.cancelTimer100relA();
			}
		}

		private Rel100Transaction removeTimer100rel(String key) {
			if (rel100TransactionMap == null) {
				return null;
			}

			if (DEBUG) { Debug.say("removing 100rel timer,key=[" + key + "]"); }
			return rel100TransactionMap.remove(key);
		}

		private void sending2xxResp(SipServletResponseImpl res) {
			timer200Res = res;

			// Retransmission of the 2xx is armed only for the UA core or a virtual branch
			// response; otherwise the 2xx is only recorded for ACK matching.
			if (isUACore() || res.isVirtualBranchResponse()) {
				setTimer200A(T1);
			}
		}

		private void setTimer200A(long msec) {
			if (timerDebug) {
				Debug.say("start Timer for retransmission 200 of INVITE, transaction key=[" + getKey() + "]");
			}

			CallState callState = getCallState();
			if (timer200AId != -1) {
				callState.cancelTimer(timer200AId);
				timer200AId = -1;
			}

			// The task carries the transaction and tag rather than this object, so on firing it
			// finds the branch again and does nothing if terminated() has cleared the map.
			Retransmission2xxTask task =
				new Retransmission2xxTask(InviteServerTransaction.this, timer200Res.getTo().getParameter("tag"), 11);

			timer200AId = callState.scheduleTimer(task, msec);
		}

		private void cancelTimer200A() {
			if (timerDebug) {
				Debug.say("cancel Timer for retransmission 200 of INVITE, transaction key=[" + getKey() + "]");
			}

			if (timer200AId != -1) {
				getCallState().cancelTimer(timer200AId);
				timer200AId = -1;
			}
		}

		private void timeoutTimer200A() {
			if (timerDebug) {
				Debug.say("timeout Timer for retransmission 200 of INVITE, transaction key=[" + getKey() + "]");
			}

			// reset A
			timer200Timeout *= 2;
			try {
				sendResponse(timer200Res);
			} catch (IOException e) {
				if (getConnection() != null) {
					String transport = getConnection().getTransport();
					InetAddress addr = getConnection().getRemoteInetAddress();
					int port = getConnection().getRemotePort();
					TransportLogger.logFailedToSendResponse(transport, addr, port, e);
				}
			}

			if (timer200Timeout > T2) {
				timer200Timeout = T2;
			}

			setTimer200A(timer200Timeout);
		}

		/**
		 * Called only from timeoutTimerL; it does nothing if an ACK was matched, and otherwise
		 * marks the transaction failed and reports the missing ACK with the 2xx.
		 */
		private void timeoutTimer200B() {
			if (timerDebug) {
				Debug.say("timeout Timer for 200 of INVITE, transaction key=[" + getKey() + "]");
			}

			if (ackReceived()) {
				return;
			}

			setFailed();
			cancelTimer200A();

			SipErrorEvent ev =
				new SipErrorEvent(getRequest(), timer200Res);

			getUser().errorTimeout(InviteServerTransaction.this, ev, TimeoutType.NO_ACE_RECEIVED);
		}

		private void timeoutRetransmission2xx(int id) {
			try {
				switch (id) {
					case 11:
						timeoutTimer200A();
						break;
				}
			} catch (Exception e) {
				TransactionLogger.logClientTimerTaskFailed(e);
			}
		}


		/**
		 * Iterates over a copy because cancelTimer100relB removes entries from
		 * rel100TransactionMap; each PRACK key is also removed from the call state.
		 */
		private void terminate() {
			if (cachedSubsequent100Rel != null) {
				cachedSubsequent100Rel.clear();
			}
			if (rel100TransactionMap != null) {
				List<Rel100Transaction> transactionList =
					new ArrayList<Rel100Transaction>(rel100TransactionMap.values());

				for (Rel100Transaction txn : transactionList) {
					getCallState().removeRFC3262ServerTransaction(txn.key);
					txn.cancelTimer100relB();
				}
			}
			cancelTimer200A();
		}

		//--------------------  Serialization

		public void writeExternal(ObjectOutput out) throws IOException {
			// Field order must match readExternal exactly; the map and list go through
			// SerializationUtils, which readHashMap and readArrayList mirror.
			out.writeLong(this.rseq);
			SerializationUtils.writeMap(rel100TransactionMap, out);
			out.writeBoolean(this.firstRel100Acknowledged);
			SerializationUtils.writeList(cachedSubsequent100Rel, out);
			out.writeObject(this.cached2xx);
			out.writeLong(this.timer200Timeout);
			out.writeObject(this.timer200Res);
			out.writeInt(this.timer200AId);
			out.writeBoolean(this.recievedAck);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.rseq = in.readLong();
			this.rel100TransactionMap = SerializationUtils.readHashMap(null, in);
			this.firstRel100Acknowledged = in.readBoolean();
			this.cachedSubsequent100Rel = SerializationUtils.readArrayList(null,in);
			this.cached2xx = (SipServletResponseImpl) in.readObject();
			this.timer200Timeout = in.readLong();
			this.timer200Res= (SipServletResponseImpl) in.readObject();
			this.timer200AId = in.readInt();
			this.recievedAck = in.readBoolean();

		}
	}


	// Retransmission timers (A) and timeout timers (B) of one reliable
	// provisional response

	private class Rel100Transaction implements Serializable {

		/**
		 * key is the PRACK key of timer100relRes and matches the key used in rel100TransactionMap
		 * and the call-state registration.
		 */
		private String key;
		private int timer100relA = -1;
		private int timer100relB = -1;
		private long timer100relTimeout = T1;
		private SipServletResponseImpl timer100relRes;

		/**
		 * Both timers start at once: Timer A retransmits from T1, and Timer B gives up after
		 * 64*T1.
		 */
		private Rel100Transaction(SipServletResponseImpl res) {
			timer100relRes = res;
			key = res.getPrackKey();
			setTimer100relA(T1);
			setTimer100relB(64 * T1);
		}

		private String getKey() {
			return key;
		}

		private void setTimer100relA(long msec) {
			if (DEBUG) {
				Debug.say("start 100rel A Timer for INVITE, key=[" + getKey() + "]");
			}

			if (timer100relA != -1) {
				getCallState().cancelTimer(timer100relA);
				timer100relA = -1;
			}
			Rel100Task task = new Rel100Task(13);
			timer100relA = getCallState().scheduleTimer(task, msec);
		}

		private void cancelTimer100relA() {
			if (DEBUG) {
				Debug.say("cancel 100rel A Timer for INVITE, key=[" + getKey() + "]");
			}

			if (timer100relA != -1) {
				getCallState().cancelTimer(timer100relA);
				timer100relA = -1;
			}
		}

		private void timeoutTimer100relA() {
			// A firing that arrives after cancellation finds -1 and does nothing.
			if (timer100relA == -1) {
				return;
			}

			if (DEBUG) {
				Debug.say("timeout 100rel A Timer for INVITE, key=[" + getKey() + "]");
			}

			timer100relA = -1;
			// The interval doubles on each firing: T1, 2*T1, 4*T1, and so on, until a PRACK or
			// Timer B stops it.
			timer100relTimeout *= 2;
			try {
				sendResponse(timer100relRes);
			} catch (IOException e) {
				String transport = getConnection().getTransport();
				InetAddress addr = getConnection().getRemoteInetAddress();
				int port = getConnection().getRemotePort();
				TransportLogger.logFailedToSendResponse(transport, addr, port, e);
			}

			setTimer100relA(timer100relTimeout);
		}

		private void setTimer100relB(long msec) {
			if (DEBUG) {
				Debug.say("start 100rel B Timer for INVITE, key=[" + getKey() + "]");
			}

			if (timer100relB != -1) {
				getCallState().cancelTimer(timer100relB);
				timer100relB = -1;
			}
			Rel100Task task = new Rel100Task(14);
			timer100relB = getCallState().scheduleTimer(task, msec);
		}

		private void cancelTimer100relB() {
			// Once B is already cleared, the method returns early and does not repeat the removal
			// below.
			if (timer100relB == -1) {
				return;
			}

			if (DEBUG) {
				Debug.say("cancel 100rel B Timer for INVITE, key=[" + getKey() + "]");
			}

			cancelTimer100relA();
			if (timer100relB != -1) {
				getCallState().cancelTimer(timer100relB);
				timer100relB = -1;
			}

			// The entry is removed from this response's branch map and the response dropped, so
			// this transaction no longer counts as unacknowledged.
			String key = timer100relRes.getPrackKey();
			getBranchFields(timer100relRes, false).removeTimer100rel(key);
			timer100relRes = null;
		}

		private void timeoutTimer100relB() {
			if (timer100relB == -1) {
				return;
			}

			if (DEBUG) {
				Debug.say("timeout 100rel B Timer for INVITE, key=[" + getKey() + "]");
			}

			timer100relB = -1;
			// Giving up without a PRACK marks the transaction failed, drops every registration of
			// this response and reports NO_PRACK_RECEIVED to the user with the response.
			setFailed();

			cancelTimer100relA();
			String key = timer100relRes.getPrackKey();
			getCallState().removeRFC3262ServerTransaction(key);
			getBranchFields(timer100relRes, false).removeTimer100rel(key);
			SipErrorEvent ev = new SipErrorEvent(getRequest(), timer100relRes);
			timer100relRes = null;

			getUser().errorTimeout(InviteServerTransaction.this, ev, TimeoutType.NO_PRACK_RECEIVED);
		}

		private void timeout100rel(int id) {
			try {
				switch (id) {
					case 13:
						timeoutTimer100relA();
						break;
					case 14:
						timeoutTimer100relB();
						break;
				}
			} catch (Exception e) {
				TransactionLogger.logClientTimerTaskFailed(e);
			}
		}

		private class Rel100Task implements Runnable, Serializable {

			/**
			 * 13 selects Timer A and 14 selects Timer B in timeout100rel.
			 */
			private int id;

			private Rel100Task(int id) {
				this.id = id;
			}

			public void run() {
				timeout100rel(id);
			}

			public String toString() {
				switch (id) {
					case 13:
						return  "TIMER 100REL_A";

					case 14:
						return  "TIMER 100REL_B";

					default:
						return "unknown timer w/ id=" + id;
				}
			}
		}
	}

	/**
	 * Static and Externalizable: it writes its id, tag and owning transaction, and run() looks the
	 * branch up again at firing time so a cleared branch is skipped.
	 */
	private static class Retransmission2xxTask implements Runnable, Externalizable {

		private int id;
		private String tag;
		private InviteServerTransaction invTxn;

		/**
		 * Default constructor for {@link Externalizable}
		 */
		public Retransmission2xxTask() {
		}

		private Retransmission2xxTask(InviteServerTransaction txn, String tag, int id) {
			this.invTxn = txn;
			this.tag = tag;
			this.id = id;
		}

		public void run() {
			BranchExtensionFields branch = invTxn.getBranchFields(tag);
			if (branch != null) {
				branch.timeoutRetransmission2xx(id);
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(id);
			out.writeObject(tag);
			out.writeObject(invTxn);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			id = in.readInt();
			tag = (String) in.readObject();
			invTxn = (InviteServerTransaction) in.readObject();
		}

		/**
		 * Only id 11 is created by setTimer200A, and only 11 is dispatched by
		 * timeoutRetransmission2xx.
		 */
		public String toString() {
			switch (id) {
				case 11:
					return  "TIMER RETRANSMISSION2XX_A";

				case 12:
					return  "TIMER RETRANSMISSION2XX_B";

				default:
					return "unknown timer w/ id=" + id;
			}
		}

	}

}
