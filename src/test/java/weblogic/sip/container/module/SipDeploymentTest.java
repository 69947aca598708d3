/*
 * Starts a SIP host on the sample folder or on a generated folder, then plays a user agent against
 * it over loopback UDP and TCP and checks the raw responses. request builds each message's text,
 * send writes it to the server's UDP port, and udp sends and then waits for the next datagram. The
 * udp and port fields are shared by these helpers, so each test must assign both before its first
 * exchange. attribute polls the sample's context attributes for effects the servlet records. Each
 * test stops its host in a finally block.
 */
package weblogic.sip.container.module;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.setup.SipServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipApplicationSessionListener;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import sample.SampleServlet;
import weblogic.application.ModuleException;
import weblogic.sip.host.SipHost;
import weblogic.sip.host.TestApps;

/** The sample application deployed on a running server, by its annotations and by its sip.xml, then undeployed. */
class SipDeploymentTest {

  /**
   * JUnit supplies a fresh folder per test; the annotated deployment is built in it.
   */
  @TempDir
  Path dir;

  /**
   * The test's own loopback socket, assigned inside each try-with-resources block, which closes
   * it.
   */
  private DatagramSocket udp;
  /**
   * Read from the running server's UDP connector after start, since the host's listen port is not
   * known beforehand.
   */
  private int port;

  /**
   * The branch joins callId, cseq and method, so each request gets its own branch, e.g. "inv1", 1,
   * "INVITE" gives z9hG4bKinv11INVITE and its ACK z9hG4bKinv11ACK; extra is inserted before
   * Max-Forwards and must end in CRLF.
   */
  private String request(String method, String transport, int from, String callId, String to, int cseq, String extra) {
    return method + " sip:sample@127.0.0.1:" + port + " SIP/2.0\r\n"
        + "Via: SIP/2.0/" + transport + " 127.0.0.1:" + from + ";branch=z9hG4bK" + callId + cseq + method + "\r\n"
        + "From: <sip:probe@127.0.0.1>;tag=p1\r\nTo: " + to + "\r\nContact: <sip:probe@127.0.0.1:" + from + ">\r\n"
        + "Call-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\n" + extra
        + "Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
  }

  /**
   * A null method only waits for the next datagram; receive throws SocketTimeoutException after
   * the 5 s socket timeout.
   */
  private String udp(String method, String callId, String to, int cseq) throws Exception {
    if (method != null) {
      send(request(method, "UDP", udp.getLocalPort(), callId, to, cseq, ""));
    }
    // An ACK gets no response, so nothing is awaited.
    if ("ACK".equals(method)) return null;
    DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
    udp.receive(p);
    return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
  }

  private void send(String msg) throws Exception {
    byte[] b = msg.getBytes(StandardCharsets.UTF_8);
    udp.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
  }

  /** The application's context attribute once it is set (within 5 s). */
  private static Object attribute(CanaryServer server, String name) throws InterruptedException {
    // Polls every 20 ms for up to 5 s and returns null on timeout, which the callers' assertions
    // then reject.
    long until = System.currentTimeMillis() + 5000;
    while (server.getCanaryContextByDeployedName("sipapp").getAttribute(name) == null
        && System.currentTimeMillis() < until) Thread.sleep(20);
    return server.getCanaryContextByDeployedName("sipapp").getAttribute(name);
  }

  private static String toTag(String res) {
    int i = res.indexOf("\r\nTo: ") + 6;
    return res.substring(i, res.indexOf("\r\n", i));
  }

