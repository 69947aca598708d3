package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.WlssSipApplicationSession;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.engine.server.setup.WlssImageSource;
import com.bea.wcp.sip.i18n.CallStateLogger;
import com.bea.wcp.sip.index.Index;
import com.bea.wcp.sip.index.IndexUpdateAction;
import com.bea.wcp.sip.util.Debug;
import com.bea.wcp.sip.util.SIPHelper;
import com.bea.wcp.sip.util.timer.HeapQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

public final class LocalCallStateManager extends CallStateManager {

  private static final int HEAP_COUNT = 4;

  private final ConcurrentHashMap<String,CallStateTask> stateMap = new ConcurrentHashMap<String,CallStateTask>();

  /** Table which contain all sip/app session based dbf indexes related to the callid's **/
  private final Map<Index,Serializable> indexTable = new ConcurrentHashMap<Index,Serializable>();

  private final HeapQueue[] queues = new HeapQueue[HEAP_COUNT];
  private final TimerLock[] timerLocks = new TimerLock[HEAP_COUNT];
  private final CreateLock[] createLocks = new CreateLock[HEAP_COUNT];

  private static final String SERIALIZE = "wlss.local.serialization";
  /**
   * On when the property is unset or equals "true" (any case). Any other value turns it off.
   */
  private static final boolean serialize =
    System.getProperty(SERIALIZE) == null || Boolean.getBoolean(SERIALIZE);

  private static final boolean debug = Debug.isDebug(LocalCallStateManager.class);
  private static final boolean timerDebug = weblogic.utils.Debug.getCategory("wlss.Timer").isEnabled();

  private final LocalTimerThread timerThread = new LocalTimerThread();

  private static final String PROP_STUCK_CALL_MONITOR = "wlss.stuck.call.monitor";

  private Timer stuckCallTimer;

  public LocalCallStateManager(CanaryServer server) {
    super(server);
    for (int i = 0; i < HEAP_COUNT ; i++) {
      queues[i] = new HeapQueue();
      timerLocks[i] = new TimerLock();
      createLocks[i] = new CreateLock();
    }
  }


  /**
   * see parent
   */
  public void start() {
    if (timerDebug) {
      Debug.say("Starting local timer");
    }
    timerThread.start();
    startStuckCallMonitor();
  }

  /**
   * see parent
   */
  public void stop() {
    if (stuckCallTimer != null) {
      stuckCallTimer.cancel();
    }
    timerThread.quit();
  }

  private int computeQueueId(String callId) {
    // Masking to an unsigned 32-bit value keeps the remainder non-negative for negative hash
    // codes, e.g. hashCode -1 becomes 4294967295, and 4294967295 % 4 = 3. A call id therefore
    // always maps to the same queue, timer lock and create lock.
    long hash = (callId.hashCode() & 0xFFFFFFFFL);
    return (int) (hash % queues.length);
  }


  /**
   * {@inheritDoc}
   */
  public  CallState lockAndGetCallState(String callId) throws LockException {
    CallStateTask task = stateMap.get(callId);
    /**
     * This synchronized block may look strange - it is. We have to lock a *set* of callstate.
     * Basically we want to minimize a block synchronized over all the callstate..
     */
    if (task == null) {
      // Creation is serialized only among call ids that share a bucket. The re-check inside the
      // lock makes two threads asking for the same new call id get one shared task rather than
      // two.
      synchronized (createLocks[computeQueueId(callId)]) {
        if (stateMap.containsKey(callId)) {
          task = stateMap.get(callId);
        } else {
          task = new CallStateTask(new CallState(callId));
          stateMap.put(callId, task);
        }
      }
    }

    //Get the callstate from the task
    final CallState cs = task.getCallState();
    // The call state is locked outside the create lock, so a call state that is busy does not hold
    // up creation of other call ids in the same bucket.
    cs.lockCallState(server);
    return cs;
  }

