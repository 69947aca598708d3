/*
 * Runs a SIP-side scheduled task as a ScheduledFuture whose timing comes from a servlet timer
 * bound to the task's application session, in one-shot, periodic or Trigger-driven mode. A
 * constructor can create the timer at once; otherwise the first run() creates it while holding the
 * call-state lock, after checking that the session is valid and the task name is free. Each later
 * expiry calls run(), which sets up the task context and sends control to the handler for the
 * mode. The handlers report start, success, failure or skip to the TaskStateNotifier and remove
 * the future from the session's task futures when it finishes. In Trigger mode a fresh one-shot
 * timer is built for each next run that the Trigger returns.
 */
package com.bea.wcp.sip.engine.server.concurrent.future;

import com.bea.wcp.sip.engine.ManagedSipFutureAdapter;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.ServletTimerImpl;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.concurrent.TaskStateNotifier;
import com.bea.wcp.sip.engine.server.concurrent.TaskWrapper;
import com.bea.wcp.sip.engine.server.concurrent.context.ContextHandleWrapper;
import com.bea.wcp.sip.engine.server.concurrent.utils.ManagedTaskUtils;
import com.bea.wcp.sip.i18n.EngineLogger;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.enterprise.concurrent.LastExecution;
import javax.enterprise.concurrent.Trigger;
import javax.servlet.sip.SipApplicationSession;

@SuppressWarnings("all")
public class ManagedSipScheduledFutureImpl<V> extends AbstractFutureImpl<V> implements ScheduledFuture<V> {

  /**
   * Set by the constructor that was used; run() picks the timeout handler from it, and createTimer
   * picks the FutureTimer constructor from it.
   */
  enum Type {
    Oneshot, Period, Trigger
  }

  /**
   * Result of asking the Trigger whether to skip; Err means the Trigger threw and
   * taskCanceledByError has already sent its notifications.
   */
  enum TriggerSkipRun {
    Yes, No, Err
  }

  /**
   * Assigned only when a timer is created, in a constructor or in createTimer; the timeout
   * handlers dereference it to unregister the task.
   */
  private SipApplicationSessionImpl appSessionImpl;

  /**
   * Stays null until a timer is created; getDelay and compareTo read it, so they need the timer to
   * exist first.
   */
  private ServletTimerImpl timer;
  private Type type = Type.Oneshot;
  private TriggerDesc triggerDesc;

  private boolean cancelled;
  private boolean done;
  private boolean handled;

  /**
   * Both hold milliseconds after conversion; in Period mode delay is the period between runs.
   */
  private long initialDelay, delay;
  private boolean fixedDelay;

  public ManagedSipScheduledFutureImpl(TaskWrapper<V> task, TaskStateNotifier<V> notifier, long delay, TimeUnit unit,
      boolean createTimer) {
    super(task, notifier);
    // Negative delays are clamped before conversion, so -5 SECONDS gives 0 ms and 2 SECONDS gives
    // 2000 ms.
    this.delay = unit.toMillis(delay < 0 ? 0 : delay);
    if (createTimer) {
      appSessionImpl = task.getApplicationSession();
      timer = new FutureTimer(appSessionImpl, this.delay, false, this);
    }
  }

  public ManagedSipScheduledFutureImpl(TaskWrapper<V> task, TaskStateNotifier<V> notifier, long initialDelay, long delay,
      TimeUnit unit, boolean fixedDelay, boolean createTimer) {
    super(task, notifier);
    type = Type.Period;
    this.initialDelay = unit.toMillis(initialDelay < 0 ? 0 : initialDelay);
    // Unlike initialDelay, the period is converted without clamping.
    this.delay = unit.toMillis(delay);
    this.fixedDelay = fixedDelay;
    if (createTimer) {
      appSessionImpl = task.getApplicationSession();
      timer = new FutureTimer(appSessionImpl, this.initialDelay, this.delay, this.fixedDelay, false, this);
    }
  }

  public ManagedSipScheduledFutureImpl(TaskWrapper<V> task, TaskStateNotifier<V> notifier, long milliDelay,
      Trigger theTrigger, boolean createTimer) {
    super(task, notifier);
    type = Type.Trigger;
    triggerDesc = new TriggerDesc(theTrigger);
    // Already in milliseconds, so it is stored without conversion or clamping.
    this.delay = milliDelay;
    if (createTimer) {
      appSessionImpl = task.getApplicationSession();
      timer = new FutureTimer(appSessionImpl, this.delay, false, this);
    }
  }

