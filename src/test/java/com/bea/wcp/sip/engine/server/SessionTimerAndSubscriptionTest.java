/*
 * Tests session timers and subscription usages on `TransactionLayerTest`'s virtual clock and
 * recording connection, with a few tests also starting a host. `answer` builds the far end's
 * response to a request as it was sent, and `deliver` routes a response to its client transaction.
 * `receive` feeds a request into a session and forwards the transaction's state changes to that
 * session. Some tests install default server settings when none are present; `restoreBean` puts
 * back the bean captured when the test instance was made. The tests cover the refresher callback,
 * refusal of a bad refresher, subscriptions made, kept and ended by NOTIFY or Timer N, expiry of a
 * refreshing SUBSCRIBE, Replaces lookup, and retry after 422.
 */
package com.bea.wcp.sip.engine.server;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.management.descriptor.beans.SipServerBeanImpl;
import com.bea.wcp.sip.management.descriptor.resource.SipServerResource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.sip.SipSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.sip.host.SipHost;

/**
 * Session timers (RFC 4028) and subscription usages (RFC 6665) of a session, driven by its
 * transactions on the call state's clock with a recording connection.
 */
class SessionTimerAndSubscriptionTest {

  final TransactionLayerTest f = new TransactionLayerTest();
  final List<Long> fired = new ArrayList<>();
  /**
   * Captured when JUnit creates the instance for a test, which is before any test replaces it, so
   * `restoreBean` can undo that replacement.
   */
  final com.bea.wcp.sip.management.descriptor.beans.SipServerBean bean = SipServerResource.getSipServerBean();

  @AfterEach
  void restoreBean() {
    SipServerResource.setSipServerBeanForUT(bean);
  }

  /** The far end's answer to a request as it went out, with extra header lines. */
  SipServletResponseImpl answer(SipServletRequestImpl sent, int status, String headers) throws Exception {
    // Parses the request's bytes as the far end would receive them, so the response is built from
    // the wire form with to-tag b1. The extra header lines are spliced in where the header section
    // ends.
    SipServletRequestImpl far = (SipServletRequestImpl) TransactionLayerTest.parse(
        new String(sent.getBytes(), StandardCharsets.UTF_8));
    SipServletResponseImpl res = (SipServletResponseImpl) far.createResponse(status);
    res.getTo().setParameter("tag", "b1");
    String text = new String(res.getBytes(), StandardCharsets.UTF_8);
    return (SipServletResponseImpl) TransactionLayerTest.parse(text.replace("\r\n\r\n", "\r\n" + headers + "\r\n"));
  }

  void deliver(SipServletResponseImpl res) {
    // Finds the client transaction through the manager, then hands it the response inside a clock
    // step so any timers it starts use the virtual clock.
    f.step(() -> ((ClientTransaction) f.txm.receiveMessage(res, f.cs)).receiveResponse(res));
  }

  /** A request received in the session, whose transaction tells the session of its state changes. */
  ServerTransaction receive(SipSessionImpl session, String text) throws Exception {
    // The session is set before the manager sees the request. The user then forwards each state
    // change of the transaction to the session, which is how sending a response updates the
    // session.
    SipServletRequestImpl req = f.received(text);
    req.setSipSession(session);
    ServerTransaction st = (ServerTransaction) f.txm.receiveMessage(req, f.cs);
    st.setUser(new TransactionLayerTest.User() {
      public void changeState(Transaction t, int original) { session.changeState(t, original); }
    });
    return st;
  }

  SipSessionImpl uas() {
    // A UAS-side session in call-1 with no application session: bob with tag b1 is local, alice
    // with tag a1 is remote.
    return new SipSessionImpl(null, f.cs, "s2", "call-1", new AddressImpl("<sip:bob@127.0.0.1>;tag=b1"),
        new AddressImpl("<sip:alice@127.0.0.1>;tag=a1"), SipSessionImpl.ROLE_UAS);
  }

  static String invite(String headers) {
    // Puts extra header lines just before Content-Length in the fixture's INVITE text.
    return TransactionLayerTest.INVITE.replace("Content-Length", headers + "\r\nContent-Length");
  }