  /**
   * {@inheritDoc}
   */
  public void  doPutAndUnlockCallState(CallState cs) {
    // Order matters: transaction timers are scheduled and expired entries cleaned up before
    // updateTimers reads emptiness and the wakeup time.
    cs.scheduleTransactionTimers();
    cs.cleanUp(System.currentTimeMillis());
    CallStateTask task = updateTimers(cs);
    // A null task covers three cases: the call state is empty, its wakeup time is 0, or no task
    // was registered under the call id. In each case the map entry is removed, even for a call
    // state that is not empty.
    if (cs.isEmpty() || task == null) {
      stateMap.remove(cs.getCallId());
    } else {
      stateMap.put(cs.getCallId(), task);
    }
    // Index deltas are applied while the call state is still locked, before unlockAndFlush.
    updateIndexTable(cs.depositUpdateDelta());
    cs.unlockAndFlush();

    if (timerDebug) {
      Debug.log("unlocked call state: id  " + cs.getCallId());
    }
  }

  /**
   * {@inheritDoc}
   */
  public void  putForBackup(CallStateBackup csBackup) {
    //Doesn't make sense in case of local.  Replicated.
  }

  /**
   * {@inheritDoc}
   */
  public void activateBackup(byte site) {
    //Doesn't make sense in case of local.  Replicated.
  }

  /**
   * {@inheritDoc}
   */
  public void deleteBackup(byte site) {
    //Doesn't make sense in case of local.  Replicated.
  }

