/*
 * Drives one outgoing request through sending, waiting, retry or failover, and termination. The
 * request is encoded once, and each attempt sends those bytes to the next unused destination peer.
 * A one-shot timeout task on a timer shared by every transaction calls back into timeout(), which
 * either retries or cancels. State changes go through setState, which allows only the moves listed
 * in isValid and ignores every change once the state is TERMINATED. When delivery is impossible,
 * or an unanswered request is cancelled, a local UNABLE_TO_DELIVER answer is sent through the
 * node's executor.
 */
package com.bea.wcp.diameter;

import com.bea.wcp.diameter.util.Debug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

class Transaction {
   private final Request req;
   /**
    * Every send and resend uses these bytes, encoded once in the constructor.
    */
   private final ByteBuffer reqBytes;
   private final Peer[] peers;
   private Transaction.TimeoutTask task;
   private State state;
   /**
    * Index of the next peer to try; it only grows, so peers[count - 1] is the peer last tried, and
    * each peer is tried at most once per transaction.
    */
   private int count;
   private boolean useTimer;
   private int maxAttempts;
   /**
    * Incremented by every sndRequest call, including calls that find no peer, and compared against
    * maxAttempts.
    */
   private int retryCount;
   /**
    * One timer thread is shared by every transaction; lock guards its replacement and
    * cancellation.
    */
   private static Timer TIMER;
   private static volatile Object lock;

   /**
    * The chained constructor sets useTimer to true, so it must be switched off afterwards; the
    * task is still built but schedule() never arms it.
    */
   public Transaction(Request req) throws IOException {
      this(req, 0L);
      this.useTimer = false;
   }

   public Transaction(Request req, long timeout) throws IOException {
      this(req, timeout, 0);
   }

   public Transaction(Request req, long timeout, int ma) throws IOException {
      this.state = Transaction.State.INITIAL;
      this.useTimer = true;
      if (Debug.isDebug()) {
         Debug.debug("Transaction Constructor.");
      }

      this.req = req;
      this.maxAttempts = ma;
      this.retryCount = 0;
      this.reqBytes = req.encode();
      this.peers = req.getDestinationPeers();
      // A zero or negative timeout falls back to the peer table's request timeout.
      if (timeout <= 0L) {
         timeout = req.getNode().getPeerTable().getRequestTimeout();
      }

      // A zero or negative attempt limit falls back to the peer table's value, but only when the
      // request has a node.
      if (ma <= 0 && req.getNode() != null) {
         this.maxAttempts = req.getNode().getPeerTable().getMaxRequestAttempts();
      }

      this.task = new Transaction.TimeoutTask(timeout);
   }

   public int getId() {
      return this.req.getHopByHopId();
   }

   public Request getRequest() {
      return this.req;
   }

   /**
    * Must be called once, from INITIAL. The timeout is armed only after a peer accepted the
    * request, and an IOException is thrown when no peer did.
    */
   public synchronized void start() throws IOException {
      if (Debug.isDebug()) {
         this.debug("Attempting to start() transaction");
      }

      assert this.state == Transaction.State.INITIAL;

      if (!this.sndRequest()) {
         throw new IOException("Unable to send request (no available peers)");
      } else {
         this.task.schedule();
      }
   }

   /**
    * The retransmission mark goes on the shared bytes under the lock, but the send itself runs
    * outside it. If no peer is left, the failure becomes a local UNABLE_TO_DELIVER answer rather
    * than an exception.
    */
   public void restart() {
      synchronized(this) {
         if (this.isTerminated()) {
            return;
         }

         Request.setIsPotentiallyRetransmitted(this.reqBytes);
      }

      if (Debug.isDebug()) {
         this.debug("Restarting transaction");
      }

      if (!this.sndRequest()) {
         this.generateUnableToDeliver("No available peers");
      }

   }

   /**
    * From WAITING, the request is removed from the peer last tried, which may produce a local
    * UNABLE_TO_DELIVER answer. The state then becomes TERMINATED from any state.
    */
   public synchronized void cancel() {
      if (Debug.isDebug()) {
         this.debug("Cancelling transaction (state = " + this.state + ")");
      }

      if (this.state == Transaction.State.WAITING) {
         this.cancelRequest(this.peers[this.count - 1]);
      }

      this.state = Transaction.State.TERMINATED;
   }

   public synchronized boolean canRetry() {
      return this.req.getRetrySupported() && this.retryCount < this.maxAttempts;
   }