  @Override
  public long getDelay(TimeUnit unit) {
    // The remaining milliseconds are converted with TimeUnit.convert, which truncates: 1500 ms
    // asked in SECONDS gives 1.
    long remaining = timer.getTimeRemaining();
    return unit.convert(remaining, TimeUnit.MILLISECONDS);
  }

  @Override
  public int compareTo(Delayed o) {
    // Ordering is by remaining milliseconds only, so two futures due at the same instant compare
    // as 0.
    long myRemaining = getDelay(TimeUnit.MILLISECONDS);
    long theirRemaining = o.getDelay(TimeUnit.MILLISECONDS);
    if (myRemaining == theirRemaining) {
      return 0;
    } else if (myRemaining > theirRemaining) {
      return 1;
    } else {
      return -1;
    }
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    // When the timer is not yet created, cancelling only sets the flag and notifies; a later run()
    // then sees the flag and returns.
    if (timer != null) {
      SipApplicationSessionImpl sas = (SipApplicationSessionImpl) timer.getApplicationSession();
      timer.cancel();
      sas.removeTaskFuture(task.getTaskName());
    }
    ContextHandleWrapper handleWrapper = task.setupContext(true);
    try {
      // taskCanceling is sent before the flag is set and taskCanceled after it, both inside the
      // task's context, which is restored even if a listener throws.
      this.getStateNotifier().taskCanceling(ManagedSipFutureAdapter.wrapImpl(this), null);
      cancelled = true;
      this.getStateNotifier().taskCanceled(ManagedSipFutureAdapter.wrapImpl(this), null);
    } finally {
      if (handleWrapper != null) {
        handleWrapper.restore();
      }
    }
    // The result is true whatever the earlier state of the future.
    return true;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  @Override
  public boolean isDone() {
    return this.done;
  }

  @Override
  public V get() throws InterruptedException, ExecutionException {
    throw new UnsupportedOperationException("Right now this operation is not supported");
  }

  @Override
  public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    throw new UnsupportedOperationException("Right now this operation is not supported");
  }

  @Override
  public void run() {
    // A timeout that fires after cancellation stops the timer and unregisters the task instead of
    // running it.
    if (cancelled) {
      if (timer != null) {
        SipApplicationSessionImpl sas = (SipApplicationSessionImpl) timer.getApplicationSession();
        timer.cancel();
        sas.removeTaskFuture(task.getTaskName());
      }
      return;
    }

    // handled guards this path so that timer creation happens once, even if createTimer failed and
    // left the timer null.
    if (!handled && timer == null) {
      // the first run only creates the timer; the task runs on its timeouts
      handled = true;
      createTimer();
      return;
    }

    // The context is held only for the handler call and is restored in the finally block, even
    // when the handler throws.
    ContextHandleWrapper handler = task.setupContext(false);
    try {
      // start the task;
      switch (type) {
      case Oneshot:
        processOneshotTimeout();
        break;
      case Period:
        processPeriodTimeout();
        break;
      case Trigger:
        processTriggerTimeout();
        break;
      default:
        break;
      }
    } finally {
      if (handler != null) {
        handler.restore();
      }
    }
  }

  public String getCallStateId() {
    return task.getCallStateId();
  }

  public String getApplicationSessionPrefix() {
    return task.getAppSessionPrefix();
  }

  public String getApplicationSessionId() {
    return task.getAppSessionId();
  }

  public String getTaskId() {
    return task.getTaskName();
  }

  public CanaryContext getCanaryContext() {
    return task.getCanaryContext();
  }

  public long getInitialDelay(TimeUnit unit) {
    return unit.convert(delay, TimeUnit.MILLISECONDS);
  }

  public boolean isHandled() {
    return handled;
  }

