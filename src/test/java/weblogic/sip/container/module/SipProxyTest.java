package weblogic.sip.container.module;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.setup.SipServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.sip.ForkingContext;
import javax.servlet.sip.InviteBranch;
import javax.servlet.sip.Proxy;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import weblogic.sip.host.SipHost;
import weblogic.sip.host.TestApps;

/** A deployed application on a running server: it forks an INVITE as a record-routing proxy (its dialog's ACK and BYE go on through it, the BYE's 2xx ends its session), answers one itself (with its INVITE branch), notifies a subscriber and sends an INVITE that forks. */
class SipProxyTest {

  static final List<String> seen = new CopyOnWriteArrayList<>();
  /** The two targets the application forks to. */
  static DatagramSocket a, b;
  /** The proxy's session. */
  static SipSession proxied;

  public static class App extends SipServlet {
    @Override
    protected void doInvite(SipServletRequest req) throws ServletException, IOException {
      if (req.getHeader("X-Answer") != null) {           // as a user agent: its session is in the dialog at once
        InviteBranch branch = req.getSession().getActiveInviteBranch();
        branch.setAttribute("answered", true);            // the branch's attributes, before it answers
        req.createResponse(200).send();
        seen.add("200 " + req.getSession().getState());
        return;
      }
      SipFactory f = (SipFactory) getServletContext().getAttribute(SIP_FACTORY);
      Proxy proxy = req.getProxy();
      proxied = req.getSession();
      proxy.setRecordRoute(true);
      proxy.proxyTo(List.of(f.createURI("sip:bob@127.0.0.1:" + a.getLocalPort()),
          f.createURI("sip:bob@127.0.0.1:" + b.getLocalPort())));
    }

    @Override
    protected void doMessage(SipServletRequest req) throws ServletException, IOException {
      SipFactory f = (SipFactory) getServletContext().getAttribute(SIP_FACTORY);
      f.createRequest(req.getApplicationSession(), "INVITE", "sip:app@127.0.0.1", "sip:bob@127.0.0.1:" + a.getLocalPort()).send();
      req.createResponse(200).send();
    }

    @Override
    protected void doSubscribe(SipServletRequest req) throws ServletException, IOException {
      SipServletResponse ok = req.createResponse(200);
      ok.setExpires(60);
      ok.send();
      notify(req, "active;expires=60");
    }

    static void notify(SipServletRequest req, String state) throws IOException {
      SipServletRequest n = req.getSession().createRequest("NOTIFY");
      n.setHeader("Event", "presence");
      n.setHeader("Subscription-State", state);
      n.send();
    }

    @Override
    protected void doResponse(SipServletResponse res) throws ServletException, IOException {
      if ("INVITE".equals(res.getMethod()) && res.getStatus() < 200 && res.getProxy() == null) {
        // the INVITE it sent forks: the session of each early dialog finds the same forking context
        ForkingContext fc = res.getSession().getForkingContext();
        seen.add(res.getStatus() + " " + fc.getSipSessions().size() + " " + fc.getAttribute("first"));
        fc.setAttribute("first", res.getTo().getParameter("tag"));
      }
      if (!"NOTIFY".equals(res.getMethod())) return;
      boolean first = res.getRequest().getHeader("Subscription-State").startsWith("active");
      seen.add(res.getStatus() + " " + res.getSession().getState());
      if (first) notify(res.getRequest(), "terminated;reason=noresource");
    }
  }

  /** What the application saw, once it has seen n things (within 5 s). */
  static List<String> seen(int n) throws InterruptedException {
    long until = System.currentTimeMillis() + 5000;
    while (seen.size() < n && System.currentTimeMillis() < until) Thread.sleep(20);
    return seen;
  }

  static DatagramSocket socket() throws IOException {
    DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    s.setSoTimeout(5000);
    return s;
  }

  int port;

  void send(DatagramSocket s, String msg) throws IOException {
    send(s, msg, port);
  }

