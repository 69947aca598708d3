package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.WlssSipApplicationSession;
import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.server.setup.WlssImageSource;
import com.bea.wcp.sip.index.IndexUpdateAction;
import com.bea.wcp.sip.i18n.TransportLogger;
import com.bea.wcp.sip.util.timer.HeapQueue;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>The state of one call, kept under one id: its server and client transactions, the INVITE
 * server transactions waiting for a PRACK, and its timers. One thread at a time works on a call
 * state: it locks it, works, and unlocks it; messages sent meanwhile by a connection that keeps
 * message order are queued and written on unlock.</p>
 *
 * <p>Timers are kept in a heap ordered by due time. A timer is scheduled at a delay from the
 * current time, which while timers run is the time passed to {@link #runTimers(long)}, so a timer
 * rescheduled by a firing timer counts from the time it was due; otherwise it is the clock's.
 * The call state's manager wakes it at {@link #getWakeupTime()}.</p>
 */
public class CallState implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final boolean DEBUG =
        weblogic.utils.Debug.getCategory("wlss.CallState").isEnabled();

    /**
     * Whether call states record a history of what happened to them (wlss.callstate.history).
     */
    public static final boolean HISTORY = Boolean.getBoolean("wlss.callstate.history");

    private static final int HISTORY_SIZE = 50;

    private final String callId;

    private final HeapQueue timers = new HeapQueue();
    private final Map<Integer, TimerInfo> timerById = new HashMap<Integer, TimerInfo>();
    private int nextTimerId;

    private final Map<String, ServerTransaction> serverTransactions = new HashMap<String, ServerTransaction>(2);
    private final Map<String, ClientTransaction> clientTransactions = new HashMap<String, ClientTransaction>(2);
    private final Map<String, InviteServerTransaction> rfc3262ServerTransactions =
        new HashMap<String, InviteServerTransaction>(1);

    private boolean persist;
    private final Map<String, SipApplicationSessionImpl> appSessions = new LinkedHashMap<String, SipApplicationSessionImpl>(2);
    /** What other protocols keep with the call (e.g. its Diameter sessions). */
    private final Map<String, Object> attributes = new HashMap<String, Object>(2);
    private final EnumSet<WlssSipApplicationSession.PersistenceType> persistTypes =
        EnumSet.noneOf(WlssSipApplicationSession.PersistenceType.class);
    private int activationListeners;
    private IndexTracker indexTracker;
    private transient CanaryServer container;
    /** locked for a container: the locking thread holds it until unlocked */
    private transient boolean registered;
    private LinkedList<String> history;

    private transient Thread owner;
    private transient AtomicLong refCounter;
    private transient List<QueuedMessage> sendQueue;
    /** while timers run: the time they run at; else 0 for the clock */
    private transient long now;

    public CallState(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

    // ------------------------------------------------------------------ lock

    /**
     * Locks this call state for the calling thread.
     *
     * @throws LockException when another thread holds it
     */
    public synchronized void lockCallState() throws LockException {
        Thread current = Thread.currentThread();
        if (owner != null && owner != current) {
            throw new LockException("call state " + callId + " is locked by " + owner.getName());
        }
        owner = current;
    }

    public synchronized boolean isLocked() {
        return owner != null;
    }

    /**
     * Writes the messages queued while locked, in order, then releases the lock.
     */
    public void unlockAndFlush() {
        List<QueuedMessage> queued;
        synchronized (this) {
            queued = sendQueue;
            sendQueue = null;
        }
        if (queued != null) {
            for (QueuedMessage m : queued) {
                try {
                    m.connection.writeMessage(m.bytes, m.target, m.listeners);
                } catch (IOException e) {
                    TransportLogger.logSocketError(e);
                }
            }
        }
        synchronized (this) {
            owner = null;
            persist = false;
        }
        if (registered) {
            registered = false;
            CallStateManager.removeFromThreadLocal(this);
        }
    }

    /**
     * Holders of this call state on the thread that locked it; the last to leave unlocks it.
     */
    public synchronized AtomicLong getRefCounter() {
        if (refCounter == null) {
            refCounter = new AtomicLong();
        }
        return refCounter;
    }

    /**
     * Queues a message to be written when this call state is unlocked, keeping the order of
     * messages sent for the call.
     */
    public synchronized void sendMessage(Connection connection, ByteBuffer bytes, SipURIImpl target,
            List listeners, SipServletMessageImpl message) {
        if (sendQueue == null) {
            sendQueue = new ArrayList<QueuedMessage>(2);
        }
        sendQueue.add(new QueuedMessage(connection, bytes, target, listeners));
        if (DEBUG) { com.bea.wcp.sip.util.Debug.say("queued " + message.summary() + " in call state " + callId); }
    }

    /**
     * Marks the call state changed in a way a store must keep (e.g. an ACK sent for a 2xx).
     */
    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    public synchronized void history(String event) {
        if (history == null) {
            history = new LinkedList<String>();
        }
        history.add(event);
        if (history.size() > HISTORY_SIZE) {
            history.removeFirst();
        }
    }

    // ------------------------------------------------------------------ timers

    /**
     * Schedules a task to run after the delay; a negative delay means at once.
     *
     * @return the timer id, for {@link #cancelTimer(int)} and {@link #getTimerInfo(int)}
     */
    public int scheduleTimer(Runnable task, long delay) {
        return schedule(task, delay, false);
    }

    public void cancelTimer(int id) {
        TimerInfo info = timerById.remove(id);
        if (info != null) {
            timers.cancel(info);
        }
    }

    /**
     * The scheduled timer of the id, or null when it fired or was cancelled.
     */
    public TimerInfo getTimerInfo(int id) {
        return timerById.get(id);
    }

    /**
     * Schedules a task that only cleans up (such as Timer D ending a transaction): it also runs
     * when the call state is stored after its time, see {@link #cleanUp(long)}.
     */
    public int scheduleCleanUpTask(Transaction.Task task, long delay) {
        return schedule(task, delay, true);
    }

    public void cancelCleanUpTask(int id) {
        cancelTimer(id);
    }

    private int schedule(Runnable task, long delay, boolean cleanUp) {
        long base = now != 0 ? now : System.currentTimeMillis();
        int id = nextTimerId++;
        TimerInfo info = new TimerInfo(id, task, cleanUp);
        timerById.put(id, info);
        info.schedule(timers, base + Math.max(delay, 0));
        if (DEBUG) { com.bea.wcp.sip.util.Debug.say("scheduled " + task + " id=" + id + " at " + info.getTime()); }
        return id;
    }

    /**
     * Called when the call state is stored. A transaction's timers go into the heap as they are
     * scheduled, so none is left to schedule here.
     */
    public void scheduleTransactionTimers() {
    }

    /**
     * The time the earliest timer is due, or 0 when no timer is scheduled.
     */
    public long getWakeupTime() {
        return timers.size() == 0 ? 0 : timers.getExpirationTime();
    }

    /**
     * Runs the timers due at the given time, earliest first, including those that the running
     * ones schedule and that are due by then.
     *
     * @return the number of timers run
     */
    public int runTimers(long time) {
        return run(time, false);
    }

    /**
     * Runs the clean-up tasks due at the given time.
     */
    public void cleanUp(long time) {
        run(time, true);
    }

    private int run(long time, boolean cleanUpOnly) {
        List<HeapQueue.Element> due = new ArrayList<HeapQueue.Element>();
        if (cleanUpOnly) {
            // found in tree order, not removed: they are run in time order and removed below
            timers.getAllExpired(time, new HeapQueue.Matcher() {
                public boolean matches(HeapQueue.Element e) {
                    return ((TimerInfo) e).cleanUp;
                }
            }, due);
            Collections.sort(due, new Comparator<HeapQueue.Element>() {
                public int compare(HeapQueue.Element a, HeapQueue.Element b) {
                    return Long.compare(a.getTime(), b.getTime());
                }
            });
            for (HeapQueue.Element e : due) {
                timers.cancel(e);
            }
        }
        int count = 0;
        long saved = now;
        try {
            for (int i = 0;; i++) {
                HeapQueue.Element e = cleanUpOnly ? (i < due.size() ? due.get(i) : null) : timers.getExpired(time);
                if (e == null) {
                    break;
                }
                TimerInfo info = (TimerInfo) e;
                if (timerById.remove(info.id) == null) {
                    continue; // cancelled by a task run before it
                }
                now = info.getTime();
                if (HISTORY) { history("timer " + info.task); }
                try {
                    info.task.run();
                } catch (RuntimeException ex) {
                    com.bea.wcp.sip.util.Debug.pd("timer " + info.task + " of call state " + callId + " failed", ex);
                }
                count++;
            }
        } finally {
            now = saved;
        }
        return count;
    }

    // ------------------------------------------------------------------ transactions

    ServerTransaction getServerTransaction(String key) {
        return serverTransactions.get(key);
    }

    Collection<ServerTransaction> getServerTransactions() {
        return serverTransactions.values();
    }

    void addServerTransaction(ServerTransaction txn) {
        serverTransactions.put(txn.getKey(), txn);
    }

    /**
     * Forgets a terminated server transaction, unless another has taken its key.
     */
    public void removeServerTransaction(ServerTransaction txn) {
        serverTransactions.remove(txn.getKey(), txn);
    }

    /**
     * The client transaction of a branch and method: a CANCEL shares the branch of its INVITE.
     */
    ClientTransaction getClientTransaction(String key, String method) {
        return clientTransactions.get(key + "|" + method);
    }

    void addClientTransaction(ClientTransaction txn) {
        clientTransactions.put(txn.getKey() + "|" + txn.getRequest().getMethod(), txn);
    }

    public void removeClientTransaction(ClientTransaction txn) {
        clientTransactions.remove(txn.getKey() + "|" + txn.getRequest().getMethod(), txn);
    }

    /**
     * Registers an INVITE server transaction under the key of a reliable provisional response
     * it sent, so that the PRACK for it finds it.
     */
    public void addRFC3262ServerTransaction(String prackKey, InviteServerTransaction txn) {
        rfc3262ServerTransactions.put(prackKey, txn);
    }

    public void removeRFC3262ServerTransaction(String prackKey) {
        rfc3262ServerTransactions.remove(prackKey);
    }

    InviteServerTransaction getRFC3262ServerTransaction(String prackKey) {
        return rfc3262ServerTransactions.get(prackKey);
    }

    /**
     * No transaction and no timer left: the call state can be dropped.
     */
    public boolean isEmpty() {
        return serverTransactions.isEmpty() && clientTransactions.isEmpty() && timers.size() == 0
            && appSessions.isEmpty() && attributes.isEmpty();
    }

    // ------------------------------------------------------------------ application sessions

    /**
     * Locks this call state for the calling thread on behalf of a container: the thread holds
     * it (one reference) until it is unlocked.
     */
    public void lockCallState(CanaryServer server) throws LockException {
        lockCallState();
        container = server;
        registered = true;
        CallStateManager.putIntoThreadLocal(this);
    }

    /**
     * The container the call state was last locked for (the running one after a read back).
     */
    public CanaryServer getContainer() {
        if (container == null && SipService.getService() != null) {
            container = SipService.getService().getSipServer();
        }
        return container;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void addApplicationSession(SipApplicationSessionImpl sas) {
        appSessions.put(sas.getId(), sas);
    }

    public void removeApplicationSession(String id) {
        appSessions.remove(keyOf(id));
    }

    public SipApplicationSessionImpl getApplicationSession(String id) {
        return appSessions.get(keyOf(id));
    }

    /**
     * Callers name an application session by its id or by its id prefix.
     */
    private String keyOf(String id) {
        if (id != null && !appSessions.containsKey(id)) {
            for (SipApplicationSessionImpl sas : appSessions.values()) {
                if (id.equals(sas.getIdPrefix())) {
                    return sas.getId();
                }
            }
        }
        return id;
    }

    /**
     * Iterates a copy, so sessions may come and go meanwhile; remove() takes the last one returned
     * out of the call state.
     */
    public Iterator<SipApplicationSessionImpl> getAppSessionsIterator() {
        final Iterator<SipApplicationSessionImpl> it = new ArrayList<SipApplicationSessionImpl>(appSessions.values()).iterator();
        return new Iterator<SipApplicationSessionImpl>() {
            private SipApplicationSessionImpl last;
            public boolean hasNext() { return it.hasNext(); }
            public SipApplicationSessionImpl next() { return last = it.next(); }
            public void remove() { it.remove(); appSessions.remove(last.getId()); }
        };
    }

    /**
     * Invalidates the application sessions of an application that goes away.
     */
    public void invalidateApplicationSession(CanaryContext context) {
        for (Iterator<SipApplicationSessionImpl> it = getAppSessionsIterator(); it.hasNext();) {
            SipApplicationSessionImpl sas = it.next();
            if (sas.getContext() == context && sas.isValid()) {
                sas.invalidate();
            }
        }
    }

    public void processSipSessionInvalidationWhenReady() {
        for (Iterator<SipApplicationSessionImpl> it = getAppSessionsIterator(); it.hasNext();) {
            it.next().processSipSessionInvalidationWhenReady();
        }
    }

    public void processSipAppSessionInvalidationWhenReady() {
        for (Iterator<SipApplicationSessionImpl> it = getAppSessionsIterator(); it.hasNext();) {
            it.next().processInvalidationWhenReady();
        }
    }

    public void fireSipSessionsWillPassivate() {
        if (activationListeners > 0) {
            for (Iterator<SipApplicationSessionImpl> it = getAppSessionsIterator(); it.hasNext();) {
                it.next().fireSipSessionsWillPassivate();
            }
        }
    }

    public void fireSipApplicationSessionsWillPassivate() {
        if (activationListeners > 0) {
            for (Iterator<SipApplicationSessionImpl> it = getAppSessionsIterator(); it.hasNext();) {
                it.next().fireSipApplicationSessionsWillPassivate();
            }
        }
    }

    /**
     * Counts the activation listeners bound in the application sessions: only with one are the
     * sessions told of passivation.
     */
    public void sipApplicationSessionActivationListenerAdded() {
        activationListeners++;
    }

    public void sipApplicationSessionActivationListenerRemoved() {
        activationListeners--;
    }

    /**
     * The index changes (dialogs, session keys) made while locked, taken out for the index table.
     */
    public IndexUpdateAction[] depositUpdateDelta() {
        List<IndexUpdateAction> delta = getIndexTracker().depositUpdateDelta(this);
        return delta.toArray(new IndexUpdateAction[delta.size()]);
    }

    public IndexTracker getIndexTracker() {
        if (indexTracker == null) {
            indexTracker = IndexTracker.createIndexTracker();
        }
        return indexTracker;
    }

    /**
     * The geographic site of the call; a call state kept by this server belongs to its own site.
     */
    public byte getSite() {
        return 0;
    }

    /**
     * The size of the stored form, or -1: a local call state is kept as it is.
     */
    public long getDataSize() {
        return -1;
    }

    /**
     * Asks for (or withdraws) persistence of the call in a kind of store.
     */
    public void setPersist(WlssSipApplicationSession.PersistenceType type, boolean persist) {
        if (persist) {
            persistTypes.add(type);
        } else {
            persistTypes.remove(type);
        }
    }

    public boolean isPersist(WlssSipApplicationSession.PersistenceType type) {
        return persistTypes.contains(type);
    }

    /**
     * Runs the due timers, counting them.
     */
    public int runTimers(long time, SipPerformanceRuntime perf) {
        int count = runTimers(time);
        for (int i = 0; i < count && perf != null; i++) {
            perf.timerProcessed();
        }
        return count;
    }

    /**
     * Writes the call state and its timers, for a diagnostic image.
     */
    public void dumpImage(PrintStream out, WlssImageSource img) {
        out.println(this);
        timers.dump(out, img);
    }

    public String toString() {
        return "CallState[" + callId + ", server txns=" + serverTransactions.keySet()
            + ", client txns=" + clientTransactions.keySet() + ", timers=" + timers.size()
            + (persist ? ", persist" : "") + (history != null ? ", history=" + history : "") + "]";
    }

    /**
     * A scheduled timer.
     */
    public static class TimerInfo extends HeapQueue.Element {

        private static final long serialVersionUID = 1L;

        private final int id;
        private final Runnable task;
        private final boolean cleanUp;

        TimerInfo(int id, Runnable task, boolean cleanUp) {
            this.id = id;
            this.task = task;
            this.cleanUp = cleanUp;
        }

        public String toString() {
            return task + " at " + getTime();
        }

        public void dumpImage(PrintStream out, WlssImageSource img) {
            out.println(" " + this);
        }

        public StringBuilder title() {
            return new StringBuilder("timers:");
        }
    }

    private static final class QueuedMessage {
        private final Connection connection;
        private final ByteBuffer bytes;
        private final SipURIImpl target;
        private final List listeners;

        QueuedMessage(Connection connection, ByteBuffer bytes, SipURIImpl target, List listeners) {
            this.connection = connection;
            this.bytes = bytes;
            this.target = target;
            this.listeners = listeners;
        }
    }
}
