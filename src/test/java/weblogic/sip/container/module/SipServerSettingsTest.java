package weblogic.sip.container.module;

import static org.junit.jupiter.api.Assertions.*;
import static weblogic.sip.host.TestApps.exchange;

import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.setup.SipServer;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import weblogic.sip.host.SipHost;
import weblogic.sip.host.TestApps;

/**
 * The settings of a copy of conf/sipserver.xml on a running server with the sample and no default application:
 * its default servlet, transaction timers, Server header and header form, and a change of the file taken while
 * it runs; a request outside any dialog.
 */
class SipServerSettingsTest {

  private static String request(String method, String callId, int port, DatagramSocket from, String extra) {
    return method + " sip:sample@127.0.0.1:" + port + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + from.getLocalPort()
        + ";branch=z9hG4bK" + callId + "\r\nFrom: <sip:probe@127.0.0.1>;tag=p1\r\nTo: <sip:sample@127.0.0.1>\r\n"
        + "Call-ID: " + callId + "\r\nCSeq: 1 " + method + "\r\n" + extra + "Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
  }

  @Test
  @Timeout(60)
  void settingsTakeEffectAndFileChangesAreTaken(@TempDir Path dir) throws Exception {
    String conf = Files.readString(Path.of("conf/sipserver.xml"))
        .replace(">500</t1", ">200</t1").replace(">32000</timerf", ">3000</timerf")
        .replace(">none</server-header>", ">all</server-header><server-header-value>Probe/1.0</server-header-value>")
        .replace(">long</use-header-form>", ">compact</use-header-form><default-servlet-name>sample</default-servlet-name>");
    Path file = Files.writeString(dir.resolve("sipserver.xml"), conf);
    SipHost host = SipHost.start(file.toString(), "127.0.0.1", 0, new File("examples/sipapp"));
    try (DatagramSocket ua = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      ua.setSoTimeout(5000);
      int port = TestApps.port("udp");
      CanaryServer server = SipServer.theOne().getSipService().getSipServer();
      // the default servlet (not the blank one) answers, with the Server header, in compact form; its MESSAGE
      // to a peer that never answers is resent from T1 (200 ms), and Timer F (3 s) ends it with a 408
      String res = exchange(ua, port, request("MESSAGE", "m1", port, ua, "X-Send-To: sip:peer@127.0.0.1:" + peer.getLocalPort() + "\r\n"));
      assertTrue(res.startsWith("SIP/2.0 200 ") && res.contains("\r\nServer: Probe/1.0\r\n") && res.contains("\r\ni: m1\r\n"), res);
      peer.setSoTimeout(500);
      long start = System.nanoTime();
      int sent = 0;
      while (server.getCanaryContextByDeployedName("sipapp").getAttribute("sample.answered") == null) {
        assertTrue(System.nanoTime() - start < 6_000_000_000L, sent + " sent, no 408");
        try {
          sent += exchange(peer, 0, null).startsWith("MESSAGE ") ? 1 : 0;
        } catch (SocketTimeoutException none) {
          // none yet
        }
      }
      assertEquals(408, server.getCanaryContextByDeployedName("sipapp").getAttribute("sample.answered"));
      assertTrue(sent >= 4, sent + " sent");   // the first and at least 3 resends (with T1 500 ms, 2 in 3 s)

      // a BYE of no dialog: 481, and the servlet never sees it
      assertTrue(exchange(ua, port, request("BYE", "b1", port, ua, "")).startsWith("SIP/2.0 481 "));

      // the file changed: the running server takes it
      Files.writeString(file, conf.replace("Probe/1.0", "Probe/2.0"));
      for (long end = System.nanoTime() + 10_000_000_000L; !res.contains("Server: Probe/2.0"); Thread.sleep(20)) {
        assertTrue(System.nanoTime() < end, res);
        res = exchange(ua, port, request("OPTIONS", "o" + System.nanoTime(), port, ua, ""));
      }
    } finally {
      host.stop();
    }
  }
}
