/*
 * Presents a scheduled task future to callers without keeping the future object itself. It copies
 * identifiers from a ManagedSipScheduledFutureImpl, and on each call it locks the call state by
 * id, finds the application session by prefix and looks up the live future there by task id. Each
 * query and cancel runs checkNestedLock first, then enter, and leaves in finally, so the lock is
 * released even when the lookup throws. A missing or invalid session or a removed future makes
 * getImpl throw IllegalStateException. isCancelled and isDone turn that into a local answer, while
 * getDelay, compareTo and cancel let it propagate.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CallState;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.concurrent.future.ManagedSipScheduledFutureImpl;
import com.bea.wcp.sip.engine.server.concurrent.utils.ConcurrentUtils;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ManagedSipScheduledFutureAdapter<V>
    implements ScheduledFuture<V> {

    /**
     * These identifiers, copied once at construction, are the only link back to the wrapped
     * future, which is looked up again on every call.
     */
    private String                 callStateId;
    private String                 appSessionPrefix;
    private String                 appSessionId;
    private String                 taskId;
    /**
     * Holds the result of the last cancel, so that isCancelled can still answer once the live
     * future can no longer be found. It stays false if cancel was never called or threw before
     * assigning.
     */
    private boolean                canceled = false;
    private CanaryContext          cc;
    
    public ManagedSipScheduledFutureAdapter(
        ManagedSipScheduledFutureImpl<V> impl) {
        this.callStateId = impl.getCallStateId();
        this.appSessionPrefix = impl.getApplicationSessionPrefix();
        this.appSessionId = impl.getApplicationSessionId();
        this.cc = impl.getCanaryContext();
        this.taskId = impl.getTaskId();
    }

    public long getDelay(TimeUnit unit) {
        // The nested-lock check runs before the call-state lock is taken. The leave in finally
        // releases that lock on a normal return and on an exception from getImpl.
        ConcurrentUtils.checkNestedLock(this.cc, this.appSessionId);
        CallStateManager csManager =
            SipService.getService().getSipServer().getCallStateManager();
        CallStateManager.LockResult lr = csManager.enter(this.callStateId);
        try {
            return getImpl(lr.cs).getDelay(unit);
        } finally {
            lr.leave();
        }
    }
    public int compareTo(Delayed o) {
        ConcurrentUtils.checkNestedLock(this.cc, this.appSessionId);
        CallStateManager csManager =
            SipService.getService().getSipServer().getCallStateManager();
        CallStateManager.LockResult lr = csManager.enter(this.callStateId);
        try {
            return getImpl(lr.cs).compareTo(o);
        } finally {
            lr.leave();
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        ConcurrentUtils.checkNestedLock(this.cc, this.appSessionId);
        CallStateManager csManager =
            SipService.getService().getSipServer().getCallStateManager();
        CallStateManager.LockResult lr = csManager.enter(this.callStateId);
        try {
            // The live future's cancel result overwrites any earlier value, so a later cancel that
            // returns false resets the local flag to false.
            this.canceled =
                    getImpl(lr.cs).cancel(mayInterruptIfRunning);
            return this.canceled;
        } finally {
            lr.leave();
        }
    }

    public boolean isCancelled() {
        ConcurrentUtils.checkNestedLock(this.cc, this.appSessionId);
        CallStateManager csManager =
            SipService.getService().getSipServer().getCallStateManager();
        CallStateManager.LockResult lr = csManager.enter(this.callStateId);
        try {
            return getImpl(lr.cs).isCancelled();
        } catch (IllegalStateException e) {
            // the application session or the task future is no longer
            // available, return the status set locally
            return this.canceled;
        } finally {
            lr.leave();
        }
    }
    public boolean isDone() {
        ConcurrentUtils.checkNestedLock(this.cc, this.appSessionId);
        CallStateManager csManager =
            SipService.getService().getSipServer().getCallStateManager();
        CallStateManager.LockResult lr = csManager.enter(this.callStateId);
        try {
            return getImpl(lr.cs).isDone();
        } catch (IllegalStateException e) {
            // the application session or the task future is no longer
            // available, so the future is assumed to be done.
            return true;
        } finally {
            lr.leave();
        }
    }

    /**
     * Blocking retrieval is not offered: both get variants throw UnsupportedOperationException
     * instead of waiting for a result.
     */
    public V get() throws InterruptedException, ExecutionException {
        throw new UnsupportedOperationException("Right now this "
                    + "operation is not supported");
    }
    
    public V get(long timeout, TimeUnit unit) throws InterruptedException,
                    ExecutionException, TimeoutException {
        throw new UnsupportedOperationException("Right now this "
                    + "operation is not supported");
    }
    
    /**
     * Expects the caller to hold the lock on this call state. It looks up the session by prefix,
     * rejects a null or invalid one, then fetches the task future by id and rejects null. Both
     * failures are IllegalStateException.
     */
    private ManagedSipScheduledFutureImpl<V> getImpl(CallState cs) {
        SipApplicationSessionImpl sas =
            cs.getApplicationSession(this.appSessionPrefix);
        if (sas == null || !sas.isValid()) {
            throw new IllegalStateException(
                    "The application session is invalid");
        }
        ManagedSipScheduledFutureImpl<V> impl =
            (ManagedSipScheduledFutureImpl<V>) 
            sas.getTaskFuture(this.taskId);
        if (impl == null) {
            throw new IllegalStateException("The task future is not in"
                        + " application session, and it might has been"
                        + " completed or canceled.");
        }
        return impl;
    } 
}
