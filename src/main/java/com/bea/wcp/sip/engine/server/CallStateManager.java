package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.engine.server.setup.WlssImageSource;
import com.bea.wcp.sip.index.Index;
import com.bea.wcp.sip.util.IDUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import weblogic.kernel.ResettableThreadLocal;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Abstract class extended for specific CallStateManager implementations.
 */
@SuppressWarnings("unchecked")
public abstract class CallStateManager
{
    // num of milliseconds this server will wait for locking the call state
    private static final int MAX_WAIT = calcMaxWait();

    /**
     * Upper limit on the backoff sleep between lock retries in doLockAndGet, in ms (default 50).
     */
    private static final int MAX_SLEEP_TIME =
        Integer.getInteger("wlss.callstate.lock.maxSleepTimeMillis", 50).intValue();

    protected CanaryServer server;
    protected SipPerformanceRuntime perf;
    protected SipPerformanceLogger logger;

    // holds the lock results of the call states currently being processed by the thread.
    private static final ResettableThreadLocal threadLocal = new ResettableThreadLocal(true);
    private static final DebugCategory DEBUG = Debug.getCategory("wlss.CallState");
    /**
     * First sleep after a failed lock attempt, in ms (default 10). It doubles after each failure
     * up to MAX_SLEEP_TIME, so the defaults give 10, 20, 40, 50, 50, ...
     */
    private static final int INIT_DELAY = Integer.getInteger("wlss.replication.retry.delay",
            10).intValue();
    /**
     * Limit for explicit lock timeouts, in ms (default 60000). A value of 0 turns off both the
     * negative and the upper-bound checks in doLockAndGet.
     */
    private static final long LOCK_TIMEOUT_UPPER_BOUND = Long
            .getLong("wlss.callstate.lock.explicitTimeout.maxMillis", 60 * 1000).longValue();

    public CallStateManager()
    {
    }

    protected CallStateManager(CanaryServer server)
    {
        init(server);
    }
    
    /**
     * Must run before any lock retry, because doLockAndGet reports failures through perf. The
     * no-arg constructor leaves all three fields null until this is called.
     */
    public void init(CanaryServer server)
    {
      this.server = server;
      this.perf = this.server.getSipPerformanceRuntime();
      this.logger = new SipPerformanceLogger(perf);
      this.logger.setFormat(SipPerformanceLogger.Format.FULL_NO_LATENCY);
    }

    public abstract void start();

    public abstract void stop();

    /**
     * A LockException thrown here is retried by doLockAndGet until the timeout. An IOException is
     * not retried.
     */
    public abstract CallState lockAndGetCallState(String callId) throws CallStateException;

    /**
     * Order matters. Pending session invalidations are processed first, then passivation listeners
     * fire. The subclass stores and unlocks last, so it sees the state as the listeners left it.
     */
    public void putAndUnlockCallState(CallState cs) throws CallStateException
    {
        cs.processSipSessionInvalidationWhenReady();
        cs.processSipAppSessionInvalidationWhenReady();
        // notify listeners that the sessions are about to be passivated
        cs.fireSipSessionsWillPassivate();
        cs.fireSipApplicationSessionsWillPassivate();
        this.doPutAndUnlockCallState(cs);
    }

    public abstract void doPutAndUnlockCallState(CallState cs) throws CallStateException;

    public abstract void putForBackup(CallStateBackup cs) throws CallStateException;

    public abstract void activateBackup(byte senderId);

    /**
     * Records the lock in this thread's list and counts one reference. Pair each call with
     * removeFromThreadLocal.
     */
    protected static void putIntoThreadLocal(CallState cs)
    {
        List<LockResult> list = getLocks();
        list.add(new LockResult(cs));
        cs.getRefCounter().incrementAndGet();
    }

    protected static void removeFromThreadLocal(CallState cs)
    {
        // Removes every entry equal to cs, but decrements the reference counter only once. The
        // decrement also happens when the list is empty.
        List list = getLocks();
        if (list.size() > 0)
        {
            synchronized (list)
            {
                for (Iterator<LockResult> iter = list.iterator(); iter.hasNext();)
                {
                    LockResult lr = iter.next();
                    if (lr.cs.equals(cs))
                    {
                        iter.remove();
                    }
                }
            }
        }
        cs.getRefCounter().decrementAndGet();
    }

    /**
     * The per-thread list is created lazily. Iterating a synchronizedList still needs a manual
     * lock on the list, which is why callers synchronize on it.
     */
    private static List<LockResult> getLocks()
    {
        List<LockResult> list = (List<LockResult>) threadLocal.get();
        if (list == null)
        {
            list = Collections.synchronizedList(new ArrayList<LockResult>());
            threadLocal.set(list);
        }
        return list;
    }

    /**
     * Returns the first entry for callId in this thread's list, or null if this thread holds none.
     */
    private static LockResult getLockResult(String callId)
    {
        List<LockResult> list = getLocks();
        synchronized (list)
        {
            for (Iterator<LockResult> iter = list.iterator(); iter.hasNext();)
            {
                LockResult lr = iter.next();
                if (lr.cs.getCallId().equals(callId))
                {
                    return lr;
                }
            }
        }
        return null;
    }

