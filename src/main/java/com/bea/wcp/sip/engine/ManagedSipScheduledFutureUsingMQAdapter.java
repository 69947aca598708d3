/*
 * Follows the same lock-and-lookup routine as ManagedSipScheduledFutureAdapter, but keeps the
 * original ManagedSipScheduledFutureImpl as a field. getImpl here returns null when the task id is
 * not registered and throws only for a missing or invalid session. Each public method answers from
 * the retained object when getImpl returns null. Every public method runs checkNestedLock, enters
 * the call-state lock and leaves it in finally. cancel also sets up the task's context on its
 * fallback path and restores it before the lock is left.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CallState;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.concurrent.context.ContextHandleWrapper;
import com.bea.wcp.sip.engine.server.concurrent.future.ManagedSipScheduledFutureImpl;
import com.bea.wcp.sip.engine.server.concurrent.utils.ConcurrentUtils;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This is a wrapper for ManagedSipScheduledFutureImpl. When the task future
 * is not found in the application session, the wrapped future is used
 * instead.
 */
public class ManagedSipScheduledFutureUsingMQAdapter<V>
    implements ScheduledFuture<V> {

    private String                        callStateId;
    private String                        appSessionPrefix;
    private String                        appSessionId;
    private String                        taskId;
    private CanaryContext                 cc;
    private boolean                       canceled = false;
    /**
     * This is the future the adapter was built from. It is kept for the adapter's whole life and
     * consulted only when the session has no entry under taskId.
     */
    private ManagedSipScheduledFutureImpl<V> impl;
    
    public ManagedSipScheduledFutureUsingMQAdapter(
        ManagedSipScheduledFutureImpl<V> impl) {
        this.impl = impl;
        this.callStateId = impl.getCallStateId();
        this.appSessionPrefix = impl.getApplicationSessionPrefix();
        this.appSessionId = impl.getApplicationSessionId();
        this.cc = impl.getCanaryContext();
        this.taskId = impl.getTaskId();
    }

    public long getDelay(TimeUnit unit) {
        ConcurrentUtils.checkNestedLock(this.cc, this.appSessionId);
        CallStateManager csManager =
            SipService.getService().getSipServer().getCallStateManager();
        CallStateManager.LockResult lr = csManager.enter(this.callStateId);
        try {
            ManagedSipScheduledFutureImpl<V> futureImpl =
                getImpl(lr.cs);
            // With no live entry, a handled task reports a delay of zero. Otherwise the retained
            // future's initial delay is reported.
            if (futureImpl == null) {
                if (this.impl.isHandled()) {
                    return 0;
                } else {
                    return this.impl.getInitialDelay(unit);
                }
            } else {
                return futureImpl.getDelay(unit);
            }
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
            ManagedSipScheduledFutureImpl<V> futureImpl =
                getImpl(lr.cs);
            if (futureImpl == null) {
                return this.impl.compareTo(o);
            } else {
                return futureImpl.compareTo(o);
            }
        } finally {
            lr.leave();
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // This is non-null only after the fallback path set up the task context. The finally block
        // restores it before leaving, so the restore happens while the call-state lock is still
        // held.
        ContextHandleWrapper handleWrapper = null;
        ConcurrentUtils.checkNestedLock(this.cc, this.appSessionId);
        CallStateManager csManager =
                SipService.getService().getSipServer().getCallStateManager();
        CallStateManager.LockResult lr = csManager.enter(this.callStateId);
        try {
            ManagedSipScheduledFutureImpl<V> futureImpl =
                getImpl(lr.cs);
            if (futureImpl == null) {
                // A repeat cancel on this path returns false without firing the notifier events
                // again, as does a cancel after the task was handled.
                if (this.canceled || this.impl.isHandled()) {
                    return false;
                } else {
                    // The task future is not in the application session:
                    // cancel it with the task's context set up.
                    handleWrapper = this.impl.getTask().setupContext(true);
                    // go through the state notifier to mark the task as
                    // cancelling and canceled.
                    this.impl.getStateNotifier().taskCanceling(
                            ManagedSipFutureAdapter.wrapImpl(this.impl), null);
                    // The local flag is set between the two notifier calls. If taskCanceling
                    // throws, neither this flag nor the retained future is marked cancelled.
                    this.canceled = true;
                    this.impl.setCancelled(true);
                    this.impl.getStateNotifier().taskCanceled(
                            ManagedSipFutureAdapter.wrapImpl(this.impl), null);
                }
            } else {
                // When the live future is found, its own cancel decides the result, and no context
                // setup is needed here.
                this.canceled = futureImpl.cancel(mayInterruptIfRunning);
            }
            return this.canceled;
        } finally {
            if(handleWrapper != null) {
                handleWrapper.restore();
            }
            lr.leave();
        }
    }

    public boolean isCancelled() {
        ConcurrentUtils.checkNestedLock(this.cc, this.appSessionId);
        CallStateManager csManager =
            SipService.getService().getSipServer().getCallStateManager();
        CallStateManager.LockResult lr = csManager.enter(this.callStateId);
        try {
            ManagedSipScheduledFutureImpl<V> futureImpl =
                getImpl(lr.cs);
            if (futureImpl == null) {
                // Prefers the retained future's cancelled flag, which the fallback cancel sets,
                // and otherwise uses the local flag.
                if (this.impl.isCancelled()) {
                    return true;
                } else {
                    return this.canceled;
                }
            } else {
                return futureImpl.isCancelled();
            }
        } catch (IllegalStateException e) {
            // the application session is invalid, return the status
            // set locally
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
            ManagedSipScheduledFutureImpl<V> futureImpl =
                getImpl(lr.cs);
            if (futureImpl == null) {
                // Without a live entry, the task counts as done once this adapter cancelled it or
                // the retained future reports it handled. Otherwise it is still pending.
                if (this.canceled || this.impl.isHandled()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return futureImpl.isDone();
            }
        } catch (IllegalStateException e) {
            // the application session is invalid, so the future is
            // assumed to be done.
            return true;
        } finally {
            lr.leave();
        }
    }

    /**
     * Both get variants throw UnsupportedOperationException rather than blocking.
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
     * A missing task id yields null rather than an exception. Only a missing or invalid session
     * throws, and of the callers only isCancelled and isDone catch that.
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
        return impl;
    }
}