  /**
   * Yes and a successful No both schedule a next run; a task that throws, or Err, ends the series.
   * The task future is unregistered on every path except an early return for cancellation.
   */
  private void processTriggerTimeout() {
    boolean scheduleNext = false;
    TriggerSkipRun result = triggerDesc.skipRun(task);
    switch (result) {
    case Yes:
      scheduleNext = true;
      this.getStateNotifier().taskSkipped(ManagedSipFutureAdapter.wrapImpl(this), null);
      break;
    case No:
      triggerDesc.runStart();
      try {
        this.getStateNotifier().taskStarting(ManagedSipFutureAdapter.wrapImpl(this));
        // Returning here skips unregistering and rescheduling, so no further timer is made for a
        // cancelled trigger task.
        if (cancelled) {
          return;
        }
        V callResult = task.call();
        this.getStateNotifier().taskSuccess(ManagedSipFutureAdapter.wrapImpl(this), callResult);
        scheduleNext = true;
        triggerDesc.runEnd();
      } catch (Throwable th) {
        this.getStateNotifier().taskCanceling(ManagedSipFutureAdapter.wrapImpl(this),
            new CancellationException(th.getMessage()));
        // do not schedule next run for error.
      }
      break;
    case Err:
      // taskCanceledByError(th) already called;
      break;
    }

    appSessionImpl.removeTaskFuture(task.getTaskName());

    if (scheduleNext) {
      // A null result either ends the schedule or follows a Trigger error that was already
      // reported; both stop rescheduling.
      Date next = triggerDesc.getNextRunTime(task);
      if (next != null) {
        // The delay is the gap to the next run time, floored at zero: a next time 3000 ms ahead
        // gives 3000, and a time already passed gives 0.
        timer = new FutureTimer(appSessionImpl, Math.max(0, next.getTime() - System.currentTimeMillis()), false, this);
        triggerDesc.scheduledStart();
      }
    }
  }

  /**
   * Whether call succeeds or throws, the future ends done and unregistered; a throwable is
   * reported as taskFailed wrapped in ExecutionException.
   */
  private void processOneshotTimeout() {
    try {
      this.getStateNotifier().taskStarting(ManagedSipFutureAdapter.wrapImpl(this));
      // A cancel that lands during taskStarting returns before done is set or the task is
      // unregistered.
      if (cancelled) {
        return;
      }
      V result = task.call();
      this.getStateNotifier().taskSuccess(ManagedSipFutureAdapter.wrapImpl(this), result);
    } catch (Throwable th) {
      this.getStateNotifier().taskFailed(ManagedSipFutureAdapter.wrapImpl(this), new ExecutionException(th));
      done = true;
      appSessionImpl.removeTaskFuture(task.getTaskName());
    }
    done = true;
    appSessionImpl.removeTaskFuture(task.getTaskName());
  }

  /**
   * A successful run leaves the timer running for the next period, while a throwing run cancels
   * the timer and unregisters the task, ending the series.
   */
  private void processPeriodTimeout() {
    try {
      this.getStateNotifier().taskStarting(ManagedSipFutureAdapter.wrapImpl(this));
      if (cancelled) {
        return;
      }
      V result = task.call();
      this.getStateNotifier().taskSuccess(ManagedSipFutureAdapter.wrapImpl(this), result);
    } catch (Throwable th) {
      this.getStateNotifier().taskFailed(ManagedSipFutureAdapter.wrapImpl(this), new ExecutionException(th));
      timer.cancel();
      appSessionImpl.removeTaskFuture(task.getTaskName());
    }
  }

  /**
   * Sends both cancel notifications with a CancellationException that carries the throwable's
   * message, in the task's context; it does not set the cancelled flag.
   */
  private void taskCanceledByError(Throwable th) {
    ContextHandleWrapper handler = task.setupContext(true);
    try {
      this.getStateNotifier().taskCanceling(ManagedSipFutureAdapter.wrapImpl(this),
          new CancellationException(th.getMessage()));
      this.getStateNotifier().taskCanceled(ManagedSipFutureAdapter.wrapImpl(this),
          new CancellationException(th.getMessage()));
    } finally {
      if (handler != null) {
        handler.restore();
      }
    }
  }

  /**
   * Any throwable, including a RejectedExecutionException from checkValidation, is logged and not
   * rethrown, so timer stays null and later timeouts never arrive.
   */
  private void createTimer() {
    try {
      CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager()
          .enter(getCallStateId());
      try {
        // Validation and timer creation run while the call state is entered, and leave() in the
        // finally block releases it on every path.
        checkValidation(getTaskWrapper());
        appSessionImpl = task.getApplicationSession();
        switch (type) {
        case Oneshot:
          timer = new FutureTimer(appSessionImpl, delay, false, this);
          break;
        case Period:
          timer = new FutureTimer(appSessionImpl, initialDelay, delay, fixedDelay, false, this);
          break;
        case Trigger:
          timer = new FutureTimer(appSessionImpl, delay, false, this);
          break;
        default:
          break;
        }
      } finally {
        lr.leave();
      }
    } catch (Throwable t) {
      EngineLogger.logErrorRunningAsyncWork(getCallStateId(), task.toString(), t);
    }
  }

