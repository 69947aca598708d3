/*
 * Tracks one task through a lifecycle held in an atomic state. When run starts the task, SCHEDULED
 * becomes RUNNING, then SUCCESS or FAILED; cancel turns SCHEDULED straight into CANCELED, or
 * RUNNING into CANCELING, which the running thread later finishes as CANCELED. Each step is a
 * compare-and-set retried in a loop, so a racing cancel and completion settle on one outcome. A
 * one-shot latch is released at the first completion or canceling step; this wakes get callers,
 * who then read the result or one of the two exceptions through doGet. The notifier hears each
 * step.
 */
package com.bea.wcp.sip.engine.server.concurrent.future;

import com.bea.wcp.sip.engine.ManagedSipFutureAdapter;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipApplicationSessionScopeContext;
import com.bea.wcp.sip.engine.server.concurrent.TaskStateNotifier;
import com.bea.wcp.sip.engine.server.concurrent.TaskWrapper;
import com.bea.wcp.sip.engine.server.concurrent.context.ContextHandleWrapper;
import com.bea.wcp.sip.engine.server.concurrent.utils.LogUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.logging.Loggable;
import weblogic.work.concurrent.ConcurrencyLogger;

import wlss.repackaged.weblogic.work.concurrent.transaction.TransactionProcessor;

/**
 * Future implementation for tasks bound to a SIP application session.
 *
 * <p/>
 * It has the following main responsibilities:
 * <li>manage the state of current task</li>
 * <li>cancel the task</li>
 * <li>wait for the task completion</li>
 * <li>run the task</li>
 * </p>
 */
public class ManagedSipFutureImpl<V> extends AbstractFutureImpl<V> {
    transient protected DebugLogger debugLogger;
    /**
     * Released by onCanceling, onSuccess or onFail, each time after the state has already changed,
     * so a get that passes it never sees SCHEDULED or RUNNING.
     */
    protected FutureLockStrategy latch;
    /**
     * Changed only by compare-and-set; doRun also uses it as a monitor.
     */
    protected AtomicReference<TaskState> state;
    private volatile V result;
    protected volatile ExecutionException execErr;
    private volatile CancellationException cancelErr;
    /**
     * doCancel counts it down after it may have interrupted the running thread; runTask waits on
     * it before reporting canceled, so that report comes after the interrupt.
     */
    private final CountDownLatch threadInterrupted = new CountDownLatch(1);
    /**
     * Set only by the public cancel, so isCancelled stays false when run cancels the task because
     * its session is invalid.
     */
    private volatile boolean userCancel = false;
    /**
     * Captured in doRun while the state is still SCHEDULED, so doCancel can interrupt it in the
     * RUNNING case.
     */
    private volatile Thread thread;

    public ManagedSipFutureImpl(TaskWrapper<V> task,
                                TaskStateNotifier<V> stateNotifier) {
        super(task, stateNotifier);
        latch = new FutureLockStrategy();
        this.state = new AtomicReference<TaskState>(TaskState.SCHEDULED);
        this.debugLogger = DebugLogger.getDebugLogger("DebugConcurrentMES");
    }

