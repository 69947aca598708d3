package weblogic.sip.container.module;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.SipSessionAdapter;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.setup.SipServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.sip.SessionKeepAlive;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import weblogic.sip.host.SipHost;
import weblogic.sip.host.TestApps;

/**
 * Session timers (RFC 4028) of dialogs a deployed application answers on a running server, and its
 * keep-alive callbacks. The smallest interval the server takes is 90 s (a smaller one is refused
 * with 422), and it gives up on a dialog 32 s before the interval ends: the test runs the dialog's
 * call-state timers at that time rather than waiting for it.
 */
class SessionTimerOnServerTest {

  static final Map<String, SipSession> SESSIONS = new ConcurrentHashMap<>();
  static final LinkedBlockingQueue<String> SEEN = new LinkedBlockingQueue<>();

  /**
   * Answers every request but ACK with 200; the server puts the session timer headers in. On an initial request it
   * asks to hear when its session is to be refreshed or runs out, and asks for a timer in its 2xx where none was offered.
   */
  public static class Answering extends SipServlet {
    @Override
    protected void doRequest(SipServletRequest req) throws IOException {
      SESSIONS.put(req.getCallId(), req.getSession());
      SEEN.add(req.getMethod() + " " + req.getCallId());
      if ("ACK".equals(req.getMethod())) return;
      SipServletResponse ok = req.createResponse(200);
      if (req.isInitial()) {
        SessionKeepAlive keepAlive = req.getSession().getKeepAlive();
        keepAlive.setRefreshCallback(s -> SEEN.add("refresh " + s.getCallId()));
        keepAlive.setExpiryCallback(s -> SEEN.add("expired " + s.getCallId()));
        if (req.getHeader("Session-Expires") == null) {
          ok.getSessionKeepAlivePreference().setEnabled(true);
          ok.getSessionKeepAlivePreference().setExpiration(90);
        }
      }
      ok.send();
    }
  }

  DatagramSocket udp;
  int port;

  String request(String method, String callId, String to, int cseq, String extra) {
    return method + " sip:timer@127.0.0.1:" + port + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + udp.getLocalPort()
        + ";branch=z9hG4bK" + callId + cseq + method + "\r\nFrom: <sip:alice@127.0.0.1>;tag=a1\r\nTo: " + to
        + "\r\nContact: <sip:alice@127.0.0.1:" + udp.getLocalPort() + ">\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq
        + " " + method + "\r\n" + extra + "Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
  }

  void send(String msg) throws IOException {
    byte[] b = msg.getBytes(StandardCharsets.UTF_8);
    udp.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
  }

  /** The next message but provisional responses. */
  String receive() throws IOException {
    while (true) {
      DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
      udp.receive(p);
      String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
      if (!m.startsWith("SIP/2.0 1")) return m;
    }
  }

  static String header(String msg, String name) {
    int i = msg.indexOf("\r\n" + name + ": ") + name.length() + 4;
    return msg.substring(i, msg.indexOf("\r\n", i));
  }

  static final String TIMER = "Session-Expires: 90;refresher=uac\r\nSupported: timer\r\n";

  /** An INVITE (initial, or a refresh in the dialog of to) answered 200 and acknowledged; its 200's To. */
  String invite(String callId, String to, int cseq) throws Exception {
    send(request("INVITE", callId, to, cseq, TIMER));
    assertEquals("INVITE " + callId, SEEN.poll(5, TimeUnit.SECONDS));
    String ok = receive();
    assertTrue(ok.startsWith("SIP/2.0 200 ") && ok.contains("CSeq: " + cseq + " INVITE"), ok);
    assertEquals("90;refresher=uac", header(ok, "Session-Expires"));
    assertEquals("timer", header(ok, "Require"));
    send(request("ACK", callId, header(ok, "To"), cseq, ""));
    assertEquals("ACK " + callId, SEEN.poll(5, TimeUnit.SECONDS));  // the 2xx is acknowledged
    return header(ok, "To");
  }

