/*
 * Relays lifecycle events of one submitted task to the user's ManagedTaskListener and to an
 * optional internal BatchTaskListener. Every event method calls taskSubmitted first, which fires
 * the listener's submitted event at most once per instance, guarded by submitDone. Exceptions
 * thrown by the user listener are logged and never propagated. The executor is transient and is
 * resolved lazily through JNDI, so a deserialized notifier still finds it by the stored name.
 */
package com.bea.wcp.sip.engine.server.concurrent;

import com.bea.wcp.sip.engine.server.concurrent.context.ContextHandleWrapper;
import com.bea.wcp.sip.engine.server.concurrent.future.AbstractFutureImpl;
import com.bea.wcp.sip.i18n.SetupLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.enterprise.concurrent.ManagedExecutorService;
import javax.enterprise.concurrent.ManagedScheduledExecutorService;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import weblogic.work.concurrent.ConcurrencyLogger;

public class TaskStateNotifier<V> implements Externalizable {

    /**
     * Null after deserialization; getManagedExecutorService fills it on first use.
     */
    private transient ManagedExecutorService service = null;
    private BatchTaskListener<V> internalTaskListener = null;
    private String mesJndiName = null;
    /**
     * Volatile so the unlocked first check in taskSubmitted sees a value set under the lock by
     * another thread.
     */
    private volatile boolean submitDone = false;
    private TaskWrapper<V> task;

    public TaskStateNotifier() {}

    /**
     * The scheduled type is tested first because it is also a ManagedExecutorService. The two
     * names match those bound under java:comp by SipConcurrentManagedCollection.
     */
    public TaskStateNotifier(ManagedExecutorService service, TaskWrapper<V> task, BatchTaskListener<V> internalTaskListener) {
        this.task = task;
        this.service = service;
        this.internalTaskListener = internalTaskListener;
        if (service instanceof ManagedScheduledExecutorService) {
            this.mesJndiName = "java:comp/ManagedSipScheduledExecutorService";
        } else {
            this.mesJndiName = "java:comp/ManagedSipExecutorService";
        }
    }

    /**
     * Example: an IllegalStateException with message "x" gives "java.lang.IllegalStateException,
     * cause:x"; a null message appears as "null".
     */
    private static String getExceptionMsg(Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getName());
        sb.append(", cause:");
        sb.append(e.getMessage());