    /**
     * The cancel is marked as user-requested before delegating, so isCancelled can tell it apart
     * from a cancel caused by the session.
     */
    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        this.userCancel = true;
        Loggable loggable = ConcurrencyLogger.logUserCancelTaskLoggable(task.getTaskName());
        return doCancel(mayInterruptIfRunning, loggable.getMessage());
    }

    @Override
    public boolean isCancelled() {
        TaskState curState = state.get();
        return (curState == TaskState.CANCELING
                || curState == TaskState.CANCELED) && userCancel;
    }

    /**
     * CANCELING already counts as done even though the task body may still be executing; this
     * matches the latch having been released.
     */
    @Override
    public boolean isDone() {
        TaskState curState = state.get();
        return curState != TaskState.RUNNING
                && curState != TaskState.SCHEDULED;
    }

    @Override
    public String toString() {
        return task.getTaskName();
    }

    @Override
    public V get()
            throws InterruptedException, ExecutionException {
        // execute the task when we are in the appsession's executor thread
        if (isTaskOnCurrentAppSession()) {
            run();
        }
        // If the task had already started or finished, the inline run above returns at once
        // through onStarting, and this call then blocks until completion or cancel.
        latch.acquire();
        return doGet();
    }


    @Override
    @SuppressWarnings("squid:S2142")
    // Suppress the InterruptedException squid warning since it is a specified
    // propagation behavior.
    public V get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {

        // execute the task when we are in the appsession's executor thread
        if (isTaskOnCurrentAppSession()) {
            run();
        }

        // tryAcquire returns false when the time runs out before any completion or cancel releases
        // the latch.
        if (!latch.tryAcquire(timeout, unit)) {
            throw new TimeoutException("The given wait timed out");
        }
        return doGet();
    }

    public void run() {
        SipApplicationSessionImpl sas = task.getApplicationSession();
        // A null or invalidated session cancels the task through doCancel.
        if (sas != null && sas.isValid()) {
            doRun(true);
        } else {
            doCancel(false, "The specified application session is not valid");
        }
    }

    protected V getResult() {
        return result;
    }

    /**
     * CANCELED, SUCCESS and FAILED are final. CANCELING means cancel arrived while the body was
     * running, and only the running thread moves it on to CANCELED.
     */
    public enum TaskState {
        SCHEDULED,
        CANCELING,
        RUNNING,
        CANCELED,
        SUCCESS,
        FAILED,
    }

    /**
     * Retries until a compare-and-set wins. Returns true only if it moved the state out of
     * SCHEDULED or RUNNING, and false for any other state, including a second cancel that finds
     * CANCELING. The task context is set up for the notifier callbacks and restored in finally.
     */
    public final boolean doCancel(boolean mayInterruptIfRunning, String reason) {
        ContextHandleWrapper setupContext = null;
        try {
            while (true) {
                TaskState curState;
                curState = state.get();
                switch (curState) {
                    case SCHEDULED:
                        // Assigned before the compare-and-set, so anyone who sees CANCELED or
                        // CANCELING also sees this exception.
                        cancelErr = new CancellationException(reason);
                        // directly change the state from SCHEDULED to CANCELED
                        if (state.compareAndSet(curState, TaskState.CANCELED)) {
                            LogUtils.logStateTransition(task.getTaskName(), curState, TaskState.CANCELED, this.debugLogger);
                            setupContext = task.setupContext(true);
                            // Nothing will ever run the task, so both the canceling and canceled
                            // callbacks fire here.
                            onCanceling(cancelErr);
                            onCanceled(cancelErr);
                        } else {
                            continue;
                        }
                        break;

                    case RUNNING:
                        cancelErr = new CancellationException(reason);
                        // change the state from RUNNING to CANCELING
                        if (state.compareAndSet(curState, TaskState.CANCELING)) {
                            LogUtils.logStateTransition(task.getTaskName(), curState, TaskState.CANCELING, this.debugLogger);
                            LogUtils.assertNotNull(thread, task.getTaskName(), "thread", this.debugLogger);
                            if (mayInterruptIfRunning) {
                                thread.interrupt();
                            }
                            // Counted down after any interrupt, so runTask's wait ends only once
                            // the interrupt has been issued.
                            threadInterrupted.countDown();
                            setupContext = task.setupContext(true);
                            // Only canceling is reported here; runTask reports canceled once the
                            // body returns.
                            onCanceling(cancelErr);
                        } else {
                            continue;
                        }
                        break;
                    default:
                        return false;
                }

                if (this.debugLogger.isDebugEnabled()) {
                    this.debugLogger.debug(String.format("Task %s is canceled!", task.getTaskName()));
                }
                return true;
            }
        } finally {
            if (setupContext != null) {
                setupContext.restore();
            }
        }
    }


    /**
     * Reached after the latch is released, so the state is CANCELING, CANCELED, FAILED or SUCCESS.
     * A CANCELING task throws its CancellationException even while its body is still running.
     */
    protected V doGet() throws ExecutionException {
        TaskState curState;
        curState = state.get();
        switch (curState) {
            case CANCELING:
            case CANCELED:
                LogUtils.assertNotNull(cancelErr, task.getTaskName(), "CancellationException", this.debugLogger);
                throw cancelErr;
            case FAILED:
                LogUtils.assertNotNull(execErr, task.getTaskName(), "ExecutionException", this.debugLogger);
                throw execErr;
            case SUCCESS:
                return result;
            default:
                // should not be here
                LogUtils.logWrongTaskState(task.getTaskName(), curState, this.debugLogger);
                return null;
        }
    }

    protected void onCanceling(final CancellationException cancelErr) {
        // Waiters are released before the notifier is told.
        latch.release();
        getStateNotifier().taskCanceling(ManagedSipFutureAdapter.wrapImpl(ManagedSipFutureImpl.this), cancelErr);
    }

    private void onCanceled(CancellationException cancelErr) {
        getStateNotifier().taskCanceled(ManagedSipFutureAdapter.wrapImpl(ManagedSipFutureImpl.this), cancelErr);
    }

    /**
     * Returns false when a cancel came first: CANCELING is finished as CANCELED, the latch is not
     * released again because onCanceling already did that, and no failure is reported, so runTask
     * reports the cancel instead.
     */
    protected boolean onFail(ExecutionException exception) {
        while (true) {
            TaskState curState;
            curState = state.get();
            switch (curState) {
                case RUNNING:
                    if (state.compareAndSet(curState, TaskState.FAILED)) {
                        LogUtils.logStateTransition(task.getTaskName(), curState, TaskState.FAILED, this.debugLogger);
                        latch.release();
                        getStateNotifier().taskFailed(ManagedSipFutureAdapter.wrapImpl(ManagedSipFutureImpl.this), exception);
                    } else {
                        continue;
                    }
                    break;
                case CANCELING:
                    if (state.compareAndSet(curState, TaskState.CANCELED)) {
                        LogUtils.logStateTransition(task.getTaskName(), curState, TaskState.CANCELED, this.debugLogger);
                    } else {
                        continue;
                    }
                    return false; //onFail won't call the taskFailed if the task is canceled
                default:
                    // should not be here
                    LogUtils.logWrongTaskState(task.getTaskName(), curState, this.debugLogger);
            }
            return true;
        }
    }

    /**
     * Same rules as onFail, for a normal return, with the result passed to taskSuccess.
     */
    protected boolean onSuccess(V result) {
        while (true) {
            TaskState curState;
            curState = state.get();
            switch (curState) {
                case RUNNING:
                    if (state.compareAndSet(curState, TaskState.SUCCESS)) {
                        LogUtils.logStateTransition(task.getTaskName(), curState, TaskState.SUCCESS, this.debugLogger);
                        latch.release();
                        getStateNotifier().taskSuccess(ManagedSipFutureAdapter.wrapImpl(ManagedSipFutureImpl.this), result);
                    } else {
                        continue;
                    }
                    break;
                case CANCELING:
                    if (state.compareAndSet(curState, TaskState.CANCELED)) {
                        LogUtils.logStateTransition(task.getTaskName(), curState, TaskState.CANCELED, this.debugLogger);
                    } else {
                        continue;
                    }
                    return false; //onSuccess won't call the taskSuccess if the task is canceled

                default:
                    // should not be here
                    LogUtils.logWrongTaskState(task.getTaskName(), curState, this.debugLogger);
            }
            return true;
        }
    }

    /**
     * Returns true only when this call moved SCHEDULED to RUNNING. A task that was cancelled
     * before it started, or has already finished, is not run. RUNNING or CANCELING means another
     * run already started the task; that case is logged and refused.
     */
    protected boolean onStarting() {
        while (true) {
            TaskState curState;
            curState = state.get();
            switch (curState) {
                case SCHEDULED:
                    if (state.compareAndSet(curState, TaskState.RUNNING)) {
                        LogUtils.logStateTransition(task.getTaskName(), curState, TaskState.RUNNING, this.debugLogger);
                    } else {
                        continue;
                    }
                    break;
                case CANCELED:
                case FAILED:
                case SUCCESS:
                    return false; // Task already finished or canceled, don't run the task
                default:
                    // should not be here
                    LogUtils.logWrongTaskState(task.getTaskName(), curState, this.debugLogger);
                    return false;
            }
            return true;
        }
    }


    /**
     * Any Throwable from call, including Errors, becomes the ExecutionException. The future is
     * registered with the session under its name while the body runs, and it is unregistered only
     * if the session is still valid afterwards.
     */
    private void runTask() {
        Throwable userTaskException = null;

        getStateNotifier().taskStarting(ManagedSipFutureAdapter
                .wrapImpl(ManagedSipFutureImpl.this));
        try {
            SipApplicationSessionImpl sas = task.getApplicationSession();
            sas.addTaskFuture(getName(), this);

            // run the task
            result = task.call();
        } catch (Throwable exception) {
            exception.printStackTrace();
            userTaskException = exception;
        } finally {
            SipApplicationSessionImpl sas = task.getApplicationSession();
            if (sas != null && sas.isValid()) {
                sas.removeTaskFuture(getName());
            }
            boolean notCancel = false;
            if (userTaskException == null) {
                execErr = null;
                notCancel = onSuccess(result);
            } else {
                execErr = new ExecutionException(userTaskException);
                notCancel = onFail(execErr);
            }
            // notCancel is false when a cancel arrived during the body. Waiting on
            // threadInterrupted keeps the canceled callback after doCancel's interrupt.
            if (!notCancel) {
                LogUtils.assertNotNull(cancelErr, task.getTaskName(), "CancellationException", this.debugLogger);
                try {
                    threadInterrupted.await();
                } catch (InterruptedException e) {
                }
                onCanceled(cancelErr);
            }
        }
    }

    /**
     * thread is written before onStarting's compare-and-set publishes RUNNING, so doCancel finds
     * it set. Holding the monitor stops a concurrent second run, such as an inline get, from
     * overwriting it.
     */
    protected final void doRun(boolean propagateContext) {
        synchronized (state) {
            if (state.get() == TaskState.SCHEDULED) {
                thread = Thread.currentThread();
            }

            if (!onStarting()) {
                return;
            }
        }

        execErr = null;
        result = null;

        TransactionProcessor.warningIfExist(task.getTaskName());
        ContextHandleWrapper setupContext = null;
        if (propagateContext) {
            setupContext = task.setupContext(false);
        }
        try {
            runTask();
        } finally {
            if (setupContext != null) {
                setupContext.restore();
            }
            // forbid user task to use newly started tx
            TransactionProcessor.rollbackIfExist();

            // reset the interrupted flag if need
            Thread.interrupted();
        }
    }

    /**
     * Compares the call ID of the session in the current thread's scope with the task's call state
     * ID. Returns false when no session is in scope.
     */
    private boolean isTaskOnCurrentAppSession() {
        SipApplicationSessionImpl sasImpl = SipApplicationSessionScopeContext.getApplicationSession();
        return (sasImpl != null && sasImpl.getCallState().getCallId().equals(task.getCallStateId()));
    }

    /**
     * One-shot gate: once released it stays open, so every later acquire returns at once, and a
     * further release changes nothing.
     */
    private static class FutureLockStrategy {
        private transient CountDownLatch lock = new CountDownLatch(1);

        public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
            return lock.await(timeout, unit);
        }

        public void release() {
            lock.countDown();
        }

        public void acquire() throws InterruptedException {
            lock.await();
        }
    }

}
