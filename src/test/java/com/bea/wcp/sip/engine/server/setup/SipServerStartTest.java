package com.bea.wcp.sip.engine.server.setup;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.connector.Connector;
import com.bea.wcp.sip.engine.server.CanaryServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.sip.host.SipHost;

class SipServerStartTest {

  @Test
  @Timeout(60)
  void startsFromSampleConfigListensOnUdpAndTcpAndAnswersOptions() throws Exception {
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    try {
      CanaryServer server = SipServer.theOne().getSipService().getSipServer();
      assertTrue(server.isRunning());
      int udp = -1, tcp = -1;
      for (Iterator<Connector> it = server.getConnectorManager().getConnectors(); it.hasNext();) {
        Connector c = it.next();
        if ("udp".equals(c.getTransportName())) udp = c.getListenPort();
        if ("tcp".equals(c.getTransportName())) tcp = c.getListenPort();
      }
      assertTrue(udp > 0 && tcp > 0, "udp " + udp + " tcp " + tcp);
      try (Socket s = new Socket()) {
        s.connect(new InetSocketAddress("127.0.0.1", tcp), 5000);
      }
      try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
        s.setSoTimeout(10000);
        String req = "OPTIONS sip:sipserver@127.0.0.1:" + udp + " SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort() + ";branch=z9hG4bKstart1\r\n"
            + "From: <sip:probe@127.0.0.1>;tag=p1\r\nTo: <sip:sipserver@127.0.0.1>\r\n"
            + "Call-ID: start-1@127.0.0.1\r\nCSeq: 7 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
        byte[] b = req.getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), udp));
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        s.receive(p);
        String res = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        assertTrue(res.startsWith("SIP/2.0 200 "), res);
        assertTrue(res.contains("CSeq: 7 OPTIONS") && res.contains("start-1@127.0.0.1"), res);
        assertTrue(res.matches("(?s).*\r\nTo: [^\r]*;tag=.*"), res);
      }
    } finally {
      host.stop();
    }
    assertNull(SipServer.theOne().getSipService());
  }
}
