/*
 * Tracks one SIP event subscription inside a session. It holds the subscription's state, the
 * expiry last requested or granted, and, for a locally originated SUBSCRIBE, a timer N
 * transaction. The session calls the on* hooks as SUBSCRIBE, NOTIFY and their responses pass;
 * these hooks move the state and start or cancel timer N. If timer N fires before a NOTIFY
 * arrives, the usage terminates and the session is told through handleNoNotifyReceived. Usages are
 * identified by Key and are externalized together with their session and transaction.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.i18n.SessionLogger;
import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import javax.servlet.sip.Parameterable;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipErrorEvent;
import javax.servlet.sip.SipServletResponse;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * SubscriptionUsage implements SIP Events framework as defined in rfc3265.
 */
public class SubscriptionUsage implements Externalizable{
	private static final boolean timerDebug = Debug
			.getCategory("wlss.Timer").isEnabled();

	private static final DebugCategory DEBUG = Debug
			.getCategory("wlss.SipSession");

	private static long T1;

	private static long TimerN;

	public static final int REQUEST_NO_EXPIRES = -1;

	static {
		SipServerBean bean = ServerConfig.getSipServerBean();
		T1 = bean.getT1TimeoutInterval();
		// Values are milliseconds, since TimerN is passed straight to setTimerN. Example: an unset
		// Timer N with T1 of 500 gives 64 * 500 = 32000.
		TimerN = bean.isSet("TimerNTimeoutInterval") ? bean
				.getTimerNTimeoutInterval() : 64 * T1;
		if (timerDebug) {
			com.bea.wcp.sip.util.Debug.say("Timer interval T1 = " + T1);
			com.bea.wcp.sip.util.Debug.say("Timer interval N  = " + TimerN);
		}
	}

	/**
	 * The state codes double as indexes into STAT_NAMES, so their order must match that array.
	 */
	public static final int STATE_INIT = 0;

	public static final int STATE_NOTIFY_WAIT = 1;

	public static final int STATE_RESP_WAIT = 2;

	public static final int STATE_PENDING = 3;

	public static final int STATE_ACTIVE = 4;

	public static final int STATE_TERMINATED = 5;

	private static final int STATE_UNDEFINED = 6;

	private static final String[] STAT_NAMES = { "init", "notify_wait",
			"resp_wait", "pending", "active", "terminated", "undefined" };

	private Key key;
	// the current state of the usage
	private int flags;

	private SubscribeNotifyTransaction transaction;
	// has the initial SUBSCRIBE received response (erroneous or not)
	private boolean initialResponseReceived;

	private SipSessionImpl session;
	
	/**
	 * Expiry from the initial SUBSCRIBE or from the last sent SUBSCRIBE response that carried one;
	 * -1 means none seen.
	 */
	private int requestExpires = REQUEST_NO_EXPIRES;

	/**
	 * Consulted by unsubscribeSent only when the session is a proxy; it is set through
	 * setUnsubscribeSentOnProxy.
	 */
	private boolean unsubscribeSentOnProxy = false;

