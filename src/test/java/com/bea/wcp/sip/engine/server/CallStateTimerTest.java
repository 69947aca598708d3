/*
 * Starts a SIP host and works on call states taken from its manager, always locking and then
 * putting back and unlocking in a `finally`. The first test checks that a scheduled timer and an
 * asynchronous application-session action each run with the call state locked. The lock must be
 * released afterwards. It also checks that the stuck-call monitor, turned on by a system property,
 * prints a call state left idle. The second test checks that a very long application-session
 * expiry is scheduled at its full distance.
 */
package com.bea.wcp.sip.engine.server;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.WlssSipSessionsUtil;
import com.bea.wcp.sip.engine.SipSessionsUtilAdapter;
import com.bea.wcp.sip.engine.SipSessionsUtilImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.sip.host.SipHost;

class CallStateTimerTest {

  @Test
  @Timeout(60)
  void timerFiresAsynchronousActionRunsLockedAndStuckCallsAreReported() throws Exception {
    // The monitor prints to `System.out`, so output goes to an auto-flushing capture buffer and is
    // restored in the outer `finally`.
    PrintStream out = System.out;
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    System.setOut(new PrintStream(seen, true));
    // Set before the host starts, together with the output capture, and cleared again when the
    // test ends.
    System.setProperty("wlss.stuck.call.monitor", "1");
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    try {
      CanaryServer server = SipService.getService().getSipServer();
      CanaryContext cc = server.getDefaultContext();
      CallStateManager csm = server.getCallStateManager();
      BlockingQueue<String> events = new ArrayBlockingQueue<>(4);
      // The session and timer are created while the call state is locked. It is unlocked in
      // `finally`, because the timer's own run must lock it again.
      CallState cs = csm.lockAndGetCallState("timer-1@127.0.0.1");
      SipApplicationSessionImpl sas;
      try {
        sas = new SipApplicationSessionImpl(cc, cs);
        cs.scheduleTimer(() -> events.add("timer locked=" + cs.isLocked()), 100);
      } finally {
        csm.putAndUnlockCallState(cs);
      }
      // `poll` returns null after 10 seconds, so a timer that never fires fails here instead of
      // hanging.
      assertEquals("timer locked=true", events.poll(10, TimeUnit.SECONDS));

      WlssSipSessionsUtil util = new SipSessionsUtilAdapter(new SipSessionsUtilImpl(cc));
      String id = sas.getId();
      // The action reports whether it got the right session and whether the lock is held while it
      // runs.
      util.doAsynchronousAction(id, appSession ->
          events.add(appSession.getId().equals(id) + " locked=" + util.hasLock(id)));
      assertEquals("true locked=true", events.poll(10, TimeUnit.SECONDS));
      // Once the action is done, the lock is no longer held.
      assertFalse(util.hasLock(id));

      // no message arrives while the call state stays: the monitor dumps it
      for (int i = 0; i < 50 && !seen.toString().contains("timer-1@127.0.0.1"); i++) {
        // Waits at most 50 × 100 ms = 5 s for the call id to appear in the captured output.
        Thread.sleep(100);
      }
      assertTrue(seen.toString().contains("*** Possible stuck call states ***"), seen.toString());
      assertTrue(seen.toString().contains("timer-1@127.0.0.1"));
    } finally {
      host.stop();
      System.clearProperty("wlss.stuck.call.monitor");
      System.setOut(out);
    }
  }

  @Test
  @Timeout(60)
  void anApplicationSessionExpiryOfFiftyThousandMinutesIsScheduledThatFarAhead() throws Exception {
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    try {
      CanaryServer server = SipService.getService().getSipServer();
      CallStateManager csm = server.getCallStateManager();
      CallState cs = csm.lockAndGetCallState("expires-1@127.0.0.1");
      try {
        SipApplicationSessionImpl sas = new SipApplicationSessionImpl(server.getDefaultContext(), cs);
        long before = System.currentTimeMillis();
        // `setExpires` returns the minutes granted, and all 50000 are expected.
        assertEquals(50000, sas.setExpires(50000));
        // 50000 min is 3,000,000,000 ms, which is more than `Integer.MAX_VALUE`, so the expected
        // bound is worked out in `long`.
        assertTrue(sas.getExpirationTime() >= before + 50000L * 60 * 1000);
      } finally {
        csm.putAndUnlockCallState(cs);
      }
    } finally {
      host.stop();
    }
  }
}
