/*
 * Tracks one application session of a call: it groups the SIP sessions, converged HTTP sessions
 * and other protocol sessions of a CallState and holds their shared attributes, servlet timers and
 * inactivity expiry timer. The constructor registers the session with the call state, schedules
 * expiry on that call state and fires the created event. setLastAccessed and setExpires reschedule
 * expiry, capped by the server's maximum lifetime, and an expiry fires the expired event and then
 * invalidates unless a listener extended the session. A second route, invalidate-when-ready,
 * invalidates once every child session and timer allows it. Listener callbacks run with the
 * application context's environment pushed on the current thread, and once invalidated most public
 * methods throw IllegalStateException through checkValid.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.ConvergedHttpSessionAdapter;
import com.bea.wcp.sip.engine.ServletTimerAdapter;
import com.bea.wcp.sip.engine.SipApplicationSessionAdapter;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.engine.server.spi.ProtocolSessionAdapter;
import com.bea.wcp.sip.i18n.SessionLogger;
import com.bea.wcp.sip.management.internal.SipApplicationRuntime;
import com.bea.wcp.sip.naming.ContextUtil;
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

/**
 * Equality and hashing use only the id, so two instances with the same id are treated as the same
 * session in hash-based collections.
 */
public final class SipApplicationSessionImpl
  implements SipApplicationSession, Serializable, SipCDIScopedInstanceStore
{
  /**
   * Both flags are read once at class load, so turning a debug category on later has no effect on
   * an already loaded class.
   */
  private static final boolean DEBUG = Debug.getCategory("wlss.SipSession").isEnabled();
  private static final boolean timerDebug = Debug.getCategory("wlss.Timer").isEnabled();
  /**
   * Class names of non-serializable attributes already logged, shared by every session in the JVM
   * and guarded by its own monitor in recordUnserializableClass.
   */
  private static final Set unserializableAttrSet = new HashSet();
  /**
   * Type codes that fireEvent switches on; callers pass the literal values 1 to 4, and any other
   * value raises AssertionError in fireEvent.
   */
  private static final int EVENT_CREATED = 1;
  private static final int EVENT_EXPIRED = 2;
  private static final int EVENT_DESTROYED = 3;
  private static final int EVENT_READY_TO_INVALIDATE = 4;
  /**
   * Filled only while replication is enabled, by setAttribute and drained by removeAttribute;
   * duplicates are kept because ArrayList.add always succeeds.
   */
  private final List<SipApplicationSessionActivationListener> appActivationListeners = new ArrayList();
  private boolean valid = true;
  private final long created = System.currentTimeMillis();
  private transient SipApplicationSessionAdapter facade;
  /**
   * Id of the expiry timer on the call state, or -1 when none is scheduled; getExpirationTime and
   * cancelExpiryTimer depend on that marker.
   */
  private int expiryTimerId = -1;
  /**
   * Child SIP sessions in the order they were added; sessionById indexes the same kind of session
   * by dialog id.
   */
  private final ArrayList<SipSessionImpl> sessions = new ArrayList(2);
  private ArrayList<ConvergedHttpSessionAdapter> httpSessions;
  /** sessions of other protocols (such as Diameter), by id */
  private HashMap<String, ProtocolSessionAdapter<?>> protocolSessions;
  /** instances of the application-session CDI scope */
  private transient HashMap<Class, SipCDIScopedInstance> scopedInstances;
  private final HashMap<String, SipSessionImpl> sessionById = new HashMap(2);
  private HashMap<String, Object> attributes;
  /** forking contexts of the sessions' initial requests, by the id of their primary session */
  private HashMap<String, ForkingContextImpl> forkingContexts;
  /**
   * Transient and also cleared by invalidate, so getContext re-resolves it by contextName whenever
   * it is unset.
   */
  private transient CanaryContext context;
  /**
   * Created on the first addTimer and set back to null by invalidate; a null list counts as having
   * no timers.
   */
  private List timers;
  private final String id;
  private final String idPrefix;
  /**
   * Stays 0 until setLastAccessed is called, and processInvalidationWhenReady refuses to
   * invalidate while it is 0.
   */
  private long lastAccessed;
  /**
   * Inactivity timeout in minutes; a value of zero or below is scheduled with a delay of -1 and
   * reported as expiration time 0.
   */
  private int deltaMinutes;
  /**
   * Starts true, but the constructor turns it off for JSR 116 applications.
   */
  private boolean invalidateWhenReady = true;
  private final boolean isVersion_1_0;
  private final CallState callState;
  private final String contextName;

  public boolean isVersion_1_0()
  {
    return this.isVersion_1_0;
  }

  /**
   * Server-wide cap on a session's lifetime in minutes, read once at class load; -1 means no cap
   * and skips every lifetime check.
   */
  private static int maxAppSessionLifeTime = ServerConfig.getSipServerBean().getMaxApplicationSessionLifetime();
  /**
   * One task instance is reused for every rescheduling of the expiry timer.
   */
  private final TimeoutTask task = new TimeoutTask();

  public SipApplicationSessionImpl(CanaryContext cc, CallState cs)
  {
    this(cc, cs, false);
  }

  /**
   * Refuses creation when the context reports it cannot take more sessions, before any id is built
   * or registration done.
   */
  public SipApplicationSessionImpl(CanaryContext cc, CallState cs, boolean forceCreate)
  {
    if (!cc.canCreateSession())
      throw new TooManySessionException("Cannot create SIP application session");

    String callStateId = cs.getCallId();

    // A call id that came from an application session key is reused as both id and prefix, unless
    // forceCreate asks for a fresh id.
    boolean isCreatedFromAppSessionKey = IDUtils.isCreatedFromAppSessionKey(callStateId);
    if ((!isCreatedFromAppSessionKey) || (forceCreate)) {
      this.idPrefix = IDUtils.createAppIdPrefix();
      String clusterId = SipService.getService().getSipServer().getSipServerRuntimeMBean().getClusterIdHexString();
      // The new id is derived from the call id, a freshly created prefix and the cluster id in
      // hex, so sessions of the same call get distinct ids.
      this.id = IDUtils.createAppSessionIdFromCallStateId(callStateId, this.idPrefix, clusterId);
    }
    else {
      this.idPrefix = callStateId;
      this.id = callStateId;
    }

    this.context = cc;
    this.contextName = cc.getDeployedName();
    this.callState = cs;
    // Checked after the id is built but before registration, so a rejected session is never added
    // to the call state. Example: a timeout of 60 with a cap of 30 throws, and a cap of -1 never
    // throws.
    if ((maxAppSessionLifeTime != -1) && (cc.getSessionTimeout() > maxAppSessionLifeTime)) {
      throw new IllegalArgumentException("Can not set a session timeout [" + cc.getSessionTimeout() + "] higher than max application session" + " life time [" + maxAppSessionLifeTime + "]");
    }
    // Registration comes before the expiry timer and the created event, so listeners see a session
    // that the call state already knows.
    cs.addApplicationSession(this);

    if (this.context.isJsr116Application()) {
      this.isVersion_1_0 = true;
      this.invalidateWhenReady = false;
    }
    else {
      this.isVersion_1_0 = false;
    }

    if (DEBUG) {
      Debug.say("<init>. id=[" + this.id + "], context=[" + cc.getDeployedName() + "]");
    }

    this.deltaMinutes = cc.getSessionTimeout();
    scheduleExpiryTimer();

    fireEvent(1);
    SipService.getSipServerRuntime().appSessionCreated();
    if (cc.getSipApplicationRuntime() != null)
      cc.getSipApplicationRuntime().appSessionCreated();
  }

  String getDeployedName()
  {
    return this.contextName;
  }

  public CallState getCallState()
  {
    return this.callState;
  }

  public String getId()
  {
    return this.id;
  }

  public String getApplicationName()
  {
    return getContext().getApplicationName();
  }

  public String getIdPrefix()
  {
    return this.idPrefix;
  }

  public long getCreationTime()
  {
    checkValid();
    return this.created;
  }

  public long getLastAccessedTime()
  {
    return this.lastAccessed;
  }

  /**
   * Returns Long.MIN_VALUE when no expiry timer exists or the call state has no info for it, and 0
   * when the timeout is zero or below; otherwise the timer's scheduled time.
   */
  public long getExpirationTime()
  {
    checkValid();
    if (this.expiryTimerId == -1) {
      return -9223372036854775808L;
    }
    if (this.deltaMinutes <= 0) {
      return 0L;
    }

    CallState.TimerInfo timer = getCallState().getTimerInfo(this.expiryTimerId);
    if (timer != null)
    {
      return timer.getTime();
    }

    return -9223372036854775808L;
  }

  /**
   * With a lifetime cap, the timeout is reduced to the minutes left before the cap and never
   * raised back. Example: cap 30, created 12.5 minutes ago, timeout 60: passed is 12,
   * possibleDelay 18, so the timer is rescheduled for 18 minutes; past the cap it becomes 0.
   */
  void setLastAccessed(long lastAccessed) {
    this.lastAccessed = lastAccessed;
    if (maxAppSessionLifeTime != -1) {
      int passed = timePassed();
      int possibleDelay = maxAppSessionLifeTime - passed;
      possibleDelay = possibleDelay < 0 ? 0 : possibleDelay;
      this.deltaMinutes = (this.deltaMinutes < possibleDelay ? this.deltaMinutes : possibleDelay);
    }

    scheduleExpiryTimer();
  }

  private int timePassed()
  {
    long now = System.currentTimeMillis();
    // Whole minutes since creation, rounded down, so 59 seconds counts as 0 minutes.
    return (int)Math.floor((now - this.created) / 60000.0D);
  }

  /**
   * Returns the granted minutes, or Integer.MAX_VALUE when the request was 0 or -1 without a cap.
   * With a cap, a request of zero or below, or a call after the cap has passed, returns 0 and
   * leaves the timer unchanged.
   */
  public int setExpires(int deltaMin)
  {
    checkValid();
    if ((deltaMin <= 0) && (maxAppSessionLifeTime != -1)) {
      return 0;
    }
    if (maxAppSessionLifeTime != -1) {
      long maxMillis = this.created + maxAppSessionLifeTime * 60L * 1000L;
      long nowMillis = System.currentTimeMillis();

      if (nowMillis > maxMillis) {
        return 0;
      }
      // One minute is added to cover the part truncated by the division. Example: cap 30 and 10.5
      // minutes elapsed leave 1,170,000 ms, which gives 19 + 1 = 20, so a request for 60 is
      // granted 20.
      int maxExtendMinutes = (int)((maxMillis - nowMillis) / 60000L) + 1;
      if (deltaMin > maxExtendMinutes) {
        deltaMin = maxExtendMinutes;
      }
    }
    if (DEBUG) {
      Debug.say("setExpires: id=[" + this.id + "], =[" + deltaMin + "]");
    }
    this.deltaMinutes = deltaMin;
    scheduleExpiryTimer();

    return (deltaMin == 0) || (deltaMin == -1) ? 2147483647 : deltaMin;
  }

  /**
   * The previous timer is cancelled first, so at most one expiry timer is kept per session through
   * expiryTimerId.
   */
  private void scheduleExpiryTimer()
  {
    if (this.expiryTimerId != -1) {
      this.callState.cancelTimer(this.expiryTimerId);
    }

    if (this.deltaMinutes <= 0)
      this.expiryTimerId = this.callState.scheduleTimer(this.task, -1L);
    else
      this.expiryTimerId = this.callState.scheduleTimer(this.task, this.deltaMinutes * 60L * 1000L);
  }

  public void cancelExpiryTimer()
  {
    if (this.expiryTimerId != -1) {
      this.callState.cancelTimer(this.expiryTimerId);
      this.expiryTimerId = -1;
    }
  }

  /**
   * Ignores a timer that fires after the session was already invalidated.
   */
  private void timeout() {
    if (this.valid) {
      // Cleared before the expired event so that a setExpires from a listener does not try to
      // cancel the timer that is firing right now.
      this.expiryTimerId = -1;
      fireEvent(2);

      // a listener may have extended the session through setExpires
      if (this.expiryTimerId == -1)
        invalidate();
    }
  }

  public void invalidate()
  {
    invalidate(true);
  }

  /**
   * Child sessions that are no longer valid are skipped; every valid one must itself be ready, and
   * no servlet timer may remain.
   */
  public boolean isReadyToInvalidate()
  {
    checkValid();

    if (!this.sessions.isEmpty()) {
      for (Iterator i = this.sessions.iterator(); i.hasNext(); ) {
        SipSessionImpl sipSession = (SipSessionImpl)i.next();
        if ((sipSession.isValid()) && (!sipSession.isReadyToInvalidate())) {
          return false;
        }
      }
    }

    if (this.timers != null) {
      return this.timers.isEmpty();
    }
    return true;
  }

  public void setInvalidateWhenReady(boolean b)
  {
    checkValid();
    this.invalidateWhenReady = b;
  }

  public boolean getInvalidateWhenReady()
  {
    checkValid();
    return this.invalidateWhenReady;
  }

  /**
   * Works on a copy of the child list, so the list may change while each child runs its own
   * invalidation check without breaking the iteration.
   */
  public void processSipSessionInvalidationWhenReady()
  {
    if (DEBUG) {
      Debug.say("===== processSipSessionInvalidationWhenReady [" + getId() + "]");
    }

    ArrayList currentSipSessions = (ArrayList)this.sessions.clone();

    for (Iterator i = currentSipSessions.iterator(); i.hasNext(); ) {
      SipSessionImpl sipSession = (SipSessionImpl)i.next();
      sipSession.processInvalidationWhenReady();
    }
  }

  /**
   * Invalidates only when this session and every child have the flag set, the session is ready and
   * it was accessed at least once. The ready-to-invalidate event is fired first, and the checks
   * are repeated afterwards because a listener may invalidate the session, clear the flag or add a
   * timer.
   */
  public void processInvalidationWhenReady()
  {
    if (DEBUG) {
      Debug.say("===== processInvalidationWhenReady [" + getId() + "]");
    }

    if (!isValid()) {
      return;
    }

    if (!getInvalidateWhenReady()) {
      return;
    }

    for (Iterator i = this.sessions.iterator(); i.hasNext(); ) {
      SipSessionImpl sipSession = (SipSessionImpl)i.next();
      if (!sipSession.getInvalidateWhenReady()) {
        return;
      }
    }
    if ((isValid()) && (isReadyToInvalidate()) && (getLastAccessedTime() != 0L))
    {
      if (DEBUG) {
        Debug.say(" ====== container will automatically invalidate SipApplicationSession [" + getId() + "]");
      }

      fireEvent(4);

      if ((isValid()) && (getInvalidateWhenReady()) && (isReadyToInvalidate()))
        invalidate();
    }
  }

  /**
   * A second call throws IllegalStateException from checkValid. The valid flag is cleared last so
   * that attribute removal and the destroyed listeners can still use the session; remove controls
   * whether the session is also dropped from the call state.
   */
  public void invalidate(boolean remove)
  {
    checkValid();

    if (DEBUG) {
      Debug.say("invalidating appSession=[" + this.id + "], # of SIP sessions=[" + this.sessions.size() + "], # of HTTP sessions=[" + (this.httpSessions == null ? 0 : this.httpSessions.size()) + "]");
    }

    if (this.attributes != null) {
      // Names are copied first because removeAttribute removes entries from the map being walked;
      // each removal fires valueUnbound and attributeRemoved.
      List<String> names = new ArrayList(this.attributes.keySet());
      for (String name : names) {
        removeAttribute(name);
      }
      this.attributes = null;
    }

    // Fired before the children are invalidated and before the context field is cleared, since
    // fireEvent needs a started context to reach listeners.
    fireEvent(3);

    invalidateSessions();

    if (remove) {
      this.callState.removeApplicationSession(getIdPrefix());
    }

    cancelExpiryTimer();

    if (this.timers != null) {
      cancelTimers(this.timers);
    }
    if (SipService.getSipServerRuntime() != null) {
      SipService.getSipServerRuntime().appSessionDestroyed();
    }
    if (getContext() != null) {
      SipApplicationRuntime runtime = getContext().getSipApplicationRuntime();
      if (runtime != null) {
        runtime.appSessionDestroyed();
      }
    }

    this.sessions.clear();
    if (this.httpSessions != null)
      this.httpSessions.clear();
    this.sessionById.clear();

    this.timers = null;
    // Clearing the field leaves getContext to resolve it again by name if it is called later.
    this.context = null;
    this.valid = false;
  }

  /**
   * A failure in one child is logged and the loop goes on, so one bad session does not stop the
   * others from being invalidated.
   */
  private void invalidateSessions()
  {
    for (SipSessionImpl s : this.sessions)
      try {
        s.invalidate(false);
      } catch (Throwable e) {
        SessionLogger.logFailedToInvalidateSession(this.id, e);
      }
    if (this.httpSessions != null)
      for (ConvergedHttpSessionAdapter session : this.httpSessions)
        try {
          session.invalidate();
        } catch (Throwable e) {
          SessionLogger.logFailedToInvalidateSession(this.id, e);
        }
  }

  /**
   * Cancels each timer in the list given; every entry must be a ServletTimerImpl or the cast
   * fails.
   */
  private static void cancelTimers(List timers)
  {
    Iterator iter = timers.iterator();
    while (iter.hasNext()) {
      ServletTimerImpl timer = (ServletTimerImpl)iter.next();
      timer.cancelTimer();
    }
  }

  void addSession(SipSessionImpl s) {
    this.sessions.add(s);
  }

  void removeSession(SipSessionImpl s) {
    this.sessions.remove(s);
  }

  /**
   * The HTTP session list is created on first use, with room for one entry.
   */
  public void addSession(ConvergedHttpSessionAdapter s)
  {
    if (this.httpSessions == null) {
      this.httpSessions = new ArrayList(1);
    }
    this.httpSessions.add(s);
  }

  public void removeSession(ConvergedHttpSessionAdapter s)
  {
    if (this.httpSessions != null)
      this.httpSessions.remove(s);
  }

  /**
   * Keyed by the session's own id, so adding a second session with the same id replaces the first.
   */
  public void addSession(ProtocolSessionAdapter<?> s)
  {
    if (this.protocolSessions == null) {
      this.protocolSessions = new HashMap<String, ProtocolSessionAdapter<?>>(2);
    }
    this.protocolSessions.put(s.getId(), s);
  }

  public void removeSession(ProtocolSessionAdapter<?> s)
  {
    if (this.protocolSessions != null)
      this.protocolSessions.remove(s.getId());
  }

  /**
   * The protocol session of that id and type, or null.
   */
  public <T> T getSession(String id, Class<T> type)
  {
    checkValid();
    ProtocolSessionAdapter<?> a = this.protocolSessions != null ? this.protocolSessions.get(id) : null;
    // Returns null when no session has that id or when its type cannot be assigned to the
    // requested type.
    return a != null && type.isAssignableFrom(a.getSessionType()) ? type.cast(a.getSession()) : null;
  }

  /**
   * Builds a new set on each call, empty when no protocol session matches.
   */
  public <T> Set<T> getSessions(Class<T> type)
  {
    checkValid();
    Set<T> set = new HashSet<T>();
    if (this.protocolSessions != null) {
      for (ProtocolSessionAdapter<?> a : this.protocolSessions.values()) {
        if (type.isAssignableFrom(a.getSessionType())) {
          set.add(type.cast(a.getSession()));
        }
      }
    }
    return set;
  }

  /**
   * The protocol session of that id whose type has the given name (simple or full class name),
   * or null.
   */
  @SuppressWarnings("unchecked")
  public <T> T getSession(String name, String key)
  {
    checkValid();
    ProtocolSessionAdapter<?> a = this.protocolSessions != null ? this.protocolSessions.get(key) : null;
    // The name may be the fully qualified or the simple class name of the stored session type; the
    // returned value is cast without a check.
    if (a != null && (name.equals(a.getSessionType().getName()) || name.equals(a.getSessionType().getSimpleName()))) {
      return (T) a.getSession();
    }
    return null;
  }

  /**
   * Transient, so after deserialization this returns a new, empty map.
   */
  public HashMap<Class, SipCDIScopedInstance> getScopedInstances()
  {
    if (this.scopedInstances == null) {
      this.scopedInstances = new HashMap<Class, SipCDIScopedInstance>();
    }
    return this.scopedInstances;
  }

  public Iterator getSessions()
  {
    return getSessionList().iterator();
  }

  public Iterator getSessions(String protocol)
  {
    if (protocol == null) {
      throw new NullPointerException("protocol should not be null");
    }

    return getSessionList(protocol).iterator();
  }

  public SipSession getSipSession(String s)
  {
    checkValid();

    for (Iterator i = this.sessions.iterator(); i.hasNext(); ) {
      SipSessionImpl session = (SipSessionImpl)i.next();
      if (s.equals(session.getId())) {
        return session;
      }
    }
    return null;
  }

  /**
   * SIP lookups delegate to getSipSession; HTTP sessions are found by a linear scan of their ids;
   * any other protocol gives null.
   */
  public Object getSession(String id, SipApplicationSession.Protocol protocol)
  {
    checkValid();
    if (SipApplicationSession.Protocol.SIP.equals(protocol)) {
      return getSipSession(id);
    }

    if (SipApplicationSession.Protocol.HTTP.equals(protocol)) {
      if (this.httpSessions != null) {
        for (Iterator i = this.httpSessions.iterator(); i.hasNext(); ) {
          ConvergedHttpSessionAdapter session = (ConvergedHttpSessionAdapter)i.next();

          if (id.equals(session.getId())) {
            return session;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns a new list holding the SIP sessions followed by the HTTP sessions.
   */
  public ArrayList getSessionList()
  {
    checkValid();

    ArrayList tmp = new ArrayList(this.sessions);
    if (this.httpSessions != null) {
      tmp.addAll(this.httpSessions);
    }

    return tmp;
  }

  /**
   * Protocol names match exactly and case-sensitively; "SIP" and "HTTP" give copies, anything else
   * throws IllegalArgumentException.
   */
  private ArrayList getSessionList(String protocol) {
    checkValid();

    if (protocol == null) {
      return this.sessions;
    }

    boolean sipProtocol = "SIP".equals(protocol);
    boolean httpProtocol = (!sipProtocol) && ("HTTP".equals(protocol));

    if (sipProtocol) {
      return new ArrayList(this.sessions);
    }
    if (httpProtocol) {
      return this.httpSessions != null ? new ArrayList(this.httpSessions) : new ArrayList();
    }
    throw new IllegalArgumentException("protocol must be either 'SIP' or 'HTTP'");
  }

  /**
   * Adds two URI parameters: the application session key built from application name, id prefix
   * and call id, and the cluster id in hex.
   */
  public void encodeURI(URI uri)
  {
    checkValid();
    if (!uri.isSipURI()) {
      throw new IllegalArgumentException("Not a SIP URI: " + uri);
    }
    SipURI sipUri = (SipURI)uri;
    sipUri.setParameter("sipappsessionid", IDUtils.createEncodeUriAppSessionParam(getContext().getApplicationName(), this.idPrefix, getCallState().getCallId()));

    sipUri.setParameter("wlsscid", SipService.getService().getSipServer().getSipServerRuntimeMBean().getClusterIdHexString());
  }

  public Object getAttribute(String name)
  {
    checkValid();
    Object ret = this.attributes != null ? this.attributes.get(name) : null;

    if (ret != null) {
      ret = SessionAttributeWrapUtil.unwrapAttributeIfNeeded(name, ret);
    }
    return ret;
  }

  public Iterator<String> getAttributeNames()
  {
    checkValid();
    return this.attributes != null ? this.attributes.keySet().iterator() : Collections.EMPTY_SET.iterator();
  }

  /**
   * An identical or equal value counts as the same instance: it is not removed or re-bound, but it
   * is still stored and reported through attributeReplaced. A different value is first removed,
   * which fires valueUnbound and attributeRemoved, then bound and stored, then reported as
   * replaced.
   */
  public void setAttribute(String name, Object attr)
  {
    checkValid();
    Object oldval = getAttribute(name);

    boolean sameInstance = false;
    if (oldval != null) {
      sameInstance = (oldval == attr) || ((oldval.hashCode() == attr.hashCode()) && (oldval.equals(attr)));

      if (!sameInstance) {
        removeAttribute(name);
      }
    }
    // Wrapping happens before the serializability check, so the check applies to the form that is
    // actually stored.
    attr = SessionAttributeWrapUtil.wrapAttributeIfNeeded(name, attr);
    checkSerializableValue(name, attr, "SipApplicationSession");

    if ((!sameInstance) && ((attr instanceof SipApplicationSessionBindingListener)))
    {
      ((SipApplicationSessionBindingListener)attr).valueBound(bindEvent(name));
    }
    if ((ServerConfig.isReplicationEnabled()) && (!sameInstance) && ((attr instanceof SipApplicationSessionActivationListener)))
    {
      addActivationListener((SipApplicationSessionActivationListener)attr);
    }

    if (this.attributes == null) {
      this.attributes = new HashMap();
    }

    this.attributes.put(name, attr);

    if (oldval != null)
      fireAttributeReplaced(name);
    else
      fireAttributeAdded(name);
  }

  /**
   * A non-serializable value is refused when the context is gone or not started, when the
   * application is distributable or when local serialization is on; otherwise it is accepted and
   * its class is logged once per JVM.
   */
  void checkSerializableValue(String name, Object attr, String sessionType)
  {
    if (!(attr instanceof Serializable)) {
      CanaryContext ctx = getContext();
      if ((ctx == null) || (!ctx.isStarted())) {
        throw new IllegalStateException("Context destroyed");
      }

      if (ctx.isDistributable()) {
        throw new IllegalArgumentException("Attribute must be serializable for distributable application: " + name);
      }

      if (LocalCallStateManager.isLocalSerializationEnabled()) {
        throw new IllegalArgumentException("Attribute must be serializable when local serialization is enabled :" + name);
      }

      String cname = attr.getClass().getName();

      if (recordUnserializableClass(cname))
        SessionLogger.logNonSerializableObject(cname, name, sessionType);
    }
  }

  /**
   * Returns true only the first time a class name is seen, which limits the warning to one log
   * entry per class.
   */
  private static boolean recordUnserializableClass(String cname)
  {
    synchronized (unserializableAttrSet) {
      if (unserializableAttrSet.contains(cname)) {
        return false;
      }
      unserializableAttrSet.add(cname);
      return true;
    }
  }

  private SipApplicationSessionBindingEvent bindEvent(String name) {
    return new SipApplicationSessionBindingEvent(wrapMe(), name);
  }

  /**
   * A null name, an empty attribute map or an unknown name returns silently and fires no event.
   */
  public void removeAttribute(String name)
  {
    checkValid();
    if (name == null) {
      return;
    }

    if (this.attributes == null) {
      return;
    }
    Object value = this.attributes.remove(name);

    if (value == null) {
      return;
    }
    if ((value instanceof SipApplicationSessionBindingListener))
    {
      ((SipApplicationSessionBindingListener)value).valueUnbound(bindEvent(name));
    }

    if ((ServerConfig.isReplicationEnabled()) && ((value instanceof SipApplicationSessionActivationListener)))
    {
      removeActivationListener((SipApplicationSessionActivationListener)value);
    }

    fireAttributeRemoved(name);
  }

  void addTimer(ServletTimerImpl timer) {
    checkValid();
    if (this.timers == null) {
      this.timers = new LinkedList();
    }
    this.timers.add(timer);
  }

  void removeTimer(ServletTimerImpl timer) {
    if (this.timers != null)
      this.timers.remove(timer);
  }

  /**
   * Returns a read-only view of the live timer list, so timers added later appear through it.
   */
  public Collection<ServletTimer> getTimers()
  {
    checkValid();
    List tl = this.timers != null ? this.timers : Collections.EMPTY_LIST;
    return Collections.unmodifiableCollection(tl);
  }

  /**
   * The null check comes before checkValid, so a null id throws NullPointerException even on an
   * invalidated session.
   */
  public ServletTimer getTimer(String s) {
    if (s == null) {
      throw new NullPointerException("id should not be null");
    }
    checkValid();

    for (ServletTimer timer : getTimers()) {
      if (s.equals(timer.getId())) {
        return timer;
      }
    }
    return null;
  }

  public boolean isValid()
  {
    return this.valid;
  }

  /**
   * Puts the session id parameter before the first ';' in the path, or at its end. Example:
   * /app/p;jsessionid=x?q=1#a becomes /app/p;sipappsessionid=ID;jsessionid=x?q=1#a. A port of -1,
   * meaning none in the URL, picks the constructor without a port.
   */
  public URL encodeURL(URL url)
  {
    checkValid();
    if (url == null)
    {
      throw new IllegalArgumentException("url was null");
    }

    String queryString = url.getQuery();
    String anchor = url.getRef();
    StringBuilder path = new StringBuilder(url.getPath());
    StringBuilder param = new StringBuilder().append(';');
    param.append("sipappsessionid").append('=');
    param.append(getId());
    int semicolon = path.indexOf(";");
    if (semicolon != -1)
    {
      path.insert(semicolon, param);
    }
    else
    {
      path.append(param);
    }

    if (queryString != null)
    {
      path.append('?').append(queryString);
    }
    if (anchor != null)
    {
      path.append('#').append(anchor);
    }

    int port = url.getPort();
    URL result;
    try {
      if (port > 0)
      {
        result = new URL(url.getProtocol(), url.getHost(), port, path.toString());
      }
      else
      {
        result = new URL(url.getProtocol(), url.getHost(), path.toString());
      }
    }
    catch (MalformedURLException e)
    {
      throw new RuntimeException(e);
    }
    return result;
  }

  /**
   * Runs every timer listener of the context with the context environment pushed, logging and
   * skipping any that throws. Afterwards, if the session is still valid and has no timers left, it
   * tries automatic invalidation.
   */
  void timeout(ServletTimerImpl timer) {
    TimerListener[] listeners = getTimerListeners(timer);
    if ((listeners == null) || (listeners.length == 0)) {
      if (timerDebug) {
        Debug.say("No timer listener found");
      }

      return;
    }

    CanaryContext context = getContext();
    if ((context == null) || (!context.isStarted()))
    {
      return;
    }
    Thread thread = Thread.currentThread();
    ClassLoader cl = context.pushEnvironment(thread);
    try
    {
      for (int i = 0; i < listeners.length; i++)
        try {
          if (timerDebug) {
            Debug.say("Calling timeout on " + listeners[i]);
          }
          listeners[i].timeout(ServletTimerAdapter.wrapImpl(timer));
        }
        catch (Throwable e)
        {
          Debug.say("Failed to invoke timer " + e);
        }
      if ((isValid()) && (this.timers.isEmpty())) {
        processInvalidationWhenReady();
      }
    }
    finally
    {
      ContextUtil.popEnvironment(thread, cl);
    }
  }

  /**
   * Returns null when the context is missing or not started or has no timer listeners, so callers
   * need to check for null only.
   */
  private TimerListener[] getTimerListeners(ServletTimerImpl timer) {
    CanaryContext ctx = getContext();

    if ((ctx != null) && (ctx.getState() == CanaryContext.State.INITIAL_ACTIVATED))
    {
      timer.clone();
    }

    if ((ctx == null) || (!ctx.isStarted())) {
      return null;
    }
    TimerListener[] l = ctx.getTimerListeners();
    return (l == null) || (l.length <= 0) ? null : l;
  }

  /**
   * Resolves the context through the call state's container by deployed name whenever the field is
   * unset, as after deserialization or invalidate.
   */
  public CanaryContext getContext()
  {
    if (this.context == null) {
      this.context = ((CanaryContext)getCallState().getContainer().getContextByDeployedName(this.contextName));
    }

    return this.context;
  }

  /**
   * Covers SIP sessions only; getSessions("SIP") calls checkValid, so an invalidated session
   * throws here.
   */
  public void fireSipSessionsDidActivate()
  {
    CanaryContext context = getContext();
    if ((context == null) || (!context.isStarted())) {
      return;
    }
    Thread thread = Thread.currentThread();
    ClassLoader cl = context.pushEnvironment(thread);
    try {
      Iterator it = getSessions("SIP");
      while (it.hasNext()) {
        SipSessionImpl session = (SipSessionImpl)it.next();
        session.fireDidActivate();
      }
    } finally {
      ContextUtil.popEnvironment(thread, cl);
    }
  }

  public void fireSipSessionsWillPassivate()
  {
    CanaryContext context = getContext();
    if ((context == null) || (!context.isStarted())) {
      return;
    }
    Thread thread = Thread.currentThread();
    ClassLoader cl = context.pushEnvironment(thread);
    try {
      Iterator it = getSessions("SIP");
      while (it.hasNext()) {
        SipSessionImpl session = (SipSessionImpl)it.next();
        session.fireWillPassivate();
      }
    } finally {
      ContextUtil.popEnvironment(thread, cl);
    }
  }

  /**
   * One event object is shared by all listeners, and a listener that throws is logged without
   * stopping the rest. No context environment is pushed here.
   */
  public void fireSipApplicationSessionsDidActivate()
  {
    if (this.appActivationListeners.size() == 0) {
      return;
    }
    SipApplicationSessionEvent event = new SipApplicationSessionEvent(wrapMe());
    for (SipApplicationSessionActivationListener listener : this.appActivationListeners)
      try {
        listener.sessionDidActivate(event);
      } catch (Throwable e) {
        SessionLogger.logFailedToFireSipApplicationSessionActivationListenerEvent("sessionDidActivate", e);
      }
  }

  public void fireSipApplicationSessionsWillPassivate()
  {
    if (this.appActivationListeners.size() == 0) {
      return;
    }
    SipApplicationSessionEvent event = new SipApplicationSessionEvent(wrapMe());
    for (SipApplicationSessionActivationListener 
listener : this.appActivationListeners)
    {
      try {
        listener.sessionWillPassivate(event);
      } catch (Throwable e) {
        SessionLogger.logFailedToFireSipApplicationSessionActivationListenerEvent("sessionWillPassivate", e);
      }
    }
  }

  /**
   * The call state's counter goes up on every add, and removeActivationListener lowers it only
   * when an entry was really found and removed.
   */
  private void addActivationListener(SipApplicationSessionActivationListener listener)
  {
    if (this.appActivationListeners.add(listener))
      getCallState().sipApplicationSessionActivationListenerAdded();
  }

  private void removeActivationListener(SipApplicationSessionActivationListener listener)
  {
    if (this.appActivationListeners.remove(listener))
      getCallState().sipApplicationSessionActivationListenerRemoved();
  }

  /**
   * Returns quietly when the context is not started or has no listeners; otherwise every listener
   * gets the same event, and a failing listener is logged and skipped.
   */
  private void fireEvent(int type)
  {
    CanaryContext cc = getContext();
    if ((cc == null) || (!cc.isStarted())) {
      return;
    }
    SipApplicationSessionListener[] listeners = getEventListeners();
    if ((listeners == null) || (listeners.length == 0)) {
      return;
    }
    Thread thread = Thread.currentThread();
    ClassLoader cl = cc.pushEnvironment(thread);
    try
    {
      SipApplicationSessionEvent event = createEvent();
      for (int i = 0; i < listeners.length; i++)
        switch (type) {
        case 1:
          try {
            listeners[i].sessionCreated(event);
          } catch (Throwable t) {
            SessionLogger.logFailedToFireSessionCreationEvent(t);
          }
          break;
        case 2:
          try {
            listeners[i].sessionExpired(event);
          } catch (Throwable t) {
            SessionLogger.logFailedToFireSessionExpiredEvent(t);
          }
          break;
        case 3:
          try {
            listeners[i].sessionDestroyed(event);
          } catch (Throwable t) {
            SessionLogger.logFailedToFireSessionDestroyEvent(t);
          }
          break;
        case 4:
          try {
            listeners[i].sessionReadyToInvalidate(event);
          } catch (Throwable t) {
            SessionLogger.logFailedToFireSessionDestroyEvent(t);
          }
          break;
        default:
          throw new AssertionError("Unknown event type: " + type);
        }
    }
    finally
    {
      ContextUtil.popEnvironment(thread, cl);
    }
  }

  /**
   * Reads the context field directly rather than through getContext, so no attribute listeners are
   * returned while that field is unset.
   */
  private SipApplicationSessionAttributeListener[] getApplicationSessionAttributeListeners()
  {
    if ((this.context == null) || (!this.context.isStarted())) {
      return null;
    }

    SipApplicationSessionAttributeListener[] listeners = this.context.getSipApplicationSessionAttributeListeners();

    return (listeners == null) || (listeners.length <= 0) ? null : listeners;
  }

  private SipApplicationSession wrapMe()
  {
    return SipApplicationSessionAdapter.wrapImpl(this);
  }

  /**
   * fireAttributeAdded, fireAttributeReplaced and fireAttributeRemoved share this pattern: they
   * fetch the listeners, build one binding event and call each listener inside the context
   * environment, logging any failure per listener.
   */
  private void fireAttributeAdded(String attributeName)
  {
    SipApplicationSessionAttributeListener[] listeners = getApplicationSessionAttributeListeners();

    if ((listeners == null) || (listeners.length == 0)) {
      return;
    }
    SipApplicationSessionBindingEvent event = new SipApplicationSessionBindingEvent(wrapMe(), attributeName);

    if ((this.context == null) || (!this.context.isStarted())) {
      return;
    }
    Thread thread = Thread.currentThread();
    ClassLoader cl = this.context.pushEnvironment(thread);
    try
    {
      for (SipApplicationSessionAttributeListener listener : listeners)
        try {
          listener.attributeAdded(event);
        } catch (Throwable t) {
          SessionLogger.logFailedToFireSipApplicationSessionBindingEvent("attributeAdded", attributeName, t);
        }
    }
    finally
    {
      ContextUtil.popEnvironment(thread, cl);
    }
  }

  private void fireAttributeReplaced(String attributeName)
  {
    SipApplicationSessionAttributeListener[] listeners = getApplicationSessionAttributeListeners();

    if ((listeners == null) || (listeners.length == 0)) {
      return;
    }
    SipApplicationSessionBindingEvent event = new SipApplicationSessionBindingEvent(wrapMe(), attributeName);

    if ((this.context == null) || (!this.context.isStarted())) {
      return;
    }
    Thread thread = Thread.currentThread();
    ClassLoader cl = this.context.pushEnvironment(thread);
    try
    {
      for (SipApplicationSessionAttributeListener listener : listeners)
        try {
          listener.attributeReplaced(event);
        } catch (Throwable t) {
          SessionLogger.logFailedToFireSipApplicationSessionBindingEvent("attributeReplaced", attributeName, t);
        }
    }
    finally
    {
      ContextUtil.popEnvironment(thread, cl);
    }
  }

  private void fireAttributeRemoved(String attributeName)
  {
    SipApplicationSessionAttributeListener[] listeners = getApplicationSessionAttributeListeners();

    if ((listeners == null) || (listeners.length == 0)) {
      return;
    }
    SipApplicationSessionBindingEvent event = new SipApplicationSessionBindingEvent(wrapMe(), attributeName);

    if ((this.context == null) || (!this.context.isStarted())) {
      return;
    }
    Thread thread = Thread.currentThread();
    ClassLoader cl = this.context.pushEnvironment(thread);
    try
    {
      for (SipApplicationSessionAttributeListener listener : listeners)
        try {
          listener.attributeRemoved(event);
        } catch (Throwable t) {
          SessionLogger.logFailedToFireSipApplicationSessionBindingEvent("attributeRemoved", attributeName, t);
        }
    }
    finally
    {
      ContextUtil.popEnvironment(thread, cl);
    }
  }

  private SipApplicationSessionEvent createEvent() {
    return new SipApplicationSessionEvent(SipApplicationSessionAdapter.wrapImpl(this));
  }

  /**
   * True only when the context is started and has at least one session listener.
   */
  boolean eventListenersAvailable()
  {
    return getEventListeners() != null;
  }

  private SipApplicationSessionListener[] getEventListeners() {
    CanaryContext cc = getContext();
    if ((cc == null) || (!cc.isStarted())) {
      return null;
    }
    SipApplicationSessionListener[] l = cc.getSipApplicationSessionListeners();
    return (l == null) || (l.length <= 0) ? null : l;
  }

  boolean invalidated() {
    return !this.valid;
  }

  private void checkValid() {
    if (!this.valid)
      throw new IllegalStateException("Application session has been invalidated (id = " + this.id + ")");
  }

  public SipApplicationSessionAdapter getFacade()
  {
    return this.facade;
  }

  public void setFacade(SipApplicationSessionAdapter facade)
  {
    this.facade = facade;
  }

  /**
   * Called after deserialization to register each SIP session with the call state again; transient
   * fields such as the context are rebuilt lazily later.
   */
  void postRead() {
    for (SipSessionImpl s : this.sessions)
      s.register(this.callState);
  }

  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SipApplicationSessionImpl)) {
      return false;
    }
    SipApplicationSessionImpl sas = (SipApplicationSessionImpl)o;
    return this.id.equals(sas.id);
  }

  public int hashCode()
  {
    return this.id.hashCode();
  }

  public String toString() {
    return "SipApplicationSession: id=[" + this.id + "], valid=[" + this.valid + "]";
  }

  /**
   * Returns the live internal list, so changes made by callers change this session's children.
   */
  public ArrayList<SipSessionImpl> getAllSipSessions()
  {
    return this.sessions;
  }

  /**
   * Lazily creates the map; a second context with the same id replaces the first.
   */
  public void addForkingContext(String id, ForkingContextImpl forkingContext) {
    if (forkingContexts == null) {
      forkingContexts = new HashMap<String, ForkingContextImpl>(2);
    }
    forkingContexts.put(id, forkingContext);
  }

  public ForkingContextImpl getForkingContext(String id) {
    return forkingContexts == null ? null : forkingContexts.get(id);
  }

  public SipSessionImpl getSipSessionByDialogId(String dialogId) {
    return (SipSessionImpl)this.sessionById.get(dialogId);
  }

  /**
   * A direct hit counts only if it is a UA session; otherwise the children are scanned in order
   * for the first UA session whose upstream or downstream dialog id matches.
   */
  public SipSessionImpl getUaSipSessionByDialogId(String dialogId)
  {
    SipSessionImpl match = (SipSessionImpl)this.sessionById.get(dialogId);
    if ((match != null) && (match.isUA())) {
      return match;
    }

    for (SipSessionImpl ss : getAllSipSessions()) {
      if ((!dialogId.equals(ss.getDownstreamDialogId())) && (!dialogId.equals(ss.getUpstreamDialogId())))
      {
        continue;
      }
      if (ss.isUA()) {
        return ss;
      }
    }
    return null;
  }

  /**
   * Does nothing and returns false once invalidated; otherwise the index tracker is told about the
   * removal even when no session was mapped to that id.
   */
  public boolean removeSession(String dialogId) {
    if (invalidated()) {
      if (DEBUG)
        Debug.say("session not removed because app session invalidated: id = " + dialogId);
      return false;
    }
    SipSessionImpl old = (SipSessionImpl)this.sessionById.remove(dialogId);
    if (DEBUG) {
      if (old != null)
        Debug.say("removed session: id = " + dialogId);
      else {
        Debug.say("didn't find session in removeSession: id = " + dialogId);
      }
    }
    getCallState().getIndexTracker().sessionRemoved(dialogId, old);
    return old != null;
  }

  /**
   * Returns the session previously mapped to the dialog id, or null; null is also returned, with
   * nothing stored, once the session is invalidated.
   */
  public SipSessionImpl addSession(String dialogId, SipSessionImpl ss) {
    if (invalidated())
      return null;
    return (SipSessionImpl)this.sessionById.put(dialogId, ss);
  }

  public byte getSite()
  {
    return this.callState.getSite();
  }

  /**
   * An inner class, so serializing the task also carries the enclosing session; running it is the
   * expiry path into timeout.
   */
  class TimeoutTask
    implements Runnable, Serializable
  {
    TimeoutTask()
    {
    }

    public void run()
    {
      SipApplicationSessionImpl.this.timeout();
    }

    public String toString() {
      return "TIMER app-session";
    }
  }

  public void cleanupTransients()
  {
    for (SipSessionImpl sess : this.sessions)
      sess.cleanupTransients();
  }

  /**
   * Compares call ids ignoring case.
   */
  boolean doesCallIdMatchAnySession(String reqCallId)
  {
    for (SipSessionImpl s : this.sessions) {
      if (s.getCallId().equalsIgnoreCase(reqCallId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matches ignoring case and does not check validity, unlike getSipSession, which compares
   * exactly and calls checkValid.
   */
  SipSessionImpl getSession(String ssid) {
    for (SipSessionImpl s : this.sessions) {
      if (s.getId().equalsIgnoreCase(ssid)) {
        return s;
      }
    }
    return null;
  }

  /**
   * Futures of the managed tasks of this session (running, or waiting on a timer), by task name;
   * kept with the session like its timers.
   */
  private HashMap<String, java.util.concurrent.Future<?>> taskFutures;

  public java.util.concurrent.Future<?> getTaskFuture(String name) {
    return this.taskFutures == null ? null : this.taskFutures.get(name);
  }

  /**
   * Lazily creates the map; a second future with the same name replaces the first.
   */
  public void addTaskFuture(String name, java.util.concurrent.Future<?> future) {
    if (this.taskFutures == null) {
      this.taskFutures = new HashMap<String, java.util.concurrent.Future<?>>(2);
    }
    this.taskFutures.put(name, future);
  }

  public void removeTaskFuture(String name) {
    if (this.taskFutures != null)
      this.taskFutures.remove(name);
  }
}
