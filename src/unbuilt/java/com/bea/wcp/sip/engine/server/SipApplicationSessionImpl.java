/*
 * Implements a SIP application session that groups the SIP sessions and converged HTTP sessions of
 * one call state, holds attributes and servlet timers, and manages its own expiry. The constructor
 * derives the ids, registers with the CallState, schedules an expiry timer through it and fires
 * the created event. setLastAccessed and setExpires reschedule that timer, capped by the
 * configured maximum lifetime; when it fires, TimeoutTask calls timeout(), which fires the expired
 * event and then invalidates. invalidate() removes attributes, fires the destroyed event,
 * invalidates child sessions, cancels timers and finally marks the session invalid, after which
 * most public methods throw IllegalStateException. Listener callbacks run with the context's
 * environment pushed onto the current thread and popped in a finally block.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.ConvergedHttpSessionAdapter;
import com.bea.wcp.sip.engine.ServletTimerAdapter;
import com.bea.wcp.sip.engine.SipApplicationSessionAdapter;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.i18n.SessionLogger;
import com.bea.wcp.sip.management.internal.SipApplicationRuntime;
import com.bea.wcp.sip.util.IDUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.sip.ServletTimer;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionActivationListener;
import javax.servlet.sip.SipApplicationSessionAttributeListener;
import javax.servlet.sip.SipApplicationSessionBindingEvent;
import javax.servlet.sip.SipApplicationSessionBindingListener;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipApplicationSessionListener;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TimerListener;
import javax.servlet.sip.URI;

import weblogic.utils.Debug;

public final class SipApplicationSessionImpl implements
		SipApplicationSession, Serializable {
	
	/**
	 * Read once at class load; guards the session lifecycle debug output below.
	 */
	private static final boolean DEBUG = Debug.getCategory("wlss.SipSession")
			.isEnabled();

	/**
	 * Read once at class load; guards debug output when servlet timers fire.
	 */
	private static final boolean timerDebug = Debug.getCategory("wlss.Timer")
			.isEnabled();

	/**
	 * Shared by all instances; holds class names of non-serializable attribute values so the
	 * warning is logged only once per class. Accessed only under its own lock in
	 * recordUnserializableClass.
	 */
	private static final Set unserializableAttrSet = new HashSet();

	/**
	 * Event codes handed to fireEvent; its switch matches them with the literal values 1 to 4, so
	 * both must change together.
	 */
	private static final int EVENT_CREATED = 1;

	private static final int EVENT_EXPIRED = 2;

	private static final int EVENT_DESTROYED = 3;

	private static final int EVENT_READY_TO_INVALIDATE = 4;

	/**
	 * Filled only from setAttribute, and only when replication is enabled; each add and successful
	 * remove is reported to the call state.
	 */
	private final List<SipApplicationSessionActivationListener> appActivationListeners = new ArrayList<SipApplicationSessionActivationListener>();

	/**
	 * Cleared only as the last step of invalidate(boolean); checkValid throws once it is false.
	 */
	private boolean valid = true;

	private final long created;

	private transient SipApplicationSessionAdapter facade;

	/**
	 * -1 means no expiry timer is scheduled. timeout() sets it back to -1 before firing the
	 * expired event, so a listener that calls setExpires leaves a new id behind that can be
	 * detected.
	 */
	private int expiryTimerId = -1;

	private final ArrayList<SipSessionImpl> sessions = new ArrayList<SipSessionImpl>(
			2);

	/**
	 * Created lazily on the first addSession(ConvergedHttpSessionAdapter); may stay null, so every
	 * reader checks for null.
	 */
	private ArrayList<ConvergedHttpSessionAdapter> httpSessions;

	private final HashMap<String, SipSessionImpl> sessionById = new HashMap<String, SipSessionImpl>(
			2);

	/**
	 * Created lazily by setAttribute and set back to null by invalidate; null means no attributes.
	 */
	private HashMap<String, Object> attributes;

	/**
	 * Not serialized; getContext looks it up again by contextName whenever it is null.
	 */
	private transient CanaryContext context;

	/**
	 * Raw list of ServletTimerImpl, created lazily by addTimer; isReadyToInvalidate treats a
	 * non-empty list as pending work.
	 */
	private List timers;

	private final String id; // identifier for use outside of container

	private final String idPrefix; // identifier for use inside of container

	/**
	 * Stays 0 until setLastAccessed is called; processInvalidationWhenReady never auto-invalidates
	 * a session whose value is still 0.
	 */
	private long lastAccessed;

	/**
	 * A value of zero or less means no expiry; otherwise it is converted to milliseconds in
	 * scheduleExpiryTimer.
	 */
	private int deltaMinutes; // user requested expiry time (in minutes)

	/**
	 * Defaults to true; the constructor turns it off for JSR 116 applications.
	 */
	private boolean invalidateWhenReady = true;

	private final boolean isVersion_1_0;

	private final CallState callState;

	/**
	 * Kept so the transient context can be found again through the call state's container.
	 */
	private final String contextName;

	public boolean isVersion_1_0() {
		return isVersion_1_0;
	}

	/**
	 * In minutes, as the arithmetic in setExpires and setLastAccessed shows; -1 disables every
	 * lifetime cap in this class. Read once when the class loads.
	 */
	private static int maxAppSessionLifeTime = ServerConfig.getSipServerBean()
			.getMaxApplicationSessionLifetime();;

	/**
	 * A single Runnable reused for every expiry schedule; it is a serializable inner class, so it
	 * is written out together with its enclosing session.
	 */
	private final TimeoutTask task;

	public SipApplicationSessionImpl(CanaryContext cc, CallState cs) {
		this(cc, cs, false);
	}

	/**
	 * Throws TooManySessionException when the context refuses more sessions, and
	 * IllegalArgumentException when the context timeout exceeds the maximum lifetime; forceCreate
	 * makes a fresh id even when the call id already carries an app-session key.
	 */
	public SipApplicationSessionImpl(CanaryContext cc, CallState cs,
			boolean forceCreate) {
		this.task = new TimeoutTask();
		this.created = System.currentTimeMillis();

		// Checked first, so a refused creation fires no events and changes no counters.
		if (!cc.canCreateSession())
			throw new TooManySessionException(
					"Cannot create SIP application session");

		String callStateId = cs.getCallId();

		boolean isCreatedFromAppSessionKey = IDUtils
				.isCreatedFromAppSessionKey(callStateId);
		// A call id produced by IDUtils as an app-session key is reused as both the id and the
		// prefix; otherwise a new prefix is made and combined with the call id and this server's
		// cluster id.
		if (isCreatedFromAppSessionKey && (!forceCreate)) {
			// id created from idutils
			this.idPrefix = callStateId;
			this.id = callStateId;
		} else {
			this.idPrefix = IDUtils.createAppIdPrefix();
			String clusterId = SipService.getService().getSipServer()
					.getSipServerRuntimeMBean().getClusterIdHexString();
			this.id = IDUtils
					.createAppSessionIdFromCallStateId(callStateId, idPrefix,
							clusterId);
		}

		this.context = cc;
		this.contextName = cc.getDeployedName();

		this.callState = cs;

		// JSR 116 applications are not invalidated automatically by default
		if (context.isJsr116Application()) {
			this.isVersion_1_0 = true;
			this.invalidateWhenReady = false;
		} else {
			this.isVersion_1_0 = false;
		}

		if (DEBUG)
			Debug.say("<init>. id=[" + id + "], context=["
					+ cc.getDeployedName() + "]");

		// Example: a maximum of 60 and a context timeout of 120 throws here, before the session is
		// added to the call state or any timer is scheduled.
		if ((maxAppSessionLifeTime != -1)
				&& (cc.getSessionTimeout() > maxAppSessionLifeTime)) {
			throw new IllegalArgumentException("Can not set a session timeout ["
					+ cc.getSessionTimeout()
					+ "] higher than max application session"
					+ " life time [" + maxAppSessionLifeTime + "]");
		}
		// The session is added to its call state before the expiry timer is scheduled through that
		// same call state, and before listeners get the created event.
		cs.addApplicationSession(this);
		deltaMinutes = cc.getSessionTimeout();
		scheduleExpiryTimer();

		fireEvent(EVENT_CREATED);

		// Keep runtime statistics updated.
		SipService.getSipServerRuntime().appSessionCreated();
		if (cc.getSipApplicationRuntime() != null) {
			cc.getSipApplicationRuntime().appSessionCreated();
		}
	}

	String getDeployedName() {
		return this.contextName;
	}

	public CallState getCallState() {
		return this.callState;
	}

	public String getId() {
		return this.id;
	}

	public String getApplicationName() {
		return getContext().getApplicationName();
	}

	public String getIdPrefix() {
		return this.idPrefix;
	}

	/**
	 * Throws IllegalStateException after invalidation, unlike getLastAccessedTime.
	 */
	public long getCreationTime() {
		checkValid();
		return this.created;
	}

	// Last accessed is when something has happened to this app session
	// or any of its subordinate sessions.
	public long getLastAccessedTime() {
		return this.lastAccessed;
	}

	/**
	 * Returns Long.MIN_VALUE when no expiry timer exists or the call state has no information for
	 * it, 0 when no expiry is requested, and otherwise the time stored by the call state for the
	 * scheduled timer.
	 */
	public long getExpirationTime() {
		checkValid();
		if (this.expiryTimerId == -1)
			return Long.MIN_VALUE;
		if (deltaMinutes <= 0)
			return 0;
		CallState.TimerInfo timer = getCallState().getTimerInfo(
				this.expiryTimerId);
		if (timer != null) {
			return timer.getTime();
		} else {
			return Long.MIN_VALUE;
		}
	}

	/**
	 * Every access reschedules the expiry timer, so the countdown restarts from now. With a
	 * maximum lifetime the delay is cut to the minutes left: max 60, created 50 minutes ago and
	 * delta 30 give possibleDelay 10, so deltaMinutes becomes 10 and stays reduced for later
	 * calls.
	 */
	void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
		// always call scheduleExpiryTimer();
		if (maxAppSessionLifeTime != -1) {
			int passed = timePassed();
			int possibleDelay = (maxAppSessionLifeTime - passed);
			// A session older than the maximum lifetime gives a negative value, clamped here to
			// zero.
			possibleDelay = possibleDelay < 0 ? 0 : possibleDelay;
			deltaMinutes = deltaMinutes < possibleDelay ? deltaMinutes
					: possibleDelay;
		}
		scheduleExpiryTimer();
	}

	/**
	 * Return the number of minutes that have passed since this Application
	 * Session was created.
	 */
	private int timePassed() {
		long now = System.currentTimeMillis();
		// Floors the elapsed minutes: 119,000 ms is 1.98 minutes and counts as 1.
		return (int) Math.floor(((double) (now - this.created)) / (1000 * 60));
	}

	/**
	 * Returns the minutes actually granted. With a maximum lifetime set, a request of zero or less
	 * is refused with 0, and a session already past its limit also gets 0, with the expiry timer
	 * left as it was in both cases. Without a maximum lifetime, 0 or -1 removes expiry and the
	 * caller gets Integer.MAX_VALUE.
	 */
	public int setExpires(int deltaMin) {
		checkValid();
		if ((deltaMin <= 0) && (maxAppSessionLifeTime != -1)){
			// no unlimited expiry when a maximum lifetime is configured
			return 0;
		}
		if (maxAppSessionLifeTime != -1) {
			long maxMillis = this.created + maxAppSessionLifeTime * 60L * 1000L;
			long nowMillis = System.currentTimeMillis();
			if (nowMillis > maxMillis)
				return 0;
			// Integer division truncates, and the +1 rounds up. Example: 29.5 minutes left is
			// 1,770,000 ms, giving 29 + 1 = 30, so a request for 45 is granted 30.
			int maxExtendMinutes = (int) ((maxMillis - nowMillis) / (60 * 1000)) + 1;
			if (deltaMin > maxExtendMinutes)
				deltaMin = maxExtendMinutes;
		}

		if (DEBUG)
			Debug.say("setExpires: id=[" + this.id + "], =[" + deltaMin + "]");
		deltaMinutes = deltaMin;
		scheduleExpiryTimer();

		return ((deltaMin == 0) || (deltaMin == -1)) ? Integer.MAX_VALUE
				: deltaMin;
	}

	/**
	 * Cancels any existing expiry timer first, so at most one is scheduled for this session. The
	 * long multiplication keeps large values from overflowing: 30 minutes become 1,800,000 ms.
	 */
	private void scheduleExpiryTimer() {
		if (this.expiryTimerId != -1) {
			this.callState.cancelTimer(this.expiryTimerId);
		}
		if (deltaMinutes <= 0) { // if deltaMinutes == 0 || -1, indicates that
									// app
									// has no default timeout or user requests no
									// timeout
			this.expiryTimerId = this.callState.scheduleTimer(task, -1);
		} else {
			// delta is in milliseconds
			this.expiryTimerId = this.callState.scheduleTimer(task,
					deltaMinutes * 60L * 1000L);
		}
	}

	/**
	 * Resetting the id to -1 makes a repeated call do nothing and makes getExpirationTime return
	 * Long.MIN_VALUE.
	 */
	public void cancelExpiryTimer() {
		if (this.expiryTimerId != -1) {
			this.callState.cancelTimer(this.expiryTimerId);
			this.expiryTimerId = -1;
		}
	}

	/**
	 * Run by TimeoutTask when the expiry timer fires; does nothing if the session was already
	 * invalidated.
	 */
	private void timeout() {
		if (this.valid) {
			// Cleared before the event so the check below can tell whether a listener rescheduled
			// expiry.
			expiryTimerId = -1;

			fireEvent(EVENT_EXPIRED);
			if (expiryTimerId == -1) { // if this.expiryTimerId gets reset
										// within
										// fireEvent,
										// then user wants the session to stick
										// around
										// for another time period
				invalidate();
			}

		}
	}

	public void invalidate() {
		invalidate(true);
	}

	/**
	 * Child SIP sessions that are already invalid are ignored. Returns false when any valid child
	 * is not ready or any servlet timer remains; a null timer list counts as no timers.
	 */
	public boolean isReadyToInvalidate() {
		checkValid();
		// check to make sure that the SipSessions are not
		// currently having any outstanding requests or responses
		if (!this.sessions.isEmpty()) {
			for (SipSessionImpl sipSession : this.sessions) {
				if (sipSession.isValid()) {
					if (!sipSession.isReadyToInvalidate()) {
						return false;
					}
				}
			}
		}
		if (timers != null)
			return this.timers.isEmpty();
		return true;
	}

	public void setInvalidateWhenReady(boolean b) {
		checkValid();
		invalidateWhenReady = b;
	}

	public boolean getInvalidateWhenReady() {
		checkValid();
		return invalidateWhenReady;
	}

	/**
	 * Works on a copy of the list, so sessions added or removed while the loop runs don't affect
	 * it.
	 */
	public void processSipSessionInvalidationWhenReady() {
		if (DEBUG)
			Debug.say("===== processSipSessionInvalidationWhenReady [" + getId()
					+ "]");
		ArrayList<SipSessionImpl> currentSipSessions = (ArrayList) sessions
				.clone();
		for (SipSessionImpl sipSession : currentSipSessions) {
			sipSession.processInvalidationWhenReady();
		}
	}

	/**
	 * Auto-invalidates only when the session is valid, it and every child SIP session allow
	 * invalidate-when-ready, nothing is pending, and it has been accessed at least once. A
	 * listener of the ready-to-invalidate event may invalidate the session, clear the flag or
	 * start work, so the conditions are checked again before invalidate().
	 */
	public void processInvalidationWhenReady() {
		if (DEBUG)
			Debug.say("===== processInvalidationWhenReady [" + getId() + "]");

		if (!isValid())
			return;

		if (!getInvalidateWhenReady()) {
			return;
		} else {
			for (SipSessionImpl sipSession : this.sessions) {
				if (!sipSession.getInvalidateWhenReady()) {
					return;
				}
			}
		}

		if (isValid() && isReadyToInvalidate()
				&& (getLastAccessedTime() != 0)) {
			if (DEBUG)
				Debug.say(" ====== container will automatically invalidate SipApplicationSession ["
						+ getId() + "]");
			fireEvent(EVENT_READY_TO_INVALIDATE);
			if (isValid() && getInvalidateWhenReady()
					&& isReadyToInvalidate()) {
                invalidate();
			}
		}
	}

	/**
	 * Order matters: attributes are removed while the session is still valid, because
	 * removeAttribute calls checkValid, and their unbound and removed callbacks run first,
	 * followed by the destroyed event. Child sessions, timers and counters come next, and valid is
	 * cleared last. Passing false skips removing this session from the call state.
	 */
	public void invalidate(boolean remove) {
		checkValid();

		if (DEBUG)
			Debug.say("invalidating appSession=[" + id + "], # of SIP sessions=["
					+ sessions.size() + "], # of HTTP sessions=["
					+ (httpSessions == null ? 0 : httpSessions.size()) + "]");

		if (this.attributes != null) {
			// Iterates a copy of the key set, since removeAttribute removes entries from the map.
			List<String> names = new ArrayList<String>(this.attributes.keySet());
			for (String name : names) {
				removeAttribute(name);
			}
			this.attributes = null;
		}
		fireEvent(EVENT_DESTROYED);

		// invalidating sessions
		invalidateSessions();

		if (remove)
			callState.removeApplicationSession(getIdPrefix());

		// timer stuff
		cancelExpiryTimer();
		if (this.timers != null) {
			cancelTimers(this.timers);
		}

		// we no longer exist
		if (SipService.getSipServerRuntime() != null) {
			SipService.getSipServerRuntime().appSessionDestroyed();
		}
		if (getContext() != null) {
			SipApplicationRuntime runtime = getContext()
					.getSipApplicationRuntime();
			if (runtime != null) {
				runtime.appSessionDestroyed();
			}
		}
		
		this.sessions.clear();
		if (this.httpSessions != null) {
			this.httpSessions.clear();
		}
		
		this.sessionById.clear();
		this.timers = null;
		this.context = null;
		this.valid = false;
	}

	/**
	 * Each child SIP session is invalidated with false; a failure is logged and the loop goes on
	 * with the next session.
	 */
	private void invalidateSessions() {
		for (SipSessionImpl s : this.sessions) {
			try {
				s.invalidate(false);
			} catch (Throwable e) {
				SessionLogger.logFailedToInvalidateSession(this.id, e);
			}
		}
		if (httpSessions != null) {
			for (ConvergedHttpSessionAdapter session : this.httpSessions) {
				try {
					session.invalidate();
				} catch (Throwable e) {
					SessionLogger.logFailedToInvalidateSession(this.id, e);
				}
			}
		}
	}

	/**
	 * Every entry is cast to ServletTimerImpl, so the list must hold only that type.
	 */
	private static void cancelTimers(List timers) {
		Iterator iter = timers.iterator();
		while (iter.hasNext()) {
			ServletTimerImpl timer = (ServletTimerImpl) iter.next();
			timer.cancelTimer();
		}
	}

	/**
	 * Adds without checking for duplicates; removal takes out the first equal entry.
	 */
	void addSession(SipSessionImpl s) {
		this.sessions.add(s);
	}

	void removeSession(SipSessionImpl s) {
		this.sessions.remove(s);
	}

	public void addSession(ConvergedHttpSessionAdapter s) {
		if (this.httpSessions == null) {
			this.httpSessions = new ArrayList<ConvergedHttpSessionAdapter>(1);
		}
		this.httpSessions.add(s);
	}

	public void removeSession(ConvergedHttpSessionAdapter s) {
		if (this.httpSessions != null) {
			this.httpSessions.remove(s);
		}
	}

	/**
	 * Iterates over a new list with the SIP sessions first and then the HTTP sessions; throws once
	 * the session is invalidated.
	 */
	public Iterator getSessions() {
		return getSessionList().iterator();
	}

	/**
	 * Accepts only exactly "SIP" or "HTTP"; any other value throws IllegalArgumentException.
	 */
	public Iterator getSessions(String protocol) {
		if (protocol == null)
			throw new NullPointerException("protocol should not be null");
		return getSessionList(protocol).iterator();
	}

	/**
	 * Linear search of the SIP sessions by id; returns null when none matches.
	 */
	public SipSession getSipSession(String s) {
		checkValid();

		for (SipSessionImpl session : this.sessions) {
			if (s.equals(session.getId()))
				return session;
		}
		return null;
	}

	/**
	 * Looks up by id among the SIP or HTTP sessions; any other protocol value gives null.
	 */
	public Object getSession(String id, Protocol protocol) {
		checkValid();
		if (SipApplicationSession.Protocol.SIP.equals(protocol)) {
			return getSipSession(id);
		} else if (SipApplicationSession.Protocol.HTTP.equals(protocol)) {
			if (this.httpSessions != null) {
				for (ConvergedHttpSessionAdapter session : this.httpSessions) {
					if (id.equals(session.getId()))
						return session;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a new list, so the caller may change it without touching this session.
	 */
	public ArrayList getSessionList() {
		checkValid();
		ArrayList tmp = new ArrayList(this.sessions);
		if (this.httpSessions != null) {
			tmp.addAll(this.httpSessions);
		}
		return tmp;
	}

	private ArrayList getSessionList(String protocol) {
		checkValid();

		if (protocol == null)
			return sessions;
		boolean sipProtocol = "SIP".equals(protocol);
		boolean httpProtocol = false;
		if (!sipProtocol)
			httpProtocol = "HTTP".equals(protocol);

		if (sipProtocol)
			return new ArrayList(sessions);
		if (httpProtocol)
			return (this.httpSessions != null) ? new ArrayList(this.httpSessions)
					: new ArrayList();
		throw new IllegalArgumentException(
				"protocol must be either 'SIP' or 'HTTP'");
	}

	/**
	 * Throws IllegalArgumentException for a non-SIP URI; otherwise sets a sipappsessionid
	 * parameter built from idPrefix and the call id, plus a wlsscid parameter carrying the cluster
	 * id.
	 */
	public void encodeURI(URI uri) {
		checkValid();
		if (!uri.isSipURI()) {
			throw new IllegalArgumentException("Not a SIP URI: " + uri);
		}
		SipURI sipUri = (SipURI) uri;
		sipUri.setParameter("sipappsessionid", IDUtils.createAppSessionParam(
				idPrefix, getCallState().getCallId()));
		sipUri.setParameter("wlsscid", SipService.getService().getSipServer()
				.getSipServerRuntimeMBean().getClusterIdHexString());
	}

	/**
	 * Values are stored possibly wrapped and unwrapped here on the way out; returns null when no
	 * attributes exist or the name is absent.
	 */
	public Object getAttribute(String name) {
		checkValid();
		Object ret = ((this.attributes != null) ? this.attributes.get(name)
				: null);
		if (ret != null)
			ret = SessionAttributeWrapUtil.unwrapAttributeIfNeeded(name, ret);
		return ret;
	}

	/**
	 * Iterates the map's own key set, or an empty set when there are no attributes.
	 */
	public Iterator<String> getAttributeNames() {
		checkValid();
		return this.attributes != null ? this.attributes.keySet().iterator()
				: Collections.EMPTY_SET.iterator();
	}

	public void setAttribute(String name, Object attr) {
		checkValid();
		Object oldval = getAttribute(name);
		// If the same instance or an equal value is set again, the old value
		// stays bound and no binding/activation callbacks are repeated.
		boolean sameInstance = false;
		if (oldval != null) {
			// Equal values count as the same: identity first, otherwise matching hashCode and then
			// equals.
			sameInstance = oldval == attr
					|| (oldval.hashCode() == attr.hashCode() && oldval
							.equals(attr));
			// A different old value is removed first, so its valueUnbound and attributeRemoved
			// callbacks run before the new value is bound.
			if (!sameInstance)
				removeAttribute(name);
		}
		// The wrapped form is what gets checked for serializability and stored.
		attr = SessionAttributeWrapUtil.wrapAttributeIfNeeded(name, attr);
		checkSerializableValue(name, attr, "SipApplicationSession");

		if (!sameInstance && attr instanceof SipApplicationSessionBindingListener) {
			((SipApplicationSessionBindingListener) attr)
					.valueBound(bindEvent(name));
		}

		if (ServerConfig.isReplicationEnabled() && !sameInstance
				&& (attr instanceof SipApplicationSessionActivationListener)) {
			addActivationListener((SipApplicationSessionActivationListener) attr);
		}

		if (this.attributes == null) {
			this.attributes = new HashMap<String, Object>();
		}
		this.attributes.put(name, attr);
		// An existing old value gives attributeReplaced, even when it was equal to the new one; a
		// first value gives attributeAdded.
		if (oldval != null) {
			fireAttributeReplaced(name);
		} else {
			fireAttributeAdded(name);
		}
	}

	/**
	 * Serializable values pass at once. Otherwise the context must be started, or
	 * IllegalStateException is thrown; distributable applications and local serialization reject
	 * the value with IllegalArgumentException; if neither applies, a warning is logged the first
	 * time each class is seen.
	 */
	void checkSerializableValue(String name, Object attr, String sessionType) {
		if (attr instanceof Serializable) {
			return;
		}

		CanaryContext ctx = getContext();

		if ((ctx == null) || !ctx.isStarted()) {
			throw new IllegalStateException("Context destroyed");
		}

		if (ctx.isDistributable()) {
			throw new IllegalArgumentException(
					"Attribute must be serializable for distributable application: "
							+ name);
		}

		if (LocalCallStateManager.isLocalSerializationEnabled()) {
			throw new IllegalArgumentException(
					"Attribute must be serializable when local serialization is enabled :"
							+ name);
		} else {
			// log warning

			String cname = attr.getClass().getName();
			if (recordUnserializableClass(cname)) {
				SessionLogger.logNonSerializableObject(cname, name, sessionType);
			}
		}
	}

	/*
	 * Returns true if class is not in set; else false
	 */
	private static boolean recordUnserializableClass(String cname) {
		// Locked because the set is static and shared by every session and thread.
		synchronized (unserializableAttrSet) {
			if (unserializableAttrSet.contains(cname)) {
				return false;
			}

			unserializableAttrSet.add(cname);

			return true;
		}
	}

	/**
	 * The event carries the adapter from wrapMe rather than this object.
	 */
	private SipApplicationSessionBindingEvent bindEvent(String name) {
		return new SipApplicationSessionBindingEvent(wrapMe(), name);
	}

	/**
	 * A null name, an absent attribute map or an unknown name returns quietly with no callbacks.
	 */
	public void removeAttribute(String name) {
		checkValid();

		if (name == null)
			return;

		if (this.attributes == null)
			return;

		Object value = this.attributes.remove(name);
		if (value != null) {
			if (value instanceof SipApplicationSessionBindingListener) {
				((SipApplicationSessionBindingListener) value)
						.valueUnbound(bindEvent(name));
			}

			if (ServerConfig.isReplicationEnabled()
					&& value instanceof SipApplicationSessionActivationListener) {
				removeActivationListener((SipApplicationSessionActivationListener) value);
			}

			fireAttributeRemoved(name);
		}
	}

	/**
	 * Throws once the session is invalidated; the list is created on the first timer.
	 */
	void addTimer(ServletTimerImpl timer) {
		checkValid();

		if (this.timers == null)
			this.timers = new LinkedList();
		this.timers.add(timer);
	}

	/**
	 * Does no validity check; after invalidation the list is null and the call does nothing.
	 */
	void removeTimer(ServletTimerImpl timer) {
		if (this.timers != null)
			this.timers.remove(timer);
	}

	public Collection<ServletTimer> getTimers() {
		checkValid();

		List tl = (this.timers != null) ? this.timers : Collections.EMPTY_LIST;
		// An unmodifiable view over the live list, so timers added later show up through it.
		return Collections.unmodifiableCollection(tl);
	}

	/**
	 * The null check comes before the validity check; timers are searched linearly by id.
	 */
	public ServletTimer getTimer(String s) {
		if (s == null)
			throw new NullPointerException("id should not be null");
		checkValid();
		for (ServletTimer timer : getTimers()) {
			if (s.equals(timer.getId()))
				return timer;
		}
		return null;
	}

	public boolean isValid() {
		return this.valid;
	}

	/**
	 * Inserts ";sipappsessionid=<id>" before the first path parameter, or appends it when there is
	 * none. Example: "/app;jsessionid=x" becomes "/app;sipappsessionid=ID;jsessionid=x". The query
	 * and anchor are added back, and the port is kept only when the URL gives one explicitly.
	 */
	public URL encodeURL(URL url) {
		checkValid();
		if (url == null)
			throw new IllegalArgumentException("url was null");
		String queryString = url.getQuery();
		String anchor = url.getRef();
		StringBuilder path = new StringBuilder(url.getPath());
		StringBuilder param = new StringBuilder();
		param.append(';');
		param.append("sipappsessionid").append('=');
		param.append(getId());
		int semicolon = path.indexOf(";");
		if (semicolon != -1)
			path.insert(semicolon, param);
		else
		{
			path.append(param);
		}
		if (queryString != null)
			path.append('?').append(queryString);
		if (anchor != null)
			path.append('#').append(anchor);
		int port = url.getPort();
		try {
			URL result;
			if (port > 0)
				result = new URL(url.getProtocol(), url.getHost(), port, path
						.toString());
			else
				result = new URL(url.getProtocol(), url.getHost(), path
						.toString());
			return result;
		} catch (MalformedURLException e) {
			// Wraps the checked exception so callers need not handle it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called when a servlet timer of this session fires. Does nothing without timer listeners or a
	 * started context; each listener gets the adapter-wrapped timer, and a failure is logged
	 * without stopping the others. When the session is still valid and has no timers left,
	 * automatic invalidation is tried.
	 */
	void timeout(ServletTimerImpl timer) {
		TimerListener[] listeners = getTimerListeners(timer);
		if ((listeners == null) || (listeners.length == 0)) {
			if (timerDebug)
				Debug.say("No timer listener found");
			return;
		}
		CanaryContext context = getContext();
		if ((context == null) || (!context.isStarted())) {
			return;
		}

		Thread thread = Thread.currentThread();
		ClassLoader cl = context.pushEnvironment(thread);
		try {
			for (int i = 0; i < listeners.length; i++) {
				try {
					if (timerDebug)
						Debug.say("Calling timeout on " + listeners[i]);
					listeners[i].timeout(ServletTimerAdapter.wrapImpl(timer));
				} catch (Throwable e) {
					Debug.say("Failed to invoke timer " + e);
				}
			}
			if (isValid() && timers.isEmpty()) {
				processInvalidationWhenReady();
			}
		} finally {
			CanaryContext.popEnvironment(thread, cl);
		}
	}

	private TimerListener[] getTimerListeners(ServletTimerImpl timer) {
		CanaryContext ctx = getContext();
		if ((ctx != null)
				&& (ctx.getState() == CanaryContext.State.INITIAL_ACTIVATED)) {
			// timer fired while the context is still being activated
			timer.clone();
		}

		// Returns null when there is no context, it is not started, or it has no timer listeners,
		// so callers test only for null or empty.
		if ((ctx == null) || (!ctx.isStarted()))
			return null;

		TimerListener[] l = ctx.getTimerListeners();
		if ((l == null) || (l.length <= 0))
			l = null;
		return l;
	}

	/**
	 * Looks the context up again through the call state's container when the field is null; may
	 * still return null if nothing is deployed under that name.
	 */
	public CanaryContext getContext() {
		if (this.context == null) {
			this.context = ((CanaryContext) getCallState()
					.getContainer().getContextByDeployedName(contextName));
		}
		return this.context;
	}

	/**
	 * Requires a started context and a valid session, since getSessions checks validity; each SIP
	 * session fires its own activation callbacks under the context's environment.
	 */
	public void fireSipSessionsDidActivate() {
		CanaryContext context = getContext();
		if ((context == null) || (!context.isStarted()))
			return;
		Thread thread = Thread.currentThread();
		ClassLoader cl = context.pushEnvironment(thread);
		try {
			Iterator it = getSessions("SIP");
			while (it.hasNext()) {
				SipSessionImpl session = (SipSessionImpl) it.next();
				session.fireDidActivate();
			}
		} finally {
			CanaryContext.popEnvironment(thread, cl);
		}
	}

	public void fireSipSessionsWillPassivate() {
		CanaryContext context = getContext();
		if ((context == null) || (!context.isStarted()))
			return;
		Thread thread = Thread.currentThread();
		ClassLoader cl = context.pushEnvironment(thread);
		try {
			Iterator it = getSessions("SIP");
			while (it.hasNext()) {
				SipSessionImpl session = (SipSessionImpl) it.next();
				session.fireWillPassivate();
			}
		} finally {
			CanaryContext.popEnvironment(thread, cl);
		}
	}

	/**
	 * One event is built and shared by all listeners; a failing listener is logged and the rest
	 * still run.
	 */
	public void fireSipApplicationSessionsDidActivate() {
		if (this.appActivationListeners.size() == 0)
			return;
		SipApplicationSessionEvent event = new SipApplicationSessionEvent(
				wrapMe());
		for (SipApplicationSessionActivationListener listener : this.appActivationListeners) {
			try {
				listener.sessionDidActivate(event);
			} catch (Throwable e) {
				SessionLogger
						.logFailedToFireSipApplicationSessionActivationListenerEvent(
								"sessionDidActivate", e);
			}
		}
	}

	public void fireSipApplicationSessionsWillPassivate() {
		if (this.appActivationListeners.size() == 0)
			return;
		SipApplicationSessionEvent event = new SipApplicationSessionEvent(
				wrapMe());
		for (SipApplicationSessionActivationListener listener : this.appActivationListeners) {
			try {
				listener.sessionWillPassivate(event);
			} catch (Throwable e) {
				SessionLogger
						.logFailedToFireSipApplicationSessionActivationListenerEvent(
								"sessionWillPassivate", e);
			}
		}
	}

	/**
	 * ArrayList.add always returns true, so each addition is reported to the call state,
	 * duplicates included; removal is reported only when an entry was found.
	 */
	private void addActivationListener(
			SipApplicationSessionActivationListener listener) {
		if (this.appActivationListeners.add(listener))
			getCallState().sipApplicationSessionActivationListenerAdded();
	}

	private void removeActivationListener(
			SipApplicationSessionActivationListener listener) {
		if (this.appActivationListeners.remove(listener))
			getCallState().sipApplicationSessionActivationListenerRemoved();
	}

	/**
	 * Silent when the context is missing or not started, or when there are no listeners; a
	 * listener failure is logged and not rethrown. An unknown type raises AssertionError.
	 */
	private void fireEvent(int type) {
		CanaryContext cc = getContext();

		if ((cc == null) || (!cc.isStarted()))
			return;
		SipApplicationSessionListener[] listeners = getEventListeners();
		if ((listeners == null) || (listeners.length == 0))
			return;

		Thread thread = Thread.currentThread();
		ClassLoader cl = cc.pushEnvironment(thread);
		try {
			SipApplicationSessionEvent event = createEvent();
			switch (type) {
			case 1:
				for (int i = 0; i < listeners.length; i++) {
					try {
						listeners[i].sessionCreated(event);
					} catch (Throwable t) {
						SessionLogger.logFailedToFireSessionCreationEvent(t);
						// do not throw t
					}
				}
				break;
			case 3:
				for (int i = 0; i < listeners.length; i++) {
					try {
						listeners[i].sessionDestroyed(event);
					} catch (Throwable t) {
						SessionLogger.logFailedToFireSessionDestroyEvent(t);
						// do not throw t
					}
				}
				break;
			case 2:
				for (int i = 0; i < listeners.length; i++) {
					try {
						listeners[i].sessionExpired(event);
					} catch (Throwable t) {
						SessionLogger.logFailedToFireSessionExpiredEvent(t);
					}
				}
				break;
			case 4:
				for (int i = 0; i < listeners.length; i++) {
					try {
						listeners[i].sessionReadyToInvalidate(event);
					} catch (Throwable t) {
						SessionLogger.logFailedToFireSessionDestroyEvent(t);
					}
				}
				break;
			default:
				throw new AssertionError("Unknown event type: " + type);
			}
		} finally {
			CanaryContext.popEnvironment(thread, cl);
		}
	}

	/**
	 * Reads the field directly instead of calling getContext, so a null context is not looked up
	 * again.
	 */
	private SipApplicationSessionAttributeListener[] getApplicationSessionAttributeListeners() {
		if ((this.context == null) || (!this.context.isStarted())) {
			return null;
		}

		SipApplicationSessionAttributeListener[] listeners = this.context
				.getSipApplicationSessionAttributeListeners();
		if ((listeners == null) || (listeners.length <= 0))
			listeners = null;
		return listeners;
	}

	private SipApplicationSession wrapMe() {
		return SipApplicationSessionAdapter.wrapImpl(this);
	}

	/**
	 * The attribute events share one pattern: nothing is built without listeners, nothing fires
	 * unless the context is started, and each listener failure is logged and swallowed.
	 */
	private void fireAttributeAdded(String attributeName) {
		SipApplicationSessionAttributeListener[] listeners = getApplicationSessionAttributeListeners();
		if ((listeners == null) || (listeners.length == 0))
			return;
		SipApplicationSessionBindingEvent event = new SipApplicationSessionBindingEvent(
				wrapMe(), attributeName);

		if ((this.context == null) || (!this.context.isStarted())) {
			return;
		}

		Thread thread = Thread.currentThread();
		ClassLoader cl = this.context.pushEnvironment(thread);
		try {
			for (SipApplicationSessionAttributeListener listener : listeners) {
				try {
					listener.attributeAdded(event);
				} catch (Throwable t) {
					SessionLogger
							.logFailedToFireSipApplicationSessionBindingEvent(
									"attributeAdded", attributeName, t);
					// do not throw t
				}
			}
		} finally {
			CanaryContext.popEnvironment(thread, cl);
		}
	}

	private void fireAttributeReplaced(String attributeName) {
		SipApplicationSessionAttributeListener[] listeners = getApplicationSessionAttributeListeners();
		if ((listeners == null) || (listeners.length == 0))
			return;
		SipApplicationSessionBindingEvent event = new SipApplicationSessionBindingEvent(
				wrapMe(), attributeName);

		if ((this.context == null) || (!this.context.isStarted())) {
			return;
		}

		Thread thread = Thread.currentThread();
		ClassLoader cl = this.context.pushEnvironment(thread);
		try {
			for (SipApplicationSessionAttributeListener listener : listeners) {
				try {
					listener.attributeReplaced(event);
				} catch (Throwable t) {
					SessionLogger
							.logFailedToFireSipApplicationSessionBindingEvent(
									"attributeReplaced", attributeName, t);
					// do not throw t
				}
			}
		} finally {
			CanaryContext.popEnvironment(thread, cl);
		}
	}

	private void fireAttributeRemoved(String attributeName) {
		SipApplicationSessionAttributeListener[] listeners = getApplicationSessionAttributeListeners();
		if ((listeners == null) || (listeners.length == 0))
			return;
		SipApplicationSessionBindingEvent event = new SipApplicationSessionBindingEvent(
				wrapMe(), attributeName);

		if ((this.context == null) || (!this.context.isStarted())) {
			return;
		}

		Thread thread = Thread.currentThread();
		ClassLoader cl = this.context.pushEnvironment(thread);
		try {
			for (SipApplicationSessionAttributeListener listener : listeners) {
				try {
					listener.attributeRemoved(event);
				} catch (Throwable t) {
					SessionLogger
							.logFailedToFireSipApplicationSessionBindingEvent(
									"attributeRemoved", attributeName, t);
					// do not throw t
				}
			}
		} finally {
			CanaryContext.popEnvironment(thread, cl);
		}
	}

	private SipApplicationSessionEvent createEvent() {
		return new SipApplicationSessionEvent(
				SipApplicationSessionAdapter.wrapImpl(this));
	}

	/**
	 * True only when the context is started and has at least one application session listener.
	 */
	boolean eventListenersAvailable() {
		return getEventListeners() != null;
	}

	private SipApplicationSessionListener[] getEventListeners() {
		CanaryContext cc = getContext();
		if ((cc == null) || (!cc.isStarted()))
			return null;
		SipApplicationSessionListener[] l = cc.getSipApplicationSessionListeners();
		if ((l == null) || (l.length <= 0))
			l = null;
		return l;
	}

	boolean invalidated() {
		return !this.valid;
	}

	/**
	 * Guards almost every public accessor; the message includes the external id.
	 */
	private void checkValid() {
		if (!this.valid)
			throw new IllegalStateException(
					"Application session has been invalidated (id = " + this.id
							+ ")");
	}

	public SipApplicationSessionAdapter getFacade() {
		return this.facade;
	}

	public void setFacade(SipApplicationSessionAdapter facade) {
		this.facade = facade;
	}

	/**
	 * Registers each SIP session with this session's call state again.
	 */
	void postRead() {
		for (SipSessionImpl s : this.sessions)
			s.register(this.callState);
	}

	/**
	 * Equality and hashCode use only the external id.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SipApplicationSessionImpl))
			return false;
		SipApplicationSessionImpl sas = (SipApplicationSessionImpl) o;
		return this.id.equals(sas.id);
	}

	public int hashCode() {
		return this.id.hashCode();
	}

	public String toString() {
		return "SipApplicationSession: id=[" + id + "], valid=[" + valid + "]";
	}

	/**
	 * Returns the live list, so changes made by the caller change this session.
	 */
	public ArrayList<SipSessionImpl> getAllSipSessions() {
		return sessions;
	}

	HashMap getAllSessionsMap() {
		return sessionById;
	}

	public byte getSite() {
		return callState.getSite();
	}

	/**
	 * Holds only the implicit reference to its enclosing session; run() delegates to timeout().
	 */
	class TimeoutTask implements Runnable, Serializable {
		public void run() {
			timeout();
		}

		public String toString() {
			return "TIMER app-session";
		}
	}

	/**
	 * Delegates to each SIP session in turn; the application session's own fields are left as they
	 * are.
	 */
	public void cleanupTransients() {
		for (SipSessionImpl sess : sessions) {
			sess.cleanupTransients();
		}
	}
}