   /**
    * FAILING_OVER lets retry go on even when the peer has already dropped the transaction.
    */
   public synchronized boolean failover() {
      this.setState(Transaction.State.FAILING_OVER);
      return this.retry();
   }

   /**
    * Returns false when retries are not supported, the attempt limit is reached, or an answer
    * already took the transaction off its peer. Otherwise it resends to the next peer and arms a
    * fresh timeout.
    */
   public synchronized boolean retry() {
      if (!this.req.getRetrySupported()) {
         if (Debug.isDebug()) {
            this.debug("Retry disabled for this session.");
         }

         return false;
      } else if (this.retryCount >= this.maxAttempts) {
         if (Debug.isDebug()) {
            this.debug("Maximum retries exhausted");
         }

         return false;
      } else {
         if (Debug.isDebug()) {
            this.debug("Retrying to send request.");
         }

         // Assumes at least one send happened, so count is at least 1.
         Peer peer = this.peers[this.count - 1];
         Transaction txn = peer.removeTransaction(this.getId());
         // A null result outside failover means the answer arrived and removed the transaction, so
         // resending would duplicate a completed request.
         if (txn == null && this.state != Transaction.State.FAILING_OVER) {
            if (Debug.isDebug()) {
               this.debug("Transaction already answered, not retrying.");
            }

            this.setState(Transaction.State.TERMINATED);
            return false;
         } else {
            this.restart();
            // With no peer left, restart ends the transaction and sends the UNABLE_TO_DELIVER
            // answer that stands for the retried one, so no new timeout is scheduled.
            if (this.isTerminated()) {
               return true;
            }

            this.task.cancel();
            // A TimerTask cannot be scheduled twice, so a new task is built with the same timeout.
            this.task = new Transaction.TimeoutTask(this.task.timeout);
            this.task.schedule();
            return true;
         }
      }
   }

   /**
    * Runs on the shared timer thread. Exceptions are only logged, because an exception escaping a
    * TimerTask would stop the timer thread for every transaction.
    */
   private void timeout() {
      try {
         if (Debug.isDebug()) {
            this.debug("Request timed out");
         }

         boolean isRetry = this.retry();
         if (!isRetry) {
            this.cancel();
         }
      } catch (Exception e) {
         if (Debug.isDebug()) {
            this.debug("Have an exception in timeout! " + e);
         }
      }

   }

   public boolean isTerminated() {
      return this.state == Transaction.State.TERMINATED;
   }

   /**
    * Returns false only when this call moves the transaction to TERMINATED for lack of peers; an
    * already terminated transaction reports true. Example: with peers [A, B], if A throws an
    * IOException, then B is sent the request, the state becomes WAITING, and count is 2.
    */
   private boolean sndRequest() {
      if (Debug.isDebug()) {
         this.debug("Attempting to sndRequest() in transaction");
      }

      Peer peer = null;
      ++this.retryCount;
      // setState fails only when the transaction is already terminated, in which case there is
      // nothing to send.
      if (!this.setState(Transaction.State.SENDING)) {
         return true;
      } else {
         while(!this.isTerminated() && (peer = this.nextPeer()) != null) {
            try {
               if (Debug.isDebug()) {
                  this.debug("Sending request to peer '" + peer + "'");
               }

               peer.sndRequest(this.reqBytes.duplicate(), this); // each send consumes its own view of the bytes
               break;
            } catch (IOException e) {
               if (Debug.isDebug()) {
                  this.debug("Error sending request", e);
               }
            }
         }

         if (peer == null) {
            if (Debug.isDebug()) {
               this.debug("peer is null");
            }

            return !this.setState(Transaction.State.TERMINATED);
         } else {
            // If the transaction was terminated while sending, the request just handed to the peer
            // is taken back.
            if (!this.setState(Transaction.State.WAITING)) {
               if (Debug.isDebug()) {
                  this.debug("Unable to setState to waiting");
               }

               this.cancelRequest(peer);
            }

            return true;
         }
      }
   }

   /**
    * Trace with peers [A, B] and three attempts allowed: start sends to A, a timeout retries to B,
    * and the next timeout finds no peer. That attempt terminates the transaction, restart queues
    * UNABLE_TO_DELIVER, and retry returns true without a new timer.
    */
   private synchronized Peer nextPeer() {
      return this.count < this.peers.length ? this.peers[this.count++] : null;
   }