        return sb.toString();
    }

    /**
     * Submitted is fired before done, so the user listener sees a submitted event even when none
     * was sent earlier.
     */
    private void notifyTaskDone(Future<V> future, Throwable throwable) {
        taskSubmitted(future, false);

        try {
            task.getTaskListener().taskDone(future, getManagedExecutorService(), task.getUserTask(), throwable);
        } catch (Throwable e) {
            ConcurrencyLogger.logTaskListenerFail(future.toString(), "taskDone", getExceptionMsg(e));
        }
    }

    // Generic task completed - success.
    public void taskSuccess(Future<V> future, V result) {
        notifyTaskDone(future, null);

        if (internalTaskListener != null) {
            internalTaskListener.taskSuccess(result);
        }
    }
    // Generic task completed - failed.
    public void taskFailed(Future<V> future, ExecutionException exception) {
        // The user listener gets the unwrapped cause, while the internal listener gets the
        // ExecutionException itself.
        notifyTaskDone(future, exception.getCause());

        if (internalTaskListener != null) {
            internalTaskListener.taskFailed(exception);
        }
    }
    // Task skipped - reported as failed to the internal listener.
    public void taskSkipped(Future<V> future, ExecutionException exception) {
        // Unlike taskFailed, the user listener gets the whole exception rather than its cause.
        notifyTaskDone(future, exception);

        if (internalTaskListener != null) {
            internalTaskListener.taskFailed(exception);
        }
    }

    /**
     * When propagateContext is set, the task's saved context is applied around the listener call
     * and restored afterwards. setupContext returns null when the task has no listener, so no
     * setup happens in that case.
     */
    public void taskRejected(Future<V> future, ExecutionException exception, 
                             boolean propagateContext) {
        ContextHandleWrapper setupContext = null;

        if (propagateContext) {
            setupContext = task.setupContext(true);
        }

        notifyTaskDone(future, exception);

        if (setupContext != null) {
            setupContext.restore();
        }

        if (internalTaskListener != null) {
            internalTaskListener.taskFailed(exception);
        }
    }

    // Generic task completed - canceled.
    public void taskCanceled(Future<V> future, CancellationException exception) {
        // Only the user listener is told here; the internal listener hears of cancellation in
        // taskCanceling.
        notifyTaskDone(future, exception);
    }

    /**
     * Reports taskAborted to the user listener and taskCanceled to the internal one.
     */
    public void taskCanceling(Future<V> future, CancellationException exception) {
        taskSubmitted(future, false);

        try {
            task.getTaskListener().taskAborted(future, getManagedExecutorService(), task.getUserTask(), exception);
        } catch (Throwable e) {
            ConcurrencyLogger.logTaskListenerFail(future.toString(), 
                                                  "taskAborted", getExceptionMsg(e));
        }

        if (internalTaskListener != null) {
            internalTaskListener.taskCanceled(exception);
        }
    }

    // Task is about to start running.
    public void taskStarting(Future<V> future) {
        taskSubmitted(future, false);
        try {
            task.getTaskListener().taskStarting(future, getManagedExecutorService(), task.getUserTask());
        } catch (Throwable e) {
            ConcurrencyLogger.logTaskListenerFail(future.toString(), 
                                                  "taskStarting", getExceptionMsg(e));
        }
    }

    // Responses to a task being submitted to the pool.
    public void taskSubmitted(Future<V> future, boolean propagateContext) {
        // Repeat calls are NOP (usually later calls).
        if (submitDone) {
            // The fast path skips the lock once submitted has fired; the second check inside the
            // lock stops two racing threads from both firing it.
            return;
        }

        synchronized (this) {
            if (submitDone) {
                return;
            }

                ContextHandleWrapper setupContext = null;

                if (propagateContext) {
                    setupContext = task.setupContext(true);   
                }

            try {
                // Set before the listener runs, so a listener that throws still counts as notified
                // and is not called again.
                submitDone = true;
                task.getTaskListener().taskSubmitted(future, getManagedExecutorService(), task.getUserTask());
            } catch (Throwable e) {
                // Log and continue.
                ConcurrencyLogger.logTaskListenerFail(future.toString(), 
                                                      "taskSubmitted", getExceptionMsg(e));
            } finally {
                  if (setupContext != null) {
                      setupContext.restore();
                  }
            }
        }
    }

    /**
     * Uses the future's own task and listener rather than this.task. It leaves submitDone and the
     * internal listener untouched.
     */
    public void taskSubmitFailed(AbstractFutureImpl<V> future, Exception exception) {
        try {
            future.getTask().getTaskListener().taskAborted(future, getManagedExecutorService(), future.getTask().getUserTask(), exception);
        } catch (Throwable e) {
            ConcurrencyLogger.logTaskListenerFail(future.toString(), 
                                                  "taskAborted", getExceptionMsg(e));
        }
    }

    /**
     * Never returns; it always throws the rejection with the given reason.
     */
    public void rejectByException(String reason) {
        throw new RejectedExecutionException(reason);
    }

    /**
     * Use JNDI look up the object with specified name.
     * @param name the JNDI name to look up
     * @return the bound object, or null if the lookup failed
     */
    private Object lookupJNDI(String name) {
        // Returns null after logging a failed lookup. The caller then keeps service null and
        // retries on its next call.
        Object object = null;
        try {
            Context initialContext = new InitialContext();
            object = initialContext.lookup(name);
        } catch (NamingException ex) {
            SetupLogger.logFailedToLookupJNDI(ex);
        }
        return object;
    }

    // ================== Externalizable ===========================    
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Write order must match readExternal. The executor is not written; only its JNDI name is.
        out.writeObject(task);
        out.writeObject(internalTaskListener);
        out.writeBoolean(submitDone);
        //either ManagedExecutorService or ManagedScheduledExecutorService
        //Can get the jndi name at deserialization
        out.writeUTF(mesJndiName);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        task = (TaskWrapper<V>) in.readObject();
        internalTaskListener = (BatchTaskListener<V>) in.readObject();
        submitDone = in.readBoolean();
        mesJndiName = in.readUTF();
    }

    /**
     * Caches the looked-up executor in the transient field for later calls.
     */
    private ManagedExecutorService getManagedExecutorService() {
        if (service == null) {
            this.service = (ManagedExecutorService) lookupJNDI(mesJndiName);
        }
        return this.service;
    }
}