  /**
   * Rejects a missing or invalid application session, and a task name that already has a future
   * registered in that session.
   */
  private <V> void checkValidation(TaskWrapper<V> taskWrapper) {
    SipApplicationSessionImpl sasImpl = taskWrapper.getApplicationSession();
    if (sasImpl == null || !sasImpl.isValid()) {
      throw new RejectedExecutionException("Could not find specified application session.");
    }

    if (sasImpl.getTaskFuture(taskWrapper.getTaskName()) != null) {
      throw new RejectedExecutionException("More than one task with the same identity is not allowed");
    }
  }

  /**
   * Passes the outer future as the timer's info, so the expiry leads back to this future's run().
   */
  private class FutureTimer extends ServletTimerImpl {

    public FutureTimer(SipApplicationSession appSession, long delay, boolean isPersistent, Serializable info) {
      super(appSession, delay, isPersistent, info);
    }

    public FutureTimer(SipApplicationSession appSession, long delay, long period, boolean fixedDelay,
        boolean isPersistent, Serializable info) {
      super(appSession, delay, period, fixedDelay, isPersistent, info);
    }

    @Override
    public void addTimer() {
      // The future is keyed by getName() in the application session, the same registry that
      // checkValidation queries and the handlers clear with removeTaskFuture.
      appSessionImpl.addTaskFuture(ManagedSipScheduledFutureImpl.this.getName(), ManagedSipScheduledFutureImpl.this);
      // the timer itself is not added; only the task future is registered
    }
  }

  /**
   * originalScheduledStart is fixed when the future is built and passed to every Trigger call; the
   * other dates are updated as runs are scheduled, start and end.
   */
  private class TriggerDesc implements Serializable {
    Trigger trigger;
    Date originalScheduledStart = new Date();
    Date scheduledStart;
    Date runStart;
    Date runEnd;

    TriggerDesc(Trigger theTrigger) {
      trigger = theTrigger;
    }

    /**
     * Before the first started run this returns null, so the first skipRun and the first
     * getNextRunTime receive no last execution.
     */
    LastExecution getLastExecution(TaskWrapper task) {
      if (runStart != null) {
        return new TriggerLastExecution(task, scheduledStart, runStart, runEnd);
      } else {
        return null;
      }
    }

    void scheduledStart() {
      scheduledStart = new Date();
    }

    void runStart() {
      runStart = new Date();
    }

    void runEnd() {
      runEnd = new Date();
    }

    TriggerSkipRun skipRun(TaskWrapper task) {
      try {
        // Any throwable from the Trigger is turned into Err after the cancel notifications are
        // sent, so the caller neither runs nor reschedules.
        boolean result = trigger.skipRun(getLastExecution(task), originalScheduledStart);
        return result ? TriggerSkipRun.Yes : TriggerSkipRun.No;
      } catch (Throwable th) {
        taskCanceledByError(th);
        return TriggerSkipRun.Err;
      }
    }

    Date getNextRunTime(TaskWrapper task) {
      try {
        return trigger.getNextRunTime(getLastExecution(task), originalScheduledStart);
      } catch (Throwable th) {
        taskCanceledByError(th);
        return null;
      }
    }
  }

  /**
   * Snapshot passed to the Trigger; the identity name comes from the user task's IDENTITY_NAME
   * property and the result from the task at the time the snapshot is built.
   */
  private static class TriggerLastExecution implements LastExecution, Serializable {
    String identityName;
    Object result;
    Date scheduledStart;
    Date runStart;
    Date runEnd;

    TriggerLastExecution(TaskWrapper task, Date theScheduledStart, Date theRunStart, Date theRunEnd) {
      identityName = ManagedTaskUtils.getTaskProperty(task.getUserTask(),
          "javax.enterprise.concurrent.IDENTITY_NAME");
      result = task.getResult();
      scheduledStart = theScheduledStart;
      runStart = theRunStart;
      runEnd = theRunEnd;
    }

    @Override
    public String getIdentityName() {
      return identityName;
    }

    @Override
    public Object getResult() {
      return result;
    }

    @Override
    public Date getScheduledStart() {
      return scheduledStart;
    }

    @Override
    public Date getRunStart() {
      return runStart;
    }

    @Override
    public Date getRunEnd() {
      return runEnd;
    }
  }
}