  @Test
  void theRefresherIsCalledBackAtHalfTheIntervalAndItsUpdateCarriesTheTimer() throws Exception {
    SipSessionImpl uac = f.uac();
    SipServletRequestImpl invite = f.outgoing(uac, "INVITE");
    // With keep-alive enabled, sending the INVITE adds `Session-Expires: 1800`.
    invite.getSessionKeepAlivePreference().setEnabled(true);
    f.step(invite::send);
    assertEquals("1800", invite.getHeader("Session-Expires"));
    SipServletRequestImpl[] update = new SipServletRequestImpl[1];
    // Records the clock time of each callback and sends an UPDATE from it. `IOException` is
    // wrapped because the callback cannot throw checked exceptions.
    uac.getSessionRefresh().setRefreshCallback(s -> {
      fired.add(f.conn.now);
      update[0] = f.outgoing(uac, "UPDATE");
      try { update[0].send(); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    });
    // `refresher=uac` in the 2xx makes this side the refresher with an interval of 1800 s.
    SipServletResponseImpl ok = answer(invite, 200, "Session-Expires: 1800;refresher=uac\r\nRequire: timer");
    deliver(ok);
    long t0 = f.conn.now;
    assertTrue(uac.getSessionRefresh().isRefresher());
    assertEquals(1800, uac.getSessionRefresh().getExpirationInterval());

    // 900,000 ms is half of 1800 s.
    f.runUntil(t0 + 900_000);
    assertEquals(List.of(t0 + 900_000), fired);
    assertEquals("1800;refresher=uac", update[0].getHeader("Session-Expires"));
    assertEquals("90", update[0].getHeader("Min-SE"));
    assertEquals("timer", update[0].getHeader("Supported"));
    deliver(answer(update[0], 200, "Session-Expires: 1800;refresher=uac"));
    long t1 = f.conn.now;
    // One millisecond short of half the interval after the UPDATE's 2xx, nothing new has fired. At
    // exactly 900,000 ms it fires again, so the timer is counted from t1, not from t0.
    f.runUntil(t1 + 899_999);
    assertEquals(1, fired.size());                        // the 2xx to the refresh restarted the timer
    f.runUntil(t1 + 900_000);
    assertEquals(List.of(t0 + 900_000, t1 + 900_000), fired);
  }

  @Test
  void aBadRefresherIsRefusedBeforeTheServlet() throws Exception {
    // `refresher=both` is not a valid value. The branch and call id differ from the next request
    // so the two are separate transactions.
    ServerTransaction bad = receive(uas(), invite("Session-Expires: 120;refresher=both\r\nSupported: timer")
        .replace("z9hG4bKinv1", "z9hG4bKinv2").replace("call-1", "call-2"));
    assertEquals(400, bad.getLatestResponse().getStatus());
    // without Supported: timer the caller is not refused; the answer raises the interval to 90
    SipSessionImpl uas = uas();
    ServerTransaction old = receive(uas, invite("Session-Expires: 60").replace("z9hG4bKinv1", "z9hG4bKinv3"));
    // No response yet: the request is passed on to the application rather than refused.
    assertNull(old.getLatestResponse());
  }

  SipServletRequestImpl subscribed(SipSessionImpl uac) throws Exception {
    if (bean == null) {                                    // Timer N is 64*T1 of the server's settings
      SipServerResource.setSipServerBeanForUT(new SipServerBeanImpl());
    }
    SipServletRequestImpl sub = f.outgoing(uac, "SUBSCRIBE");
    sub.setHeader("Event", "presence");
    sub.setHeader("Expires", "3600");
    f.step(sub::send);
    // The 200 with `Expires: 3600` leaves a usage waiting for the first NOTIFY.
    deliver(answer(sub, 200, "Expires: 3600"));
    return sub;
  }

  static String notify(int cseq, String state) {
    // The branch is derived from the CSeq so each NOTIFY is a new transaction. From and To are the
    // far end's bob/b1 and the local alice/a1.
    return "NOTIFY sip:alice@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bKn" + cseq
        + "\r\nMax-Forwards: 70\r\nFrom: <sip:bob@127.0.0.1>;tag=b1\r\nTo: <sip:alice@127.0.0.1>;tag=a1\r\n"
        + "Call-ID: call-1\r\nCSeq: " + cseq + " NOTIFY\r\nEvent: presence\r\nSubscription-State: " + state
        + "\r\nContent-Length: 0\r\n\r\n";
  }

  @Test
  void aSubscriptionMadeBySubscribeIsKeptByNotifyActiveAndEndedByNotifyTerminated() throws Exception {
    SipSessionImpl uac = f.uac();
    subscribed(uac);
    SubscriptionUsage usage = uac.getSubscriptions().get(0);
    assertEquals(SubscriptionUsage.STATE_NOTIFY_WAIT, usage.getIntState());

    ServerTransaction n1 = receive(uac, notify(1, "active;expires=3600"));
    // `t0` is when the 200 to the NOTIFY goes out.
    long t0 = f.step(() -> n1.getRequest().createResponse(200).send());
    assertEquals(SubscriptionUsage.STATE_ACTIVE, usage.getIntState());
    f.runUntil(t0 + 64 * 500);                              // the NOTIFY stopped Timer N
    assertEquals(List.of(usage), uac.getSubscriptions());
    assertEquals(SipSession.State.CONFIRMED, uac.getState());

    ServerTransaction n2 = receive(uac, notify(2, "terminated;reason=timeout"));
    // A `terminated` Subscription-State marks the NOTIFY as one that ends its subscription.
    assertTrue(uac.isNotifyTerminate(n2.getRequest()));
    f.step(() -> n2.getRequest().createResponse(200).send());
    assertTrue(usage.isTerminated());
    assertTrue(uac.getSubscriptions().isEmpty());
    assertEquals(SipSession.State.TERMINATED, uac.getState());  // the dialog had no other usage
  }

  @Test
  void aSubscriptionWithoutNotifyEndsOnTimerN() throws Exception {
    SipSessionImpl uac = f.uac();
    SipServletRequestImpl sub = subscribed(uac);
    // No NOTIFY arrives within 64 × 500 ms, so Timer N removes the usage, and the dialog, having
    // no other usage, ends.
    f.runUntil(f.conn.now + 64 * 500);
    assertTrue(uac.getSubscriptions().isEmpty());
    assertEquals(SipSession.State.TERMINATED, uac.getState());

    SipServletRequestImpl unsubscribe = (SipServletRequestImpl) f.uac().createRequest("SUBSCRIBE");
    // Fills in the headers that end the subscription found by the key built from the session and
    // its SUBSCRIBE. The Event value comes from that subscription.
    SipSessionImpl.populateTerminationHeaders(unsubscribe, false,
        SubscriptionUsage.buildKey(uac, sub));
    assertEquals("presence", unsubscribe.getHeader("Event"));
    assertTrue(uac.isUnsubscribe(unsubscribe));

    // a notifier that refuses a SUBSCRIBE keeps no usage for it
    SipSessionImpl notifier = uas();
    ServerTransaction st = receive(notifier, invite("Event: presence").replace("INVITE", "SUBSCRIBE")
        .replace("z9hG4bKinv1", "z9hG4bKs1"));
    // A 489 refusal leaves no usage behind.
    f.step(() -> st.getRequest().createResponse(489).send());
    assertTrue(notifier.getSubscriptions().isEmpty());
  }

  @Test
  void aRefreshingSubscribeWithoutExpiresGetsTheNotifiersExpires() throws Exception {
    if (bean == null) {                                    // the NOTIFY's Timer F needs the settings
      SipServerResource.setSipServerBeanForUT(new SipServerBeanImpl());
    }
    SipSessionImpl notifier = uas();
    String subscribe = invite("Event: presence").replace("INVITE", "SUBSCRIBE").replace("z9hG4bKinv1", "z9hG4bKs1");
    ServerTransaction st = receive(notifier, subscribe);
    // The notifier accepts the SUBSCRIBE, then its NOTIFY with `active;expires=3600` and that
    // NOTIFY's 200 make the usage active.
    f.step(() -> st.getRequest().createResponse(200).send());
    SipServletRequestImpl notify = f.outgoing(notifier, "NOTIFY");
    notify.setHeader("Event", "presence");
    notify.setHeader("Subscription-State", "active;expires=3600");
    f.step(notify::send);
    deliver(answer(notify, 200, ""));
    SubscriptionUsage usage = notifier.getSubscriptions().get(0);
    assertEquals(SubscriptionUsage.STATE_ACTIVE, usage.getIntState());

    ServerTransaction refresh = receive(notifier, subscribe.replace("z9hG4bKs1", "z9hG4bKs2")
        .replace("1 SUBSCRIBE", "2 SUBSCRIBE").replace("<sip:bob@127.0.0.1>\r\n", "<sip:bob@127.0.0.1>;tag=b1\r\n"));
    f.step(() -> {
      SipServletResponseImpl ok = (SipServletResponseImpl) refresh.getRequest().createResponse(200);
      // The notifier's 600, shorter than the 3600 first given, is what the usage must take on.
      ok.setExpires(600);
      ok.send();
    });
    // The recording connection logs a response by its status, so the last thing sent was the 200.
    assertEquals("200", f.conn.sent.get(f.conn.sent.size() - 1));
    assertEquals(600, usage.getRequestExpires());
  }

  @Test
  @Timeout(60)
  void aReplacesHeaderFindsTheSessionOfItsDialogInTheCallState() throws Exception {
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    try {
      CanaryServer server = com.bea.wcp.sip.engine.server.setup.SipServer.theOne().getSipService().getSipServer();
      // Entering call-9 locks the call state that holds both sessions, and it is left in
      // `finally`.
      CallStateManager.LockResult lr = server.getCallStateManager().enter("call-9");
      try {
        SipApplicationSessionImpl sas = new SipApplicationSessionImpl(server.getDefaultContext(), lr.cs);
        // Bob's session is in dialog call-1 with local tag b1 and remote tag a1; carol's is in
        // call-9.
        SipSessionImpl bob = new SipSessionImpl(sas, lr.cs, "s-b", "call-1", new AddressImpl("<sip:bob@127.0.0.1>;tag=b1"),
            new AddressImpl("<sip:alice@127.0.0.1>;tag=a1"), SipSessionImpl.ROLE_UAS);
        SipSessionImpl carol = new SipSessionImpl(sas, lr.cs, "s-c", "call-9", new AddressImpl("<sip:bob@127.0.0.1>;tag=b2"),
            new AddressImpl("<sip:carol@127.0.0.1>;tag=c1"), SipSessionImpl.ROLE_UAS);
        sas.addSession(bob);
        sas.addSession(carol);
        // The first replace moves every call-1, including the one in Replaces, to call-9. The
        // second puts Replaces back to call-1, so the INVITE belongs to call-9 but names bob's
        // dialog.
        SipServletRequestImpl invite = f.received(invite("Replaces: call-1;to-tag=b1;from-tag=a1")
            .replace("call-1", "call-9").replace("Replaces: call-9", "Replaces: call-1"));
        invite.setSipSession(carol);
        ((ServerTransaction) f.txm.receiveMessage(invite, lr.cs)).setUser(UaCore.getInstance());
        // Matches Replaces' call id and tags against the sessions in the call state and returns
        // bob's.
        assertSame(bob, new com.bea.wcp.sip.engine.SipSessionsUtilImpl(server.getDefaultContext())
            .getCorrespondingSipSession(carol, "Replaces"));
        // The request has no Join header, so no session is found for it.
        assertNull(carol.getCorrespondingSession("Join"));
      } finally {
        lr.leave();
      }
    } finally {
      host.stop();
    }
  }

  /**
   * Skips any datagram that does not start with the given method. If none arrives, the socket's
   * timeout ends the wait with an exception.
   */
  static String next(java.net.DatagramSocket far, String method) throws Exception {
    while (true) {
      java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[4096], 4096);
      far.receive(p);
      String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
      if (m.startsWith(method + " ")) {
        return m;
      }
    }
  }