  @Test
  @Timeout(60)
  void sampleAnswersOverUdpAndTcpAndGoesWhenUndeployed() throws Exception {
    // the README's sample by its sip.xml, the default application
    System.setProperty("wlss.ar.default.application", "sample");
    // The property set above makes the sample the default application, so requests without a
    // routing rule reach it.
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0, new File("examples/sipapp"));
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      udp = s;
      s.setSoTimeout(5000);
      CanaryServer server = SipServer.theOne().getSipService().getSipServer();
      port = TestApps.port("udp");
      int tcp = TestApps.port("tcp");
      String to = "<sip:sample@127.0.0.1>";
      String res = udp("OPTIONS", "opt1", to, 1);
      assertTrue(res.startsWith("SIP/2.0 200 ") && res.contains("Allow: INVITE, ACK, BYE, OPTIONS, MESSAGE\r\n"), res);
      try (Socket t = new Socket(InetAddress.getLoopbackAddress(), tcp)) {
        t.setSoTimeout(5000);
        t.getOutputStream().write(request("MESSAGE", "TCP", t.getLocalPort(), "msg1", to, 1, "")
            .getBytes(StandardCharsets.UTF_8));
        byte[] b = new byte[4096];
        // Takes the response from a single read of up to 4096 bytes.
        res = new String(b, 0, t.getInputStream().read(b), StandardCharsets.UTF_8);
        assertTrue(res.startsWith("SIP/2.0 200 ") && res.contains("CSeq: 1 MESSAGE"), res);
      }
      // its servlet-mapping takes OPTIONS, MESSAGE and INVITE, not REGISTER
      res = udp("REGISTER", "reg1", to, 1);
      // REGISTER is outside the servlet mapping, so some other status comes back.
      assertFalse(res.startsWith("SIP/2.0 200 "), res);
      // INVITE: 180, 200; the ACK reaches the servlet; BYE ends the dialog
      res = udp("INVITE", "inv1", to, 1);
      // A 100 Trying may precede the 180; it is skipped once if present.
      if (res.startsWith("SIP/2.0 100 ")) res = udp(null, null, null, 0);
      assertTrue(res.startsWith("SIP/2.0 180 "), res);
      res = udp(null, null, null, 0);
      assertTrue(res.startsWith("SIP/2.0 200 ") && res.contains("CSeq: 1 INVITE"), res);
      // The 200 carries the server's To tag, which the ACK and BYE need to match the dialog.
      String dialogTo = toTag(res);
      udp("ACK", "inv1", dialogTo, 1);
      assertEquals("inv1", attribute(server, "sample.acked"));
      // the dialog's SIP session counts in the licence tracking
      assertTrue(server.getSipServerRuntime().getActiveSessionCountHighWatermark() > 0);
      // and in its application's runtime
      assertTrue(server.getCanaryContextByDeployedName("sipapp").getSipApplicationRuntime().getActiveSipSessionCount() > 0);
      // X-Send-To: the servlet sends a MESSAGE of its own from its SipFactory to this socket; the
      // 200 answering it reaches the servlet's doResponse
      int me = s.getLocalPort();
      // The servlet answers this MESSAGE first, then sends its own MESSAGE to this socket, so the
      // next two datagrams arrive in that order.
      send(request("MESSAGE", "UDP", me, "out1", to, 1, "X-Send-To: sip:probe@127.0.0.1:" + me + "\r\n"));
      assertTrue(udp(null, null, null, 0).startsWith("SIP/2.0 200 "));
      String out = udp(null, null, null, 0);
      assertTrue(out.startsWith("MESSAGE sip:probe@127.0.0.1:" + me + " SIP/2.0\r\n"), out);
      // Builds the peer's 200 by echoing Via, From, Call-ID and CSeq, and adding tag u1 to To.
      StringBuilder ok = new StringBuilder("SIP/2.0 200 OK\r\n");
      for (String h : out.split("\r\n")) {
        if (h.matches("(Via|From|Call-ID|CSeq): .*")) ok.append(h).append("\r\n");
        if (h.startsWith("To: ")) ok.append(h).append(";tag=u1\r\n");
      }
      send(ok.append("Content-Length: 0\r\n\r\n").toString());
      assertEquals(200, attribute(server, "sample.answered"));
      // the dialog's session takes the BYE even when its application is no longer the default
      server.onDefaultApplicationNameChange("");
      res = udp("BYE", "inv1", dialogTo, 2);
      assertTrue(res.startsWith("SIP/2.0 200 ") && res.contains("CSeq: 2 BYE"), res);

