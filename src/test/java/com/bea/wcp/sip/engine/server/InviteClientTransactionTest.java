/*
 * Drives an `InviteClientTransaction` with the fixture from `TransactionLayerTest`, which supplies
 * a call state, a virtual clock and a recording connection. It also supplies a user that logs
 * final responses and provisionals. `step` runs work on the clock and returns its time, and
 * `runUntil` fires timers up to a given time. The tests cover Timer A/B retransmission, a 2xx and
 * its retransmission, and reliable provisionals reaching the user in RSeq order.
 */
package com.bea.wcp.sip.engine.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The INVITE client transaction on the call state's clock.
 */
class InviteClientTransactionTest {

  /**
   * A new fixture per test instance, so the clock, sent messages and user events start empty.
   */
  final TransactionLayerTest f = new TransactionLayerTest();

  @Test
  void timerARetransmitsTheInviteUntilTimerBEndsItWithA408() throws Exception {
    InviteClientTransaction ict =
        new InviteClientTransaction(null, null, f.cs, f.outgoing(f.uac(), "INVITE"), f.user);
    long t0 = f.step(() -> ict.startTransaction(null));
    // 64 × T1 with T1 = 500 ms is 32,000 ms, the point where Timer B ends the transaction.
    f.runUntil(t0 + 64 * 500);
    // Timer A doubles from T1 (the product sets no T2 cap); Timer B fires at 64*T1
    assertEquals(List.of(500L, 1500L, 3500L, 7500L, 15500L, 31500L),
        f.conn.at.subList(1, f.conn.at.size()).stream().map(t -> t - t0).toList());
    assertEquals(List.of("final 408"), f.user.events);
    // Ending the transaction also removes it from the call state.
    assertTrue(ict.isTerminated() && f.cs.isEmpty());
  }

  @Test
  void a2xxIsForwardedOnceAndTimerMEndsTheTransaction() throws Exception {
    SipServletRequestImpl invite = f.outgoing(f.uac(), "INVITE");
    InviteClientTransaction ict = new InviteClientTransaction(null, null, f.cs, invite, f.user);
    f.step(() -> ict.startTransaction(null));
    SipServletResponseImpl ok = (SipServletResponseImpl) invite.createResponse(200);
    ok.getTo().setParameter("tag", "b9");
    // The 200 is written once as text and parsed afresh for each arrival, so the retransmission is
    // a separate message object.
    String wire = new String(ok.getBytes(), StandardCharsets.UTF_8);
    long t1 = f.step(() -> {
      for (int i = 0; i < 2; i++) {                   // the second is a retransmission
        SipServletResponseImpl res = (SipServletResponseImpl) TransactionLayerTest.parse(wire);
        // The manager matches each copy to the same client transaction.
        assertSame(ict, f.txm.receiveMessage(res, f.cs));
        ict.receiveResponse(res);
      }
    });
    assertEquals("ACCEPTED", ict.getStateName());
    // Only the first 200 reaches the user; the retransmission is absorbed.
    assertEquals(List.of("final 200"), f.user.events);
    f.runUntil(t1 + 64 * 500);                        // Timer M
    assertEquals(List.of("INVITE"), f.conn.sent);     // the ACK of a 2xx is the application's
    assertTrue(ict.isTerminated() && f.cs.isEmpty());
  }

  @Test
  void reliableProvisionalsReachTheUserInRSeqOrderWhenTwoGapsAreFilledLate() throws Exception {
    SipServletRequestImpl invite = f.outgoing(f.uac(), "INVITE");
    InviteClientTransaction ict = new InviteClientTransaction(null, null, f.cs, invite, f.user);
    f.step(() -> ict.startTransaction(null));
    f.step(() -> {
      for (int rseq : new int[] {1, 3, 5, 2, 4}) {      // 2 fills the first gap, 4 the second
        // A status of 180 + RSeq lets the user's log show which provisional arrived.
        SipServletResponseImpl res = (SipServletResponseImpl) invite.createResponse(180 + rseq);
        res.getTo().setParameter("tag", "b9");
        res.setHeader("Require", "100rel");
        res.setHeader("RSeq", String.valueOf(rseq));
        ict.receiveResponse((SipServletResponseImpl) TransactionLayerTest.parse(
            new String(res.getBytes(), StandardCharsets.UTF_8)));
      }
    });
    // 1 is passed on at once, while 3 and 5 wait. The late 2 releases 2 and 3, and the late 4
    // releases 4 and 5.
    assertEquals(List.of("181", "182", "183", "184", "185"), f.user.events);
  }
}