  /** Runs the timers of the dialog's call state that are due at the time. */
  static void runTimers(String callId, long time) {
    String id = ((SipSessionAdapter) SESSIONS.get(callId)).getInternalCallId();
    CallStateManager.LockResult lr = SipServer.theOne().getSipService().getSipServer().getCallStateManager().enter(id);
    try {
      lr.cs.runTimers(time);
    } finally {
      lr.leave();
    }
  }

  @Test
  @Timeout(60)
  void aRefreshedSessionStaysAndOneNotRefreshedEndsWithBye(@TempDir Path dir) throws Exception {
    String app = System.setProperty("wlss.ar.default.application", "timer");
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0, TestApps.app(dir, "timer", Answering.class));
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      udp = s;
      s.setSoTimeout(5000);
      port = TestApps.port("udp");
      // an interval under 90 s is refused before the application
      send(request("INVITE", "short", "<sip:timer@127.0.0.1>", 1, TIMER.replace("90;refresher=uac", "60")));
      String res = receive();
      assertTrue(res.startsWith("SIP/2.0 422 ") && res.contains("\r\nMin-SE: 90\r\n") && !SESSIONS.containsKey("short"), res);
      send(request("ACK", "short", header(res, "To"), 1, "").replace("1ACK", "1INVITE"));

      // refreshed by a re-INVITE: still there when the first 200's interval would have run out
      String to = invite("refreshed", "<sip:timer@127.0.0.1>", 1);
      long answered = System.currentTimeMillis();
      Thread.sleep(50);
      invite("refreshed", to, 2);
      runTimers("refreshed", answered + 58_010);
      assertEquals(SipSession.State.CONFIRMED, SESSIONS.get("refreshed").getState());

      // not refreshed: 32 s before the interval runs out the server ends the dialog with a BYE
      invite("expiring", "<sip:timer@127.0.0.1>", 1);
      runTimers("expiring", System.currentTimeMillis() + 58_000);
      assertEquals("expired expiring", SEEN.poll(5, TimeUnit.SECONDS));
      String bye = receive();
      assertTrue(bye.startsWith("BYE sip:alice@127.0.0.1:" + s.getLocalPort()) && bye.contains("Call-ID: expiring\r\n"), bye);
      StringBuilder ok = new StringBuilder("SIP/2.0 200 OK\r\n");
      for (String h : bye.split("\r\n")) {
        if (h.matches("(Via|From|To|Call-ID|CSeq): .*")) ok.append(h).append("\r\n");
      }
      send(ok.append("Content-Length: 0\r\n\r\n").toString());
      SipSession expired = SESSIONS.get("expiring");
      for (long until = System.currentTimeMillis() + 5000; expired.isValid()
          && expired.getState() != SipSession.State.TERMINATED && System.currentTimeMillis() < until;) {
        Thread.sleep(20);
      }
      assertTrue(!expired.isValid() || expired.getState() == SipSession.State.TERMINATED);
      assertEquals(SipSession.State.CONFIRMED, SESSIONS.get("refreshed").getState());

      // no timer offered: the application's 2xx asks for one that the server refreshes, half way through
      send(request("INVITE", "kept", "<sip:timer@127.0.0.1>", 1, ""));
      assertEquals("INVITE kept", SEEN.poll(5, TimeUnit.SECONDS));
      String ok2 = receive();
      assertEquals("90;refresher=uas", header(ok2, "Session-Expires"));
      send(request("ACK", "kept", header(ok2, "To"), 1, ""));
      assertEquals("ACK kept", SEEN.poll(5, TimeUnit.SECONDS));
      runTimers("kept", System.currentTimeMillis() + 45_000);
      assertEquals("refresh kept", SEEN.poll(5, TimeUnit.SECONDS));
    } finally {
      SipServer.theOne().getSipService().getSipServer().onDefaultApplicationNameChange("");
      host.stop();
      if (app == null) System.clearProperty("wlss.ar.default.application");
      else System.setProperty("wlss.ar.default.application", app);
    }
  }
}