      // the default application is not undeployed; once it is no longer the default it is, and
      // the blank servlet answers again
      server.onDefaultApplicationNameChange("sample");
      // Undeploying the current default application throws ModuleException.
      assertThrows(ModuleException.class, () -> host.undeploy("sipapp"));
      server.onDefaultApplicationNameChange("");
      assertTrue(host.undeploy("sipapp"));
      assertNull(server.getCanaryContextByDeployedName("sipapp"));
      // With no application left, the blank servlet answers 404.
      assertTrue(udp("MESSAGE", "msg2", to, 1).startsWith("SIP/2.0 404 "));

      // deployed while running by its annotations: the class in WEB-INF/classes, no sip.xml
      for (String c : new String[] {"SampleServlet", "package-info"}) {
        // Copies the class files from the test classpath into WEB-INF/classes/sample, so
        // deployment finds the servlet through its annotations.
        Path cls = dir.resolve("annotated/WEB-INF/classes/sample/" + c + ".class");
        Files.createDirectories(cls.getParent());
        try (InputStream in = SampleServlet.class.getResourceAsStream(c + ".class")) {
          Files.copy(in, cls);
        }
      }
      // deploy returns the name the application is deployed under, here the folder name.
      assertEquals("annotated", host.deploy(dir.resolve("annotated").toFile()));
      server.onDefaultApplicationNameChange("sample");
      assertTrue(udp("MESSAGE", "msg3", to, 1).startsWith("SIP/2.0 200 "));
    } finally {
      host.stop();
    }
  }

  /** Hears the application sessions of its application, and makes one in its init, which runs once. */
  public static class SelfListening extends SipServlet implements SipApplicationSessionListener {
    /**
     * Static, so it counts init calls across every instance the container makes; the check only
     * passes if exactly one instance is initialised.
     */
    private static final AtomicInteger INITS = new AtomicInteger();
    /**
     * Set by sessionCreated when the application session made in init is reported back.
     */
    private boolean heard;

    @Override
    public void init() {
      // Creating an application session here fires sessionCreated. If the container made a
      // separate listener instance and initialised it too, INITS would reach 2.
      INITS.incrementAndGet();
      ((SipFactory) getServletContext().getAttribute(SIP_FACTORY)).createApplicationSession();
    }

    @Override
    protected void doMessage(SipServletRequest req) throws IOException {
      // Answers 200 only if this instance heard its own session and init ran once, otherwise 500.
      req.createResponse(heard && INITS.get() == 1 ? 200 : 500).send();
    }

    public void sessionCreated(SipApplicationSessionEvent ev) {
      heard = true;
    }

    public void sessionDestroyed(SipApplicationSessionEvent ev) {
    }

    public void sessionExpired(SipApplicationSessionEvent ev) {
    }

    public void sessionReadyToInvalidate(SipApplicationSessionEvent ev) {
    }
  }

  @Test
  @Timeout(60)
  void aServletThatHearsTheSessionItMakesInItsInitIsInitializedOnce() throws Exception {
    // The generated sip.xml gets a listener element, inserted before the servlet, naming the same
    // class, so one class is both listener and servlet.
    File app = TestApps.app(dir, "selfheard", SelfListening.class);
    Path xml = app.toPath().resolve("WEB-INF/sip.xml");
    Files.writeString(xml, Files.readString(xml).replace("<servlet>", "<listener><javaee:listener-class>"
        + SelfListening.class.getName() + "</javaee:listener-class></listener><servlet>"));
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0, app);
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      udp = s;
      s.setSoTimeout(5000);
      port = TestApps.port("udp");
      // Makes the application the default, so the MESSAGE is routed to it.
      SipServer.theOne().getSipService().getSipServer().onDefaultApplicationNameChange("selfheard");
      String res = udp("MESSAGE", "self1", "<sip:selfheard@127.0.0.1>", 1);
      assertTrue(res.startsWith("SIP/2.0 200 "), res);
    } finally {
      host.stop();
    }
  }
}