  static void send(DatagramSocket s, String msg, int to) throws IOException {
    byte[] m = msg.getBytes(StandardCharsets.UTF_8);
    s.send(new DatagramPacket(m, m.length, InetAddress.getLoopbackAddress(), to));
  }

  /** The next message the socket receives that starts with the prefix (retransmissions and provisionals skipped). */
  static String next(DatagramSocket s, String prefix) throws IOException {
    while (true) {
      DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
      s.receive(p);
      String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
      if (m.startsWith(prefix)) return m;
    }
  }

  /** A user agent's response to a request, with its To tag and Contact. */
  static String answer(String req, int status, String tag, DatagramSocket at) {
    StringBuilder r = new StringBuilder("SIP/2.0 " + status + " X\r\n");
    for (String h : req.split("\r\n")) {
      if (h.matches("(Via|From|Call-ID|CSeq|Record-Route): .*")) r.append(h).append("\r\n");
      if (h.startsWith("To: ")) r.append(h).append(h.contains(";tag=") || tag == null ? "" : ";tag=" + tag).append("\r\n");
    }
    return r + "Contact: <sip:bob@127.0.0.1:" + at.getLocalPort() + ">\r\nContent-Length: 0\r\n\r\n";
  }

  static String header(String msg, String name) {
    int i = msg.indexOf("\r\n" + name + ": ") + name.length() + 4;
    return msg.substring(i, msg.indexOf("\r\n", i));
  }

  static String request(String method, String callId, String uri, DatagramSocket from, String to, String extra) {
    return method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + from.getLocalPort()
        + ";branch=z9hG4bK" + callId + method + "\r\nFrom: <sip:alice@127.0.0.1>;tag=p1\r\nTo: " + to + "\r\n"
        + "Call-ID: " + callId + "\r\nCSeq: 1 " + method + "\r\nContact: <sip:alice@127.0.0.1:" + from.getLocalPort()
        + ">\r\n" + extra + "Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
  }