   /**
    * Acts only if the peer still held this transaction; once removed, no peer answer can complete
    * it, so an unanswered request is answered locally.
    */
   private void cancelRequest(Peer peer) {
      if (Debug.isDebug()) {
         this.debug("Attempting to cancelRequest");
      }

      Transaction txn = peer.removeTransaction(this.getId());
      if (txn != null) {
         assert txn == this;

         if (!this.req.isAnswered()) {
            this.generateUnableToDeliver("Request timed-out or cancelled");
         }

      }
   }

   /**
    * The answer is built and sent through node.execute rather than on the calling thread; a send
    * failure is only logged.
    */
   private void generateUnableToDeliver(final String msg) {
      if (Debug.isDebug()) {
         this.debug("Generating UNABLE_TO_DELIVER answer message");
      }

      Node node = this.req.getNode();
      node.execute(new Runnable() {
         public void run() {
            try {
               Transaction.this.req.createAnswer(ResultCode.UNABLE_TO_DELIVER, msg).send();
            } catch (IOException e) {
               if (Debug.isDebug()) {
                  Transaction.this.debug("Error delivering answer", e);
               }
            }

         }
      });
   }

   /**
    * Returns false only when the transaction is already terminated; any move that isValid rejects
    * throws. Entering TERMINATED cancels the pending timeout.
    */
   private synchronized boolean setState(Transaction.State newState) {
      if (this.isTerminated()) {
         return false;
      } else if (!this.isValid(newState)) {
         throw new IllegalStateException("Illegal transaction state transition: " + this.state + " -> " + newState);
      } else {
         if (Debug.isDebug()) {
            this.debug("State change: " + this.state + " -> " + newState);
         }

         this.state = newState;
         if (this.state == Transaction.State.TERMINATED && this.task != null) {
            if (Debug.isDebug()) {
               this.debug("Cancelling timer");
            }

            this.task.cancel();
         }

         return true;
      }
   }

   /**
    * SENDING may follow INITIAL, WAITING or FAILING_OVER; WAITING may follow only SENDING;
    * TERMINATED and FAILING_OVER may follow any state; INITIAL is never re-entered.
    */
   private boolean isValid(Transaction.State newState) {
      switch(newState) {
      case SENDING:
         return this.state == Transaction.State.INITIAL || this.state == Transaction.State.WAITING || this.state == Transaction.State.FAILING_OVER;
      case WAITING:
         return this.state == Transaction.State.SENDING;
      case TERMINATED:
      case FAILING_OVER:
         return true;
      default:
         return false;
      }
   }

   private void debug(String msg) {
      Debug.debug(this.toString() + ": " + msg, null, Debug.getCaller());
   }

   private void debug(String msg, Throwable e) {
      Debug.debug(this.toString() + ": " + msg, e, Debug.getCaller());
   }

   public String toString() {
      return "Transaction[id=" + Integer.toHexString(this.getId()) + "]";
   }

   /**
    * Stops the timer shared by all transactions and discards its pending timeouts; the next
    * schedule() creates a new timer.
    */
   public static void cancelTimerThread() {
      Debug.debug("Cancelling Timer thread");
      synchronized(lock) {
         if (TIMER != null) {
            TIMER.cancel();
            TIMER = null;
         }

      }
   }

   static {
      // Timer(String) starts a non-daemon thread when the class loads.
      TIMER = new Timer("Transaction timer thread");
      lock = new Object();
   }

   private static enum State {
      INITIAL,
      SENDING,
      WAITING,
      TERMINATED,
      FAILING_OVER;
   }

   /**
    * One-shot timeout; the timeout value is kept so retry can copy it into a replacement task.
    */
   private class TimeoutTask extends TimerTask {
      long timeout;

      TimeoutTask(long timeout) {
         this.timeout = timeout;
      }

      void schedule() {
         if (Transaction.this.useTimer) {
            if (Debug.isDebug()) {
               Transaction.this.debug("Scheduled timeout task (timeout = " + this.timeout + ")");
            }

            synchronized(Transaction.lock) {
               // The shared timer may have been cancelled by cancelTimerThread()
               if (Transaction.TIMER == null) {
                  Transaction.TIMER = new Timer("Transaction timer thread");
               }

               // Scheduling inside the lock keeps cancelTimerThread from clearing TIMER between
               // the null check and this call.
               Transaction.TIMER.schedule(this, this.timeout);
            }
         } else if (Debug.isDebug()) {
            Transaction.this.debug("Timeout task was not scheduled");
         }

      }

      public void run() {
         Transaction.this.timeout();
      }
   }
}