    /**
     * The last entry is the most recently added lock, so this is the innermost call state. Returns
     * null when the thread holds none.
     */
    public static CallState getCurrentCallState()
    {
        List list = getLocks();
        synchronized (list)
        {
            if (list.size() < 1)
              return null;
            LockResult lr = (LockResult)list.get(list.size()-1);
            return lr == null ? null : lr.cs;
        }
    }

    public static CallState getCurrentCallState(String callId)
    {
        LockResult lr = getLockResult(callId);
        return lr == null ? null : lr.cs;
    }

    /**
     * An application goes away: its sessions in the call states are invalidated. A manager that
     * keeps no call states here does nothing.
     */
    public void contextDestroyed(CanaryContext context)
    {
    }

    public abstract long getActiveCallStates();

    public abstract long getDataUsage();

    public void dumpImage(PrintStream out, WlssImageSource img)
    {
        logger.setOutput(new PrintWriter(out));
        logger.report();
    }

    public long getCacheSize()
    {
        return -1;
    }

    /**
     * Calls {@link #enter(long) enter} using {@link #MAX_WAIT} as
     * timeout
     */
    public LockResult enter()
    {
        try
        {
            return enter(MAX_WAIT);
        }
        catch (LockTimeoutException e)
        {
            // just in case somebody comes up with a small MAX_WAIT...
            throw new UnableToLockException("Could not lock call state even after waiting for more than " + MAX_WAIT + " ms", e);
        }
    }

    /**
     * Calls {@link #enter(String, long) enter} using {@link #MAX_WAIT} as
     * timeout
     */
    public LockResult enter(String callId)
    {
        try
        {
            return enter(callId, MAX_WAIT);
        }
        catch (LockTimeoutException e)
        {
            // just in case somebody comes up with a small MAX_WAIT...
            throw new UnableToLockException("Could not lock call state even after waiting for more than " + MAX_WAIT + " ms", e);
        }
    }

    /**
     * Enters the call state on top of this thread's lock list. If the
     * list is empty, a newly created call id is used instead.
     *
     * @param timeoutMillis Current thread will retry (with an
     * exponential backoff) obtaining the lock until this number of
     * ms passes since the start of the current enter(long) call
     *
     * @throws LockTimeoutException If call could not be locked within
     * timeoutMillis millisecs
     */
    public LockResult enter(long timeoutMillis) throws LockTimeoutException
    {
        // Reuses the call id of this thread's innermost lock. With an empty list, a fresh call id
        // is created, so a new call state gets locked.
        List list = getLocks();
        String callId = null;
        if (list.size() > 0)
        {
            synchronized (list)
            {
                LockResult lr = (LockResult)list.get(list.size()-1);
                callId = lr.cs.getCallId();
            }
        }
        else
        {
            callId = IDUtils.createCallId();
        }
        return enter(callId, timeoutMillis);
    }

    /**
     * On first acquisition of a Call's state, it is exclusively
     * locked. Subsequent calls to enter(callId, ...) on the same thread
     * while the state is still locked only increment its reference
     * count, so reentrant code can call enter()/leave() in a nested
     * fashion without blocking.
     *
     * A callstate is unlocked only in LockResult.leave() and only when
     * the reference count is 1.
     */
    public LockResult enter(final String callId, long timeoutMillis) throws LockTimeoutException
    {
        LockResult lr = getLockResult(callId);
        if (lr == null)
        {
            // This thread holds no lock for callId, so lock it, waiting up to timeoutMillis.
            CallState cs = doLockAndGet(callId, timeoutMillis);
            lr = new LockResult(cs);
            return lr;
        }
        // Uses the same monitor as LockResult.leave(), so the isLocked check and the increment
        // cannot interleave with leave's check and unlock.
        synchronized (lr.cs)
        {
            if (lr.cs.isLocked())
            {
                lr.cs.getRefCounter().incrementAndGet();
                return lr;
            }
        }
        // The entry is still listed but its call state is no longer locked, so it is locked again
        // as if new.
        CallState cs = doLockAndGet(callId, timeoutMillis);
        lr = new LockResult(cs);
        return lr;
    }

