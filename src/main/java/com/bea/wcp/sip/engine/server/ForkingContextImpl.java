/*
 * Groups the SIP sessions that come from one forked request and exposes them as a ForkingContext
 * attribute store, keeping them both by session id and, once a dialog is known, by dialog id. The
 * constructor makes the first session the primary one, uses its id as the context id and registers
 * the context with that session's application session. Responses to the initial request go through
 * getOrDeriveSipSession, which either reuses the session matching the response's dialog or derives
 * a new one. On a failure response, advanceStateOnResponse resets or ends the sibling sessions.
 * Each dialog-id removal is reported to the call state's index tracker.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.ForkingContextAdapter;
import com.bea.wcp.sip.engine.SipSessionAdapter;
import com.bea.wcp.sip.util.SerializationUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.sip.AttributeStoreBindingEvent;
import javax.servlet.sip.AutomaticProcessingListener;
import javax.servlet.sip.ForkingContext;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class ForkingContextImpl extends AttributeStoreImpl implements
		ForkingContext {
	private static final DebugCategory DEBUG = Debug
			.getCategory("wlss.SipSession");

	/**
	 * Sorts sessions oldest first; on equal creation times the session ids decide, so two distinct
	 * sessions never compare as equal and a TreeSet keeps both (times 5 and 5 with ids "a" and "b"
	 * give "a" first).
	 */
	static final class CreationTimeComparator implements
			Comparator<SipSession> {
		public int compare(SipSession ss1, SipSession ss2) {
			long time1 = ss1.getCreationTime();
			long time2 = ss2.getCreationTime();
			if (time1 < time2) {
				return -1;
			} else if (time1 > time2) {
				return 1;
			}
			return ss1.getId().compareTo(ss2.getId());
		}
	}

	private static final long serialVersionUID = 1l;

	// the facade object
	private transient ForkingContextAdapter facade;

	/**
	 * Holds every member session by session id; isValid is true exactly while this map is
	 * non-empty.
	 */
	private HashMap<String, SipSessionImpl> sessionMapById = new HashMap<String, SipSessionImpl>();

	/**
	 * Maps dialog ids to member sessions; addSession(String, ...) only stores sessions already
	 * present in sessionMapById.
	 */
	private HashMap<String, SipSessionImpl> sessionMapByDialogId = new HashMap<String, SipSessionImpl>();

	/**
	 * Set by terminateDialogs and read by getOrDeriveSipSession, so sessions derived after
	 * termination started get the same listener.
	 */
	private boolean terminateInitiated = false;

	private SipApplicationSessionImpl sasImpl;

	private String id;

	private AutomaticProcessingListener termListener;

	/**
	 * The id is taken first so that the addSession call stores this session under the context id
	 * and getPrimarySession can find it.
	 */
	public ForkingContextImpl(SipSessionImpl sipSessionImpl) {
		id = sipSessionImpl.getId();
		addSession(sipSessionImpl);
		sasImpl = sipSessionImpl.getSipApplicationSessionImpl();
		sasImpl.addForkingContext(id, this);
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("<Init>: " + this);
		}
	}

	public ForkingContextImpl() {
		// used for deserialization
	}

	/**
	 * Accepts only NOTIFY and needs a primary UA (non-proxy) session with at least one
	 * subscription; the request is created on a new session derived from the primary one.
	 */
	public final SipServletRequest createRequest(String method) {
		if (!"NOTIFY".equals(method)) {
			throw new IllegalArgumentException(
					"The method can NOT establish a new forked dialog");
		}
		SipSessionImpl origin = getPrimarySession();
		if (origin == null) {
			throw new IllegalStateException(
					"No primary session in this forking context");
		}
		if (origin.isProxy()) {
			throw new IllegalStateException(
					"Forking context represents proxy sessions");
		}
		if (origin.getSubscriptions().isEmpty()) {
			throw new IllegalStateException(
					"Create NOTIFY request in session without subscription");
		}
		SipSessionImpl derived = origin.createDerivedSession(true);
		SipServletRequestImpl req = (SipServletRequestImpl) derived
				.createRequest(method);
		req.addDefaultAllow();
		return req;
	}

	/**
	 * Compares the From tag of the incoming NOTIFY with the peer tag held by the session (remote
	 * party for a UAC, local party otherwise); a known but different tag means another fork, so a
	 * derived session is returned, while a null or equal tag keeps the given session.
	 */
	public SipSessionImpl getOrDeriveSipSession(SipSessionImpl sipSession,
			SipServletRequestImpl notifyReq) {
		String notifyTag = notifyReq.getFrom().getParameter("tag");
		String remoteTag = null;

		if (sipSession.isUAC()) {
			remoteTag = sipSession.getRemoteParty().getParameter("tag");
		} else {
			remoteTag = sipSession.getLocalParty().getParameter("tag");
		}

		if (remoteTag != null && !remoteTag.equals(notifyTag)) {
			// derives a new dialog
			return sipSession.createDerivedSession(true);
		}

		return sipSession;

	}

	public final boolean getAttributeCloningEnabled() {
		return false;
	}

	/**
	 * Returns a sorted read-only copy, so sessions added later do not show in it.
	 */
	public final Set<SipSession> getSipSessions() {
		if (!isValid()) {
			throw new IllegalStateException("invalid forking context");
		}
		Comparator<SipSession> createTimeComparator = new CreationTimeComparator();
		TreeSet<SipSession> sessions = new TreeSet<SipSession>(
				createTimeComparator);
		for (SipSession ss : sessionMapById.values()) {
			sessions.add(ss);
		}
		return Collections.unmodifiableSortedSet(sessions);
	}

	// For internal use, return should not be changed
	public final Collection<SipSessionImpl> getSipSessionImps() {
		// This is the live values view of the map, so removals through it change the context.
		return sessionMapById.values();
	}

	@Override
	public final boolean isValid() {
		return !sessionMapById.isEmpty();
	}

	public final void setAttributeCloningEnabled(boolean cloneAttributes) {
		// do nothing
	}

	/**
	 * The proxy check looks at one arbitrary member, the first in HashMap order. The flag and
	 * listener are stored before the loop so that sessions derived from later responses are also
	 * marked for termination.
	 */
	public final void terminateDialogs(AutomaticProcessingListener listener,
			SipSession... exclude) {
		if (!isValid()) {
			throw new IllegalStateException("invalid forking context");
		}
		SipSessionImpl ss = sessionMapById.values().iterator().next();
		if (ss.isProxy()) {
			throw new IllegalStateException(
					"This method should not used for proxy forking context.");
		}

		terminateInitiated = true;
		termListener = listener;
		for (SipSessionImpl sess : sessionMapById.values()) {
			if (sess.isValid() && !sessionInExclude(sess, exclude)) {
				sess.terminateDialog(listener);
			}
		}
	}

	public final AutomaticProcessingListener getTerminationListener() {
		return termListener;
	}

	public final boolean isTerminateInitiated() {
		return terminateInitiated;
	}

	/**
	 * Callers pass public SipSession objects, so each internal session is wrapped with its facade
	 * before the comparison.
	 */
	private boolean sessionInExclude(SipSession sess, SipSession[] exclude) {
		for (SipSession s : exclude) {
			if (s.equals(SipSessionAdapter.wrapImpl(sess))) {
				return true;
			}
		}
		return false;
	}

	public final String getInternalCallId() {
		return sasImpl.getCallState().getCallId();
	}

	public final ForkingContextAdapter getFacade() {
		return facade;
	}

	public final void setFacade(ForkingContextAdapter forkingContextAdapter) {
		facade = forkingContextAdapter;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected final AttributeStoreBindingEvent<?> buildBindingEvent(
			String attrName) {
		return new AttributeStoreBindingEvent(
				ForkingContextAdapter.wrapImpl(this), attrName);
	}

	protected final boolean isInterestedAttributeStoreType(String typeName) {
		return typeName.equals(ForkingContext.class.getName());
	}

	protected final SipApplicationSessionImpl getSipApplicationSessionImpl() {
		return sasImpl;
	}

	public final void addSession(SipSessionImpl sipSessionImpl) {
		sessionMapById.put(sipSessionImpl.getId(), sipSessionImpl);
	}

	public void removeSession(SipSessionImpl session) {
		sessionMapById.remove(session.getId());
	}

	/**
	 * Returns the session previously mapped to the dialog id, or null both when there was none and
	 * when ss is not a member, in which case nothing is stored.
	 */
	public SipSessionImpl addSession(String dialogId, SipSessionImpl ss) {
		if (sessionMapById.get(ss.getId()) != null) {
			return sessionMapByDialogId.put(dialogId, ss);
		}
		return null;
	}

	/**
	 * The index tracker is told of the removal even when no mapping existed and old is null.
	 */
	public boolean removeSession(String dialogId) {
		SipSessionImpl old = sessionMapByDialogId.remove(dialogId);
		if (DEBUG.isEnabled()) {
			if (old != null) {
				com.bea.wcp.sip.util.Debug.say("removed session: id = " + dialogId);
			} else {
				com.bea.wcp.sip.util.Debug.say("didn't find session in removeSession: id = "
						+ dialogId);
			}
		}
		sasImpl.getCallState().getIndexTracker().sessionRemoved(dialogId, old);
		return old != null;
	}

	public SipSessionImpl getSessionByDialogId(String dialogId) {
		return sessionMapByDialogId.get(dialogId);
	}

	/**
	 * Cases are tried in order: a 100 response, a response to a non-initial request, or a CANCEL
	 * response stays on the request's session. Next, a session already mapped to the response's
	 * dialog id wins. With no dialog mapped yet, the request's session takes the response.
	 * Otherwise the response opens a further fork, so a derived session gets it along with the
	 * client transaction.
	 */
	public SipSessionImpl getOrDeriveSipSession(SipServletResponseImpl resp) {
		SipSessionImpl reqSession = getValidSession(resp);

		if (resp.getStatus() == 100) {
			return reqSession;
		}

		if (!resp.getRequest().isInitial()) {
			return reqSession;
		}

		if (resp.isCancel()) {
			return reqSession;
		}

		SipSessionImpl associated = getSessionByDialogId(resp
				.getDialogId(false));
		if (associated != null) {
			return associated;
		}

		if (sessionMapByDialogId.isEmpty()) {
			// no dialog registered in this ForkingContext yet
			return reqSession;
		}

		// reqSession may be the fallback member from getValidSession; null is returned when even
		// that is missing or invalid.
		if (reqSession == null || !reqSession.isValid()) {
			// the original SipSession is no longer valid
			return null;
		}

		SipSessionImpl derived = reqSession.createDerivedSession(false);
		reqSession.moveClientTransaction(derived, resp);
		// A fork that appears after terminateDialogs started inherits the same termination
		// listener.
		if (isTerminateInitiated()) {
			derived.setDialogTerminationInitiated(getTerminationListener());
		}

		return derived;
	}

	/**
	 * When the request's own session is gone or invalid, any member session is used instead,
	 * chosen by HashMap iteration order.
	 */
	private SipSessionImpl getValidSession(SipServletResponseImpl resp) {
		SipSessionImpl reqSession = (SipSessionImpl) resp.getRequest()
				.getSession();
		if (reqSession != null && reqSession.isValid()) {
			return reqSession;
		}
		// fall back to any session in sessionMapById
		if (!sessionMapById.isEmpty()) {
			SipSessionImpl validSession = sessionMapById.values().iterator()
					.next();
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("ForkingContext getValidSession:" + validSession);
			}
			return validSession;
		}
		return null;
	}

	/**
	 * Only a failure (status 300 or more) to the initial request with two or more members does
	 * anything. For example, a 486 on one of three sessions leaves that session alone and resets
	 * or terminates the other two: mode 4 sessions are reset, all others terminated.
	 */
	public void advanceStateOnResponse(SipServletResponseImpl res) {
		if (!res.getRequest().isInitial()) {
			return;
		}
		if (res.getStatus() < 300) {
			// success
			return;
		}

		if (sessionMapById.size() <= 1) {
			// nothing to do here
			return;
		}

		for (SipSessionImpl session : sessionMapById.values()) {
			if (session.getId().equals(res.getSession().getId())) {
				// this one already matched.
				continue;
			}

			// mode 4: session still establishing
			if (session.getMode() == 4) {
				// if we have an outstanding transaction, reset and wait...
				session.resetState();
			} else {
				session.terminateUselessSession();
			}
		}
	}

	/**
	 * Null once the session whose id equals the context id has been removed.
	 */
	public SipSessionImpl getPrimarySession() {
		return sessionMapById.get(id);
	}

	/**
	 * Fields must be read in exactly the order writeExternal writes them, with the parent store
	 * last.
	 */
	public final void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		SerializationUtils.readHashMap(sessionMapById, in);
		SerializationUtils.readHashMap(sessionMapByDialogId, in);
		sasImpl = (SipApplicationSessionImpl) in.readObject();
		id = (String) in.readObject();
		terminateInitiated = in.readBoolean();
		termListener = (AutomaticProcessingListener) in.readObject();
		super.readExternal(in);
	}

	public final void writeExternal(ObjectOutput out) throws IOException {
		SerializationUtils.writeMap(sessionMapById, out);
		SerializationUtils.writeMap(sessionMapByDialogId, out);
		out.writeObject(sasImpl);
		out.writeObject(id);
		out.writeBoolean(terminateInitiated);
		out.writeObject(termListener);
		super.writeExternal(out);
	}

	public final String getId() {
		return id;
	}

	public final String getApplicationSessionId() {
		return sasImpl.getIdPrefix();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id=[");
		sb.append(this.id);
		sb.append("]");
		return sb.toString();
	}

}
