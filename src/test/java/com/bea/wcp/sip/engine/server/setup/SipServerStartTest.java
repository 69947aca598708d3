/*
 * Starts a SIP host from the sample configuration on ephemeral ports and probes it over loopback.
 * It makes a TCP connect, then sends an OPTIONS that must be answered 200 with a To tag. It then
 * sends an INVITE that no application takes and follows its 100, its 404 and the 404 resends,
 * which must stop once the ACK arrives. Stopping the host clears the service held by
 * SipServer.theOne().
 */
package com.bea.wcp.sip.engine.server.setup;

import static org.junit.jupiter.api.Assertions.*;
import static weblogic.sip.host.TestApps.exchange;

import com.bea.wcp.sip.engine.server.CanaryServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.sip.host.SipHost;
import weblogic.sip.host.TestApps;

class SipServerStartTest {

  /**
   * Builds a minimal request. The branch doubles as the Call-ID, and to is the whole To value, so
   * the ACK can carry the tag the 404 set.
   */
  private static String request(String method, int port, int from, String branch, String to, int cseq) {
    return method + " sip:sipserver@127.0.0.1:" + port + " SIP/2.0\r\n"
        + "Via: SIP/2.0/UDP 127.0.0.1:" + from + ";branch=" + branch + "\r\n"
        + "From: <sip:probe@127.0.0.1>;tag=p1\r\nTo: " + to + "\r\n"
        + "Call-ID: " + branch + "@127.0.0.1\r\nCSeq: " + cseq + " " + method + "\r\n"
        + "Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
  }

  @Test
  @Timeout(60)
  void startsFromSampleConfigListensOnUdpAndTcpAndAnswersWithoutApplications() throws Exception {
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    try {
      CanaryServer server = SipServer.theOne().getSipService().getSipServer();
      assertTrue(server.isRunning());
      // The host was started on port 0, so the ports it actually bound are read back from
      // TestApps.
      int udp = TestApps.port("udp"), tcp = TestApps.port("tcp");
      assertTrue(udp > 0 && tcp > 0, "udp " + udp + " tcp " + tcp);
      try (Socket s = new Socket()) {
        s.connect(new InetSocketAddress("127.0.0.1", tcp), 5000);
      }
      try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
        s.setSoTimeout(5000);
        int me = s.getLocalPort();
        String res = exchange(s, udp, request("OPTIONS", udp, me, "z9hG4bKopt1", "<sip:sipserver@127.0.0.1>", 7));
        assertTrue(res.startsWith("SIP/2.0 200 ") && res.contains("CSeq: 7 OPTIONS"), res);
        // (?s) lets .* cross line breaks; the To header line must carry a tag parameter.
        assertTrue(res.matches("(?s).*\r\nTo: [^\r]*;tag=.*"), res);

        // an INVITE no application takes: 100, then 404 resent (Timer G, T1 500 ms) until the ACK;
        // the resends need the call state put back with its timers after each message
        assertTrue(exchange(s, udp, request("INVITE", udp, me, "z9hG4bKinv1", "<sip:sipserver@127.0.0.1>", 1))
            .startsWith("SIP/2.0 100 "));
        String fin = exchange(s, udp, null);
        assertTrue(fin.startsWith("SIP/2.0 404 "), fin);
        assertEquals(0, server.getSipServerRuntimeMBean().getServerSipSessionCount()); // the blank servlet keeps no session
        assertEquals(fin, exchange(s, udp, null));
        String to = fin.substring(fin.indexOf("\r\nTo: ") + 6, fin.indexOf("\r\n", fin.indexOf("\r\nTo: ") + 2));
        // Same branch and CSeq as the INVITE, so the ACK matches that transaction.
        String ack = request("ACK", udp, me, "z9hG4bKinv1", to, 1);
        byte[] b = ack.getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), udp));
        // At most three further reads at 2.5 s each; the first timeout ends the count.
        s.setSoTimeout(2500);
        int resends = 0;
        try {
          for (; resends < 3; resends++) {
            exchange(s, udp, null);
          }
        } catch (java.net.SocketTimeoutException quiet) {
          // no more resends
        }
        assertTrue(resends <= 1, resends + " resends after the ACK");  // one may be on its way
      }
    } finally {
      host.stop();
    }
    // After stop, the shared SipServer holds no service.
    assertNull(SipServer.theOne().getSipService());
  }
}