    private CallState doLockAndGet(String callId, long timeoutMillis) throws LockTimeoutException
    {
        if (LOCK_TIMEOUT_UPPER_BOUND != 0)
        {
          if (timeoutMillis < 0)
          {
            throw new IllegalArgumentException("Attempting to lock with timeout "
                    + timeoutMillis + " ms. Negative timeouts are not allowed.");
          }

          if (timeoutMillis > LOCK_TIMEOUT_UPPER_BOUND)
          {
            throw new IllegalArgumentException("Attempting to lock with timeout "
                    + timeoutMillis + " ms. Maximum is " + LOCK_TIMEOUT_UPPER_BOUND
                    + " ms, resettable using system property "
                    + "wlss.callstate.lock.explicitTimeout.maxMillis" + " .");
          }
        }

        // The deadline is fixed once. It is only checked after a failed attempt, so a timeout of 0
        // still tries once. The last sleep can push the total wait past timeoutMillis by up to
        // MAX_SLEEP_TIME.
        long endTime = System.currentTimeMillis() + timeoutMillis;
        int sleepTime = INIT_DELAY;
        while (true)
        {
            try
            {
                return lockAndGetCallState(callId);
            }
            catch (LockException e)
            {
                // Counts every failed attempt, not just the final timeout.
                perf.lockFailed();
                // failed to lock; check if timed out
                long currentTime = System.currentTimeMillis();
                if (currentTime >= endTime)
                {
                    throw new LockTimeoutException("Could not lock call state " + callId + " even after waiting for more than " + timeoutMillis + " ms");
                }

                // sleep until next retry
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException ie)
                {
                    // An interrupt ends the retry loop with an unchecked exception.
                    throw new IllegalStateException("Interrupted while waiting to obtain lock for call " + callId);
                }
                sleepTime *= 2;
                if (sleepTime > MAX_SLEEP_TIME)
                {
                    sleepTime = MAX_SLEEP_TIME;
                }
            }
            catch (IOException e)
            {
                // I/O failures during lookup are not retried.
                throw new IllegalStateException(e.getMessage());
            }
        }
    }

    public abstract void deleteBackup(byte senderId);

    /**
     * Handle for one thread's hold on cs. The constructor is private, so only CallStateManager
     * creates these.
     */
    public static final class LockResult
    {

        public final CallState cs;

        private LockResult(CallState cs)
        {
            this.cs = cs;
        }

        // Unlocks the call state when this is the last reference,
        // otherwise only decrements the reference count.
        public void leave()
        {
            synchronized (cs)
            {
                long refCount = cs.getRefCounter().get();
                assert refCount > 0;
                // A count of 1 means this is the last holder. The state is stored and unlocked
                // instead, and the counter is not decremented on this path.
                if (refCount == 1)
                {
                    unlockCallState(cs);
                }
                else
                {
                    cs.getRefCounter().decrementAndGet();
                }
            }
        }

        /**
         * Static, so it goes through the server's current CallStateManager rather than the
         * instance that created this LockResult.
         */
        private static void unlockCallState(CallState cs)
        {
            if (DEBUG.isEnabled())
            {
                Debug.say("Unlocking callstate in the leave() method. id: "
                        + cs.getCallId());
            }
            try
            {
                assert cs.isLocked();
                (SipService.getService().getSipServer()).getCallStateManager().putAndUnlockCallState(cs);
            }
            catch (IOException ioe)
            {
                throw new IllegalStateException(ioe.getMessage());
            }
        }
    }

    /**
     * Either the value of the wlss.callstate.lock.maxRetrySecs
     * property (in secs) or a default: MessageHandler.calcMaxDelay() * 5
     */
    private static int calcMaxWait()
    {
        String propSecs = System
                .getProperty("wlss.callstate.lock.maxRetrySecs");
        if (propSecs != null)
        {
            try
            {
                // The property is in seconds. For example, "3" gives 3000 ms. An unparseable value
                // falls through to the default.
                int seconds = Integer.parseInt(propSecs);
                return 1000 * seconds;
            }
            catch (NumberFormatException e)
            {
                // ignore
            }
        }
        // The default is five times the message handler's maximum delay.
        return 5 * MessageHandler.calcMaxDelay();
    }

    public abstract CallStateInfo getCallStateInfo(Index[] indices)
            throws CallStateException;

    /**
     * Performs a call state lookup and returns a CallStateInfo.
     *
     * For Join/Replaces requests the dialog referenced in the header is
     * looked up as well, provided dialog indexing is enabled; otherwise
     * null is returned for such requests.
     *
     * @param request
     * @return callstate info to use for looking up a target call state
     * @throws CallStateException
     */
    public CallStateInfo getCallStateInfo(SipServletRequestImpl request)
            throws CallStateException
    {
        boolean isJoinReplace = request.getJoinReplacesHeaderInfo() != null;
        if (isJoinReplace && ServerConfig.DIALOG_INDEX_ENABLED)
        {
            Index[] indices = new Index[]
            {
                new Index(Index.Type.TRANSACTION, request.getTransactionKey()),
                new Index(Index.Type.DIALOG, request.getJoinReplacesHeaderInfo().getDialogId())
            };
            return getCallStateInfo(indices);
        }
        else if (!isJoinReplace)
        {
            Index[] index = new Index[]
            {
                new Index(Index.Type.TRANSACTION, request.getTransactionKey())
            };
            return getCallStateInfo(index);
        }
        // Join/Replaces request while dialog indexing is disabled: no lookup is done.
        return null;
    }

    public String createTag(CallState cs)
    {
        // This default ignores cs.
        return IDUtils.createTag();
    }

    static byte[] callStateToBytes(CallState cs) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream os = new WLSSObjectOutputStream(bos);
        os.writeObject(cs);
        // Closing flushes the object stream's buffered data into bos before the bytes are taken.
        os.close();
        return bos.toByteArray();
    }

    /**
     * The container is said to be online if it is able to access the 
     * calldata repository. This default implementation always returns true.
     */
    public boolean isOnline()
    {
        return true;
    }
}