  @Test
  @Timeout(60)
  void anInviteForkedToTwoTargetsAndASubscriptionNotified(@TempDir Path dir) throws Exception {
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0, TestApps.app(dir, "proxyapp", App.class));
    try (DatagramSocket caller = socket(); DatagramSocket ta = socket(); DatagramSocket tb = socket()) {
      a = ta;
      b = tb;
      CanaryServer server = SipServer.theOne().getSipService().getSipServer();
      server.onDefaultApplicationNameChange("proxyapp");
      port = TestApps.port("udp");
      // forked in parallel: a answers 180 then 200, b rings only and is cancelled
      String bob = "sip:bob@127.0.0.1:" + port;
      // with a Via rport, which the server fills in on arrival and the proxy's copy keeps
      send(caller, request("INVITE", "fork", bob, caller, "<sip:bob@127.0.0.1>", "").replace("forkINVITE\r\n", "forkINVITE;rport\r\n"));
      String inA = next(a, "INVITE "), inB = next(b, "INVITE ");
      assertTrue(inA.startsWith("INVITE sip:bob@127.0.0.1:" + a.getLocalPort() + " ") && inA.contains("Max-Forwards: 69\r\n")
          && inB.contains("Max-Forwards: 69\r\n"), inA);
      send(a, answer(inA, 180, "ta", a));
      send(b, answer(inB, 180, "tb", b));
      send(a, answer(inA, 200, "ta", a));
      int ringing = 0;
      String ok;
      while (!(ok = next(caller, "SIP/2.0 ")).startsWith("SIP/2.0 200 ")) {
        if (ok.startsWith("SIP/2.0 180 ")) ringing++;
      }
      assertEquals(2, ringing);                             // each target's 180, once
      assertTrue(ok.contains(";tag=ta") && ok.contains("CSeq: 1 INVITE"), ok);
      assertTrue(header(ok, "Via").matches("SIP/2.0/UDP 127.0.0.1:" + caller.getLocalPort() + ";branch=z9hG4bKforkINVITE;.*rport="
          + caller.getLocalPort() + ".*"), header(ok, "Via"));
      String cancel = next(b, "CANCEL ");
      send(b, answer(cancel, 200, "tb", b));
      send(b, answer(inB, 487, "tb", b));
      assertTrue(next(b, "ACK ").contains("CSeq: 1 ACK"));
      // the caller's ACK of the 2xx and a BYE go to a's Contact by the proxy's Record-Route, which it pops
      String rr = header(ok, "Record-Route"), contact = header(ok, "Contact").replaceAll("[<>]", "");
      assertEquals("<sip:127.0.0.1:" + port + ";lr>", rr);
      send(caller, request("ACK", "fork", contact, caller, header(ok, "To"), "Route: " + rr + "\r\n"));
      String ack = next(a, "ACK ");
      assertTrue(ack.startsWith("ACK " + contact + " ") && !ack.contains("Route:") && ack.contains("Max-Forwards: 69\r\n")
          && header(ack, "Via").startsWith("SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK"), ack);
      send(caller, request("BYE", "fork", contact, caller, header(ok, "To"), "Route: " + rr + "\r\n"));
      send(a, answer(next(a, "BYE "), 200, null, a));
      assertTrue(next(caller, "SIP/2.0 ").matches("SIP/2.0 200 (?s).*CSeq: 1 BYE\r\n.*"));
      for (long until = System.currentTimeMillis() + 5000; proxied.isValid() && System.currentTimeMillis() < until;) Thread.sleep(20);
      assertFalse(proxied.isValid());                       // the BYE's 2xx passing ended the proxy's session

      // an INVITE the application answers itself
      send(caller, request("INVITE", "uas", bob, caller, "<sip:bob@127.0.0.1>", "X-Answer: 1\r\n"));
      String res = next(caller, "SIP/2.0 200 ");
      send(caller, request("ACK", "uas", bob, caller, header(res, "To"), ""));
      assertEquals(List.of("200 CONFIRMED"), seen(1));
      seen.clear();

      // SUBSCRIBE answered 200; the NOTIFY in its dialog, then a terminating one ends the usage
      send(caller, request("SUBSCRIBE", "sub", bob, caller, "<sip:bob@127.0.0.1>", "Event: presence\r\nExpires: 60\r\n"));
      assertTrue(next(caller, "SIP/2.0 ").startsWith("SIP/2.0 200 "));
      String n1 = next(caller, "NOTIFY ");
      assertTrue(n1.startsWith("NOTIFY sip:alice@127.0.0.1:" + caller.getLocalPort() + " ")
          && n1.contains("Call-ID: sub\r\n") && n1.contains("Subscription-State: active;expires=60\r\n"), n1);
      send(caller, answer(n1, 200, null, caller));
      String n2 = next(caller, "NOTIFY ");
      assertTrue(n2.contains("Subscription-State: terminated;reason=noresource\r\n"), n2);
      send(caller, answer(n2, 200, null, caller));
      assertEquals(List.of("200 CONFIRMED", "200 TERMINATED"), seen(2));
      seen.clear();

      // a MESSAGE has the application send an INVITE to a, whose two early dialogs share its forking context
      send(caller, request("MESSAGE", "call", bob, caller, "<sip:bob@127.0.0.1>", ""));
      assertTrue(next(caller, "SIP/2.0 ").startsWith("SIP/2.0 200 "));
      String out = next(a, "INVITE ");
      send(a, answer(out, 180, "t1", a));
      send(a, answer(out, 180, "t2", a));
      assertEquals(List.of("180 1 null", "180 2 t1"), seen(2));
    } finally {
      SipServer.theOne().getSipService().getSipServer().onDefaultApplicationNameChange("");
      host.stop();
    }
  }
}