	/**
	 * Constructor used for 'first' subscription usage.
	 * 
	 * @param sipSession
	 * @param req
	 */
	SubscriptionUsage(SipSessionImpl sipSession, SipServletRequestImpl req) {
		assert (req.isSubscribe() || req.isRefer());

		this.session = sipSession;
		this.key = buildKey(session, req);

		// Only a non-proxy session on the subscriber side waits for NOTIFY, and only that path
		// starts timer N.
		if (!session.isProxy() && key.isSubscriber) {
			setState(STATE_NOTIFY_WAIT);
			transaction = new SubscribeNotifyTransaction(req);
		} else {
			setState(STATE_INIT);
		}

		// A REFER never sets requestExpires, even when it carries an Expires header.
		if (req.isSubscribe() && req.getExpires() != REQUEST_NO_EXPIRES) {
			this.requestExpires = req.getExpires();
		}

		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("<init>: " + this);
		}
	}

	/**
	 * Construct a (primary or secondary) subscription usage.
	 * 
	 * @param baseSub
	 *            the subscription usage
	 */
	SubscriptionUsage(SubscriptionUsage baseSub, SipSessionImpl derivedSession) {
		// Builds a new Key from the base usage's fields. The derived session's UAC role picks the
		// start state.
		key = new Key(baseSub.key.packageName, baseSub.key.eventId,
				baseSub.key.isSubscriber, baseSub.key.subscriberTag);
		if (derivedSession.isUAC()) {
			setState(STATE_NOTIFY_WAIT);
		} else {
			setState(STATE_INIT);
		}
		session = derivedSession;
		// The same SubscribeNotifyTransaction object is shared with the base usage, so cancelling
		// timer N through either usage clears it for both.
		transaction = baseSub.transaction;
		initialResponseReceived = baseSub.initialResponseReceived;
		this.requestExpires = baseSub.requestExpires;
	}

	/**
	 * Constructor used for 'first' subscription usage.
	 */
	SubscriptionUsage(SipServletRequestImpl notify, String subscriptionState) {
		assert (notify.isNotify());

		this.session = notify.getSessionImpl();
		this.key = buildKey(session, notify);
		// The NOTIFY's Subscription-State sets the starting state; an unrecognized value starts
		// the usage as undefined.
		setState(convertToIntState(subscriptionState));

		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("<init>: " + this);
		}
	}

	/**
	 * Public no-arg constructor needed by Externalizable; readExternal fills every field
	 * afterwards.
	 */
	public SubscriptionUsage() {
	};

	int getRequestExpires(){
		return this.requestExpires;
	}
	public int getIntState() {
		return this.flags;
	}

	// ///////////////////////////////////////////
	// Methods responding to incoming messages //
	// ///////////////////////////////////////////
	public void onReceiveSubscribeResponse(SipServletResponseImpl res) {
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Receive response " + res.summary());
		}
		assert (res.isSubscribe() || res.isRefer());
		int status = res.getStatus();
		
		// Example: in notify_wait a 404 marks the response received, stops timer N and terminates.
		// In active, a 1xx is ignored and the first final response is only recorded. After that, a
		// 408 terminates and a 200 leaves the state as it is.
		switch (getIntState()) {
		case STATE_NOTIFY_WAIT:
			if (status >= 200) {
				initialResponseReceived = true;
			}
			// This may only be seen on client side? Client can not be a proxy,
			// so we can assume the request was successfully sent.
			// This is ok for now, though inconsistent.
			// We'll need to bypass this logic on the proxy side by checking
			// SipUtil.isProxy(res) if this changes.
			if (res.getStatus() >= 300) {
				this.cancelTransaction();
				this.setState(STATE_TERMINATED);
			}
			break;

		case STATE_PENDING:
		case STATE_ACTIVE:
			if (status < 200) {
				break; // ignore intermediate (1xx) responses
			}
			// Pending or active before any final response means a NOTIFY already moved the state,
			// so the first final response is just recorded.
			if (!initialResponseReceived) {
				initialResponseReceived = true;
				break;
			}

			// An error response always stops timer N but terminates only for 408 or the failures
			// SipSessionImpl classes as destroying the usage or dialog.
			if (status >= 300) {
				this.cancelTransaction();
				// Some client may send namely another SUBSCRIBE request out
				// after the subscription is terminated, so a subscription
				// usage SHOULD ONLY be destroyed when there is a
				// specific response
				if (shouldDestroySubscription(res)) {
					this.setState(STATE_TERMINATED);
				}
				break;
			}

			// A 204 to a request with nonzero Expires stops timer N. A 204 to an unsubscribe
			// (Expires 0) leaves it running.
			if (status == 204 && res.getRequest().getExpires() != 0) {
				this.cancelTransaction();
			}

			break;

		default:
			SessionLogger.logSubscribeResponseReceivedOnInvalidState(
					res.summary(), this.toString());
			break;
		}
	}

	public void onReceiveNotify(SipServletRequestImpl req, String subscriptionState) {
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Receive NOTIFY "
					+ subscriptionState);
		}
		// Every incoming NOTIFY stops timer N. The state changes later, when the response to that
		// NOTIFY is sent through transitionStateOnNotify.
		this.cancelTransaction();
	}

	// ///////////////////////////////////////////
	// Methods responding to outgoing messages //
	// ///////////////////////////////////////////
	public void onSendNotifyResponse(SipServletResponseImpl res) {
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Send response " + res.summary());
		}
		this.transitionStateOnNotify(res);
	}

	public void onSendSubsequentSubscribe(SipServletRequestImpl req) {
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug
					.say("Sending subsequent SUBSCRIBE " + req.summary());
		}

		// this should not happen.
		if (transaction != null) {
			// Stops the old timer N so that only the new transaction's timer can fire.
			SessionLogger.logSubscribeTransactionOverlapped(req.summary(), this
					.toString());
			this.transaction.cancelTimerN();
		}

		transaction = new SubscribeNotifyTransaction(req);
	}

	public void onSendSubscribeResponse(SipServletResponseImpl res) {
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Sending response " + res.summary());
		}

		int status = res.getStatus();

		// Notifier side: while in init, any 3xx-6xx reply ends the usage.
		if (this.getIntState() == STATE_INIT) {
			if (status >= 300) {
				this.setState(STATE_TERMINATED);
			}
		} else if (this.getIntState() == STATE_PENDING
				|| this.getIntState() == STATE_ACTIVE) {
			if (shouldDestroySubscription(res)) {
				this.setState(STATE_TERMINATED);
			}
			
			// Checked even after the state was just set to terminated. Example: requested 3600 and
			// granted 7200 throws IllegalArgumentException; granted 1800 is stored in
			// requestExpires.
			if ( res.getRequest().getExpires() != REQUEST_NO_EXPIRES && res.getExpires() > res.getRequest().getExpires() ){ // the granted expires must not exceed the requested expires
				throw new IllegalArgumentException("Subscription-State expires parameter MUST not great than the requested expires.");
			}
			if (res.getExpires() != REQUEST_NO_EXPIRES) {
				this.requestExpires = res.getExpires();
			}
		}
	}

	// ///////////////////////////////////////////
	// Methods responding to outgoing messages //
	// ///////////////////////////////////////////
	public void onSendNotify(SipServletRequestImpl req, String subscriptionState) {
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Sending NOTIFY "
					+ subscriptionState);
		}
	}

	// ///////////////////////////////////////////
	// Methods responding to incoming messages //
	// ///////////////////////////////////////////
	public void onReceiveNotifyResponse(SipServletResponseImpl res) {
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Receive response " + res.summary());
		}

		this.transitionStateOnNotify(res);
	}

	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("key=");
		strBuilder.append(key);
		// Indexes STAT_NAMES by state, so flags has to stay within 0..6.
		strBuilder.append(",state=").append(STAT_NAMES[getIntState()]);
		return strBuilder.toString();
	}

	public Key getKey() {
		return key;
	}

	public boolean unsubscribeSent() {
		if (session.isProxy()) {
			return unsubscribeSentOnProxy;
		}
		// For a UA this is true only while the held transaction's SUBSCRIBE has Expires 0; once a
		// NOTIFY or error response clears the transaction it turns false.
		return this.transaction != null
				&& this.transaction.subscribe.getExpires() == 0;
	}

	public boolean isTerminated() {
		return flags == STATE_TERMINATED;
	}

	public void cleanup() {
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Clean up " + this);
		}

		// Terminates first, then stops timer N and drops the transaction.
		setState(STATE_TERMINATED);
		cancelTransaction();
	}

	private CallState getCallState() {
		return session.getCallState();
	}

	private void cancelTransaction() {
		// Once the transaction is null, further calls do nothing.
		if (this.transaction == null) {
			return;
		}

		this.transaction.cancelTimerN();
		this.transaction = null;
	}

	private boolean shouldDestroySubscription(SipServletResponseImpl res) {
		int status = res.getStatus();
		// 408 destroys on its own; every other code is decided by SipSessionImpl's usage and
		// dialog failure tests.
		if (status == SipServletResponse.SC_REQUEST_TIMEOUT) {
			return true;
		}

		if (SipSessionImpl.isDestroyUsageFailure(status)) {
			return true;
		}
		if (SipSessionImpl.isDestroyDialogFailure(status)) {
			return true;
		}
		return false;
	}

	/**
	 * Utility method to set the subscription state.
	 * 
	 * @param state
	 *            the new state of the usage
	 */
	private void setState(int state) {
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Transition state from "
					+ STAT_NAMES[this.flags] + " to " + STAT_NAMES[state]);
		}
		this.flags = state;
	}

	private void transitionStateOnNotify(SipServletResponseImpl res) {
		// A failure response that destroys the usage terminates the
		// subscription.
		if (shouldDestroySubscription(res)) {
			this.setState(STATE_TERMINATED);
			return;
		}

		// Non-2xx responses that did not destroy the usage, such as a 1xx, leave the state
		// unchanged.
		if (res.getStatus() / 100 != 2) {
			return;
		}

		SipServletRequestImpl notifyReq = (SipServletRequestImpl) res
				.getRequest();
		String subscriptionState = SipSessionImpl
				.getNotifySubscriptionState(notifyReq);
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug
					.say("Transition subscription state based on NOTIFY "
							+ subscriptionState);
		}

		int subState = convertToIntState(subscriptionState);

		// The usage takes the state named in the NOTIFY, except that active never returns to
		// pending, terminated never changes, and resp_wait falls to default. Example: active plus
		// a 200 to a NOTIFY saying pending stays active.
		switch (getIntState()) {
		case STATE_INIT:
			this.setState(subState);
			break;
		case STATE_NOTIFY_WAIT:
			this.setState(subState);
			break;
		case STATE_PENDING:
			this.setState(subState);
			break;
		case STATE_ACTIVE:
			if (subState != STATE_PENDING) {
				this.setState(subState);
			}
			break;
		case STATE_TERMINATED:
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug
						.say("The subscription is already terminated");
			}
			break;
		case STATE_UNDEFINED:
			this.setState(subState);
			break;
		default:
			break;
		}
	}

	private static int convertToIntState(String subscriptionState) {
		// Only pending, active and terminated are recognized, ignoring case and surrounding
		// whitespace; anything else maps to undefined.
		subscriptionState = subscriptionState.trim();
		
		if ( STAT_NAMES[SubscriptionUsage.STATE_PENDING].equalsIgnoreCase(subscriptionState)){
			return SubscriptionUsage.STATE_PENDING;
		} else if ( STAT_NAMES[SubscriptionUsage.STATE_ACTIVE].equalsIgnoreCase(subscriptionState)){
			return SubscriptionUsage.STATE_ACTIVE;
		} else if ( STAT_NAMES[SubscriptionUsage.STATE_TERMINATED].equalsIgnoreCase(subscriptionState)){
			return SubscriptionUsage.STATE_TERMINATED;
		}
		return SubscriptionUsage.STATE_UNDEFINED;
	}

	public static Key buildKey(SipSessionImpl session,
			SipServletRequestImpl req) {
		Parameterable event = null;
		try {
			event = req.getParameterableHeader("Event");
		} catch (ServletParseException e) {
			// A malformed Event header gives a null key, as does any request other than REFER that
			// has no Event header.
			return null;
		}
		// A NOTIFY may arrive before the response to the corresponding
		// SUBSCRIBE, so the subscriber side is taken from the To header of
		// a NOTIFY and from the From header otherwise.
		boolean isSubscriber = false;
		String subFromTag = null;
		if (req.isNotify()) {
			// The subscriber tag is taken from the same header used to decide the subscriber side.
			isSubscriber = session.getLocalParty().equals(req.getTo());
			subFromTag = req.getTo().getParameter("tag");
		} else {
			isSubscriber = session.getLocalParty().equals(req.getFrom());
			subFromTag = req.getFrom().getParameter("tag");
		}

		if (event == null) {
			if (req.isRefer()) {
				// A REFER without Event is keyed by its CSeq, e.g. CSeq 7 from the local
				// subscriber gives refer|7|true|<tag>.
				return new Key("refer", Long.toString(req.getCSeqNumber()), isSubscriber,
						subFromTag);
			} else {
				return null;
			}
		}

		String eventPackage = event.getValue();
		String eventId = event.getParameter("id");

		SipSessionImpl sipSession = (SipSessionImpl) req.getSessionImpl();
		// The session comes from the request, not from the session argument. An Event: refer
		// without id falls back to the first REFER's CSeq, so it matches the key built for that
		// REFER.
		if (eventPackage.equalsIgnoreCase("refer") && eventId == null) {
			// refer event without an id parameter
			eventId = sipSession.getFirstReferCSeq();
		}

		return new Key(eventPackage, eventId, isSubscriber, subFromTag);

	}

	/**
	 * This Key class is used as the key in the subscriptionUsage map.
	 */
	public static class Key  implements Serializable{
		private static final long serialVersionUID = 1L;
		private final String packageName;

		private final String eventId;

		// subscriber refers to the initiator of the subscription.
		private final boolean isSubscriber;
		
		private String subscriberTag; 

		public Key(String packageName, String eventId, boolean isSubscriber, String subscriberTag) {
			// Package and id are lower-cased so keys compare case-insensitively; subscriberTag
			// keeps its case.
			this.packageName = packageName.toLowerCase();
			this.eventId = eventId == null ? null : eventId.toLowerCase();
			this.isSubscriber = isSubscriber;
			this.subscriberTag = subscriberTag;
		}

		public String getPackageName() {
			return this.packageName;
		}

		public String  getEventId() {
			return this.eventId;
		}
		
		public boolean isSubscriber() {
			return this.isSubscriber;
		}

		/**
		 * toString holds every field equals compares, with nulls written as "null", so equal keys
		 * always hash alike.
		 */
		public int hashCode() {
			return this.toString().hashCode();
		}

		public boolean equals(Object o) {
			// Requires exactly Key; a subclass instance never compares equal.
			if (o.getClass() != Key.class) {
				return false;
			}
			Key other = (Key) o;
			
			if ( !packageName.equals(other.packageName)){
				return false;
			}
			
			if ( this.isSubscriber != other.isSubscriber ){
				return false;
			}
			
			// Tags compare null-safely: two null tags match, and a null never matches a non-null.
			if ( this.subscriberTag != null && !this.subscriberTag.equals(other.subscriberTag) ){
				return false;
			}
			if ( this.subscriberTag == null && other.subscriberTag != null){
				return false;
			}

			
			// Reference equality covers the case where both ids are null.
			if (this.eventId == other.eventId) {
				return true;
			} else if (this.eventId != null && this.eventId.equals(other.eventId)) {
				return true;
			} else {
				return false;
			}
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.packageName).append("|");
			sb.append(this.eventId).append("|");
			sb.append(this.isSubscriber).append("|");
			sb.append(this.subscriberTag);
			return sb.toString();
		}
	}
	
	public void setUnsubscribeSentOnProxy(boolean sent){
		this.unsubscribeSentOnProxy = sent;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// readExternal reads these fields back in exactly this order, so both methods must change
		// together.
		out.writeObject(this.key);
		out.writeInt(this.flags);
		out.writeInt(this.requestExpires);
		// The inner transaction also carries a reference to its enclosing usage; the stream writes
		// that as a back-reference to this object.
		out.writeObject(this.transaction);
		out.writeBoolean(this.initialResponseReceived);
		out.writeObject(this.session);
		out.writeBoolean(this.unsubscribeSentOnProxy);
	}
	


	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		this.key = (Key) in.readObject();
		this.flags = in.readInt();
		this.requestExpires = in.readInt();
		this.transaction = (SubscribeNotifyTransaction) in.readObject();
		this.initialResponseReceived = in.readBoolean();
		this.session = (SipSessionImpl) in.readObject();
		this.unsubscribeSentOnProxy =  in.readBoolean();
	}



	/**
	 * Holds a locally sent SUBSCRIBE and its timer N. Construction schedules the timer on the
	 * session's CallState with this object as the Runnable, and it runs against the enclosing
	 * usage's session.
	 */
	private class SubscribeNotifyTransaction implements Runnable, Serializable {
		// The only info it need are the subscribe request
		private final SipServletRequestImpl subscribe;

		/**
		 * -1 means no timer is scheduled.
		 */
		private int timerNId = -1;

		SubscribeNotifyTransaction(SipServletRequestImpl request) {
			this.subscribe = request;

			// if we send the SUBSCRIBE out, set timer N
			this.setTimerN(TimerN);
		}

		private void setTimerN(long msec) {
			if (timerDebug) {
				com.bea.wcp.sip.util.Debug.say("start Timer N, transaction key=["
						+ getKey() + "]");
			}

			// Cancelling the previous timer first keeps at most one timer N per transaction.
			if (this.timerNId != -1) {
				getCallState().cancelTimer(this.timerNId);
				this.timerNId = -1;
			}
			this.timerNId = getCallState().scheduleTimer(this, msec);
		}

		/**
		 * Cancels timer N, e.g. when the NOTIFY is received.
		 */
		private void cancelTimerN() {
			if (timerDebug) {
				com.bea.wcp.sip.util.Debug
						.say("cancel Timer N, transaction key=[" + getKey()
								+ "]");
			}

			if (this.timerNId != -1) {
				getCallState().cancelTimer(this.timerNId);
				this.timerNId = -1;
			}
		}

		private void timeoutTimerN() {
			if (timerDebug) {
				com.bea.wcp.sip.util.Debug
						.say("timeout Timer N, transaction key=[" + getKey()
								+ "]");
			}

			// Clears the id because the timer has fired. It then terminates the usage and reports
			// the missing NOTIFY with the SUBSCRIBE and its final response.
			this.timerNId = -1;
			setState(SubscriptionUsage.STATE_TERMINATED);
			SipErrorEvent event = new SipErrorEvent(subscribe, subscribe
					.getFinalResponse());
			session.handleNoNotifyReceived(SubscriptionUsage.this, event);
		}

		public void run() {
			timeoutTimerN();
		}
	};
}