  /**
   * {@inheritDoc}
   */
  public CallStateInfo getCallStateInfo(Index[] keys) {
    // Keys are tried in order and the first mapped entry wins. An empty array or no match gives
    // null.
    for (Index indexKey : keys) {
      Serializable info  = indexTable.get(indexKey);
      if (info != null) {
        return (CallStateInfo)info;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public void contextDestroyed(CanaryContext context) {
    invalidateSessions(context);
  }

  /**
   * Invalidate the application sessions of the given context in all call states.
   */
  public void invalidateSessions(CanaryContext context) {
    // The loop walks the live concurrent map, so call states added or removed meanwhile may or may
    // not be visited. A call state that cannot be locked is skipped.
    for (CallStateTask task : stateMap.values()) {
      CallState cs = task.getCallState();
      try {
        cs.lockCallState(server);
        try {
          cs.invalidateApplicationSession(context);
        } finally {
          cs.unlockAndFlush();
        }
      } catch (LockException e) {
      }
    }
  }

  /**
   * see parent
   */
  public long getActiveCallStates() {
    return (long) stateMap.size();
  }

  /**
   * See parent
   */
  public long getDataUsage() {
    return -1;
  }

  /**
   * Dump to the given stream
   */
  public void dump(PrintStream ps) {
    ps.println("Call state map contains " + stateMap.size() + " entries: ");
    for (CallStateTask task : stateMap.values()) {
      ps.println(task + " => " + task.getCallState());
    }

    for (int i = 0 ; i < HEAP_COUNT ; i++) {
      queues[i].dump(ps, null);
    }

    for (Index index : indexTable.keySet()) {
      ps.println(index + "=>" + indexTable.get(index));
    }
  }

  /**
   * Dump to output
   */
  public void dumpImage(PrintStream out, WlssImageSource img) {
    super.dumpImage(out,img);
    if ( SIPHelper.UseImageDumpLevel.FULL == SIPHelper.UseImageDumpLevel.get(ServerConfig.getSipServerBean())) {
      out.println("==========LocalCallStateManagerDump [Started at: " +
            System.currentTimeMillis() + "] ==========");
      for (int i = 0 ; i < HEAP_COUNT ; i++) {
        queues[i].dump(out, img);
      }
    }
  }

  /**
   * Update the timer with the right time-out for the CallState.
   * @param cs the CallState which has a time-out.
   * @return the HeapTask for insertion into the stateMap
   */
  private CallStateTask updateTimers(CallState cs) {
    if (timerDebug) {
      Debug.log("updating timers before putting back call state");
    }
    CallStateTask task =   stateMap.get(cs.getCallId());
    // The queued task is cancelled and the timer thread woken, so it stops waiting on a task that
    // no longer exists.
    if (task != null && cs.isEmpty()) {
      int qindex = computeQueueId(cs.getCallId());
      synchronized (timerLocks[qindex]) {
        if (timerDebug) {
          Debug.log("Remove timer task " + cs.getCallId() + " because CallState is empty");
        }
        queues[qindex].cancel(task);
        timerLocks[qindex].notifyAll();
      }
      return null;
    }
    long time = cs.getWakeupTime();
    // A wakeup time of 0 means nothing to schedule. A negative time is used by its magnitude, e.g.
    // -1700 schedules at 1700.
    if (time == 0) {
      return null;
    }

    if (time < 0) {
      time = -time;
    }

    if (task != null) {
      // Serializing happens before the task is queued, so the timer side finds either the bytes or
      // the object in place.
      task.perhapsSerializeCallState(cs);
      int qindex = computeQueueId(cs.getCallId());
      synchronized (timerLocks[qindex]) {
        task.setTime(time);
        if (timerDebug) {
          Debug.log("Adding timer ... " + cs.getCallId() + " task = " + task + "time = " + time);
        }
        queues[qindex].schedule(task);
        // notifyAll wakes the timer thread if it is waiting on this queue's lock, so it re-reads
        // the earliest expiration.
        timerLocks[qindex].notifyAll();
      }
    }
    return task;
  }


  /**
   * A null value removes the index entry. Any other value replaces it.
   */
  private void updateIndexTable(IndexUpdateAction actions [])  {
    for (IndexUpdateAction action : actions) {
      if (action.getValue() != null) {
        indexTable.put(action.getIndex(), action.getValue());
        if (timerDebug) {
          Debug.say("Update index " + action.getIndex() + " by " + action.getValue());
        }
      } else {
        indexTable.remove(action.getIndex());
        if (timerDebug) {
          Debug.say("Remove index " + action.getIndex());
        }
      }
    }
  }

  /**
   * Thread for executing timed out {@link CallState} objects.
   */
  final class LocalTimerThread extends Thread {

    private static final long MAX_STOP_WAIT = 4000;

    private volatile boolean done = false;
    private volatile boolean running = true;
    private final WorkManager timerWorkManager = WorkManagerFactory.getInstance().find("wlss.timer");
    /**
     * The index carries over between rounds, so each scan starts after the queue served last and
     * low-numbered queues do not always win.
     */
    private int lastQueueIndex = 0; //To enable a fair search

    /**
     * Executed running thread. Waits according to callstates and executes.
     */
    public void run() {
      //CHECKSTYLE:OFF
      try {

        while (!done) {

          // find when next timer is to expire and set wait time accordingly
          final long now = System.currentTimeMillis();
          int q = 0;
          // The thread waits on one queue's lock at a time. Capping the wait at 500 ms bounds how
          // late a new task in another queue is noticed.
          long waitTime = 500;
          long t;
          /**
           * This thread wakes up every 500ms to process {@link CallState} timers
           */
          for (int i = 0 ; i < queues.length ; i++) {
            //Avoid array out of bounds when wrapped around.
            lastQueueIndex = lastQueueIndex % queues.length;
            synchronized (timerLocks[lastQueueIndex]) {
              t = queues[lastQueueIndex].getExpirationTime()  - now;
            }
            if (t < waitTime) {
              waitTime = t;
              q=lastQueueIndex;
              // The scan stops at the first queue with expired work and moves the start point past
              // it for the next round.
              if (waitTime <= 0) {
                lastQueueIndex++;
                break;
              }
            }
            lastQueueIndex++;
          }
          final List<HeapQueue.Element> tasks;
          // Waiting and collecting happen under the same lock. wait releases it, so schedulers can
          // add tasks and notify meanwhile.
          synchronized (timerLocks[q]) {
            waitForTimer(waitTime, q);
            tasks = queues[q].getAllExpired(System.currentTimeMillis());
          }
          for (HeapQueue.Element e : tasks) {
            if (timerDebug) {
              Debug.say("Going to timeout task: " + e);
            }
            // Expired tasks run on the work manager, so this loop goes straight back to waiting.
            timerWorkManager.schedule((CallStateTask) e);
            perf.timerProcessed();
          }
        }
      } finally {
        //CHECKSTYLE:ON
        running = false;
      }
    }

    void quit() {
      // Polls every 500 ms and gives up after MAX_STOP_WAIT (4000 ms), so the thread may still be
      // running when quit returns.
      done = true;

      if (debug) {
        Debug.log("Stopping timer thread");
      }
      long start = System.currentTimeMillis();

      while (running) {
        try {
          sleep(500);
        } catch (InterruptedException e) {
        }

        if (System.currentTimeMillis() - start > MAX_STOP_WAIT) {
          break;
        }
      }

      if (debug) {
        if (!running) {
          Debug.log("Stopped timer thread");
        } else {
          Debug.log("Gave up trying to stop the timer thread after :" + MAX_STOP_WAIT + " ms");
        }
      }
    }

    /**
     * Wait for a time or till woken up by somone trying to add a new timer.
     * @param waitTime the non-negative time to wait.  Mechanism for not waiting forever.
     */
    private void waitForTimer(long waitTime, int qindex) {
      // Clamped to 1..500 ms. Object.wait(0) would wait with no timeout, and a negative value
      // throws IllegalArgumentException.
      waitTime = waitTime > 500 ? 500 : waitTime;
      waitTime = waitTime < 1  ? 1 : waitTime;
      try {
        timerLocks[qindex].wait(waitTime);
      } catch (InterruptedException e) {
        throw new AssertionError("Should not happen");
      }
    }
  }

  /**
   * Task included in the {@link HeapQueue}.
   */
  final class CallStateTask extends HeapQueue.Element implements Runnable {

    /* byte[] is null by default, set when the call state is persisted to the database*/
    private byte [] bytes;

    /* null while the call state is held only in serialized form*/
    private CallState cs;

    public CallStateTask (CallState cs) {
      this.time = 0;
      this.cs =  cs;
    }

    public StringBuilder title() {
      StringBuilder sb = new StringBuilder();
      sb.append("Slot").append(" ").append("Call-ID").append(" ").append("Locked");
      sb.append(" ").append("ServerTransactions").append(" ").append("ClientTransactions");
      sb.append(" ").append("AppSessions").append(" ").append("CleanUpTasks");
      sb.append(" ").append("CallStateTimer");
      return sb;
    }

    public void dumpImage(PrintStream out, WlssImageSource img) {
      getCallState().dumpImage(out,img);
    }


    /**
     * Most of the work of timer thread.  This is executed by the workmanger.
     * May not always handle the case when callstate can be moved from local
     * to managed servers.
     */
    public void run() {
      final CallState cs = getCallState();
      if (timerDebug) {
        Debug.log("callId id = " + cs.getCallId() + "  timed out");
      }
      try {
        cs.lockCallState(server);
        cs.runTimers(System.currentTimeMillis(), perf);
        putAndUnlockCallState(cs);
      } catch (LockException le) {
        perf.lockFailed();
        if (timerDebug) {
          Debug.log("unable to lock for timer " + cs.getCallId());
        }
        int qindex = computeQueueId(cs.getCallId());
        synchronized (timerLocks[qindex]) {
          // If the lock is busy, the task is requeued 100 ms after its previous expiry. Nothing is
          // notified, so the timer thread sees it on its next scan.
          time+=100;
          queues[qindex].schedule(this);
        }
      } catch (CallStateException e) {
        if (timerDebug) {
          Debug.log("Failed to put and unlock call state" + e);
        }
      }
    }

    /**
     * Used by {@link LocalTimerThread} for building the {@link HeapQueue}.
     * @param time the new time to adjust the task by.
     */
    public void setTime(long time) {
      this.time = time;
    }

    /**
     * Perhaps serialize to a byte array. Only if local serialization is enabled
     * and the callstate is persisted to the database.
     */
    public synchronized void perhapsSerializeCallState(CallState cs){
      if (!serialize) {
        return;
      }
      // Puts back a call state that was dropped by an earlier serialization.
      if (this.cs == null) {
        this.cs = cs;
      }
      // Only database-persisted call states are kept as bytes. Once serialized, the object is
      // dropped and getCallState rebuilds it from the bytes on next use. On IOException the object
      // is kept.
      if (cs.isPersist(WlssSipApplicationSession.PersistenceType.DATABASE)) {
        try {
          bytes = CallStateManager.callStateToBytes(cs);
        } catch (IOException ioe) {
          bytes = null;
          if (debug) {
            Debug.log("Though local serialization is enabled, but for this callstate callid [" + cs.getCallId() +
                      "] reverting to in-memory" +
                      " callState behavior because of serialization exception");
          }
          CallStateLogger.logSerializationExceptionLocalReplicatedScenario(cs.getCallId(), ioe);
          //Fall back - continue using in memory model.
          return;
        }
        //This is safer when the timer thread is executing a callstate thats being serialized.
        this.cs = null;
      }
    }

    public synchronized CallState getCallState() {
      // Rebuilds the call state from bytes when only the serialized form is held. The rebuilt
      // object is kept until the next serialization.
      restoreCallState();
      return cs;
    }

    private CallState bytesToCallState(byte[] bytes) {
      final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      try {
        final ObjectInputStream is = new WLSSObjectInputStream(bais);
        return (CallState) is.readObject();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }

    /**
     * Check if the callStateTask is backed by a call state.
     * If not then, read from the byte array currently saved.
     */
    private void restoreCallState() {
      if (cs == null) {
        cs = bytesToCallState(bytes);
      }
    }
  }

  // Marker classes
  private class TimerLock { TimerLock() {} }
  private class CreateLock { CreateLock() {} }

  /**
   * Start stuck call monitor based on system property setting
   */
  private void startStuckCallMonitor() {

    // Period in seconds; the default of -1 disables the monitor. For example, 30 gives a first run
    // after 30000 ms, then one every 30000 ms. The timer thread is a daemon.
    int period = Integer.getInteger(PROP_STUCK_CALL_MONITOR, -1);

    if (period == -1) {
      return;
    }

    stuckCallTimer = new Timer(true);
    stuckCallTimer.schedule(new StuckCallMonitor(), period * 1000, period * 1000);

    System.out.println("*** Stuck call monitor started (period " + period + " secs) ****");
  }

  /**
   * Stuck call monitor code based on system property setting
   */
  private class StuckCallMonitor extends TimerTask {

    private long lastReceived;

    StuckCallMonitor() {
      this.lastReceived = perf.getMessagesReceived();
    }

    public void run() {
      long received = perf.getMessagesReceived();

      // Dumps state only when no message arrived since the last run and call states are still
      // active.
      if (received > lastReceived) {
        lastReceived = received;
      } else {
        if (getActiveCallStates() > 0) {
          System.out.println();
          System.out.println("*** Possible stuck call states ***");
          System.out.println();
          dump(System.out);
          System.out.println();
        }
      }
    }
  }

  public static boolean isLocalSerializationEnabled() {
    // Also requires database persistence to be enabled in the server configuration.
    return serialize && ServerConfig.getSipServerBean().getPersistence().getDbEnabled();
  }
}