  @Test
  @Timeout(60)
  void aRejectedInviteGoesAgainAfter422AndTheExpiryCallbackHearsOfAnUnrefreshedSession() throws Exception {
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    try (java.net.DatagramSocket far = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
      far.setSoTimeout(5000);
      int port = far.getLocalPort();
      // The remote address is the far socket, so the retried INVITE can be read from it.
      SipSessionImpl uac = new SipSessionImpl(null, f.cs, "s1", "call-1", new AddressImpl("<sip:alice@127.0.0.1>;tag=a1"),
          new AddressImpl("<sip:bob@127.0.0.1:" + port + ">"), SipSessionImpl.ROLE_UAC);
      SipServletRequestImpl invite = f.outgoing(uac, "INVITE");
      invite.getSessionKeepAlivePreference().setEnabled(true);
      // 90 s is below the Min-SE of 120 that the 422 will ask for.
      invite.getSessionKeepAlivePreference().setExpiration(90);
      f.step(invite::send);
      deliver(answer(invite, 422, "Min-SE: 120"));
      String again = next(far, "INVITE");                  // the interval raised to the Min-SE asked for
      assertTrue(again.contains("\r\nSession-Expires: 120;refresher=uac\r\n"), again);
      // The retry is a new request, so its CSeq rises to 2.
      assertTrue(again.contains("\r\nMin-SE: 120\r\n") && again.contains("CSeq: 2 INVITE"), again);

      SipSessionImpl uas = uas();
      ServerTransaction ist = receive(uas, invite("Session-Expires: 90;refresher=uac\r\nSupported: timer")
          .replace("z9hG4bKinv1", "z9hG4bKinv5").replace("5070>", port + ">"));
      uas.getSessionRefresh().setExpiryCallback(sess -> fired.add(f.conn.now));
      // `refresher=uac` leaves this UAS as the side that is not refreshing, so it waits for
      // refreshes and gets the expiry callback.
      long t0 = f.step(() -> ist.getRequest().createResponse(uas, 200, null).send());
      assertFalse(uas.getSessionRefresh().isRefresher());
      // 58,000 ms is 90,000 minus 32,000. One millisecond before that, the callback has not run.
      f.runUntil(t0 + 57_999);
      assertTrue(fired.isEmpty());
      f.runUntil(t0 + 58_000);                                 // 32 s before the 90 s run out
      assertEquals(List.of(t0 + 58_000), fired);
    } finally {
      host.stop();
    }
  }
}
