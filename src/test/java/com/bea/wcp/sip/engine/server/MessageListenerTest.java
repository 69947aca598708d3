/*
 * Starts a host with dye injection set for OPTIONS requests and registers a message listener that
 * logs the direction, method or status, and call id of each message. For responses it also logs
 * the dye vector of the current diagnostic context. It turns on basic message tracing and captures
 * the `wlss.trace` logger's records. It then sends one raw OPTIONS over UDP and checks the 200
 * that comes back, the listener's two entries in order, and the trace lines for the request and
 * the response.
 */
package com.bea.wcp.sip.engine.server;

import static org.junit.jupiter.api.Assertions.*;


import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

import com.bea.wcp.sip.management.descriptor.beans.MessageDebugBeanImpl;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.diagnostics.context.DiagnosticContext;
import weblogic.diagnostics.context.DiagnosticContextFactory;
import weblogic.sip.host.SipHost;
import weblogic.sip.host.TestApps;

class MessageListenerTest {

  @Test
  @Timeout(60)
  void registeredListenerSeesRequestInAndItsResponseOutWhileTheRequestIsDyed() throws Exception {
    // Set before the host starts.
    System.setProperty("wlss.dye.injection", "SIP_REQ=OPTIONS");  // the host's dye injection, dyeing OPTIONS requests
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    try {
      CanaryServer server = SipService.getService().getSipServer();
      // The listener runs on server threads while the test thread reads the list afterwards, so a
      // thread-safe list is used.
      List<String> seen = new CopyOnWriteArrayList<>();
      server.getMessageListenerManager().registerListener(new MessageListener() {
        public void onRequest(SipServletRequest req, boolean incoming) {
          seen.add((incoming ? "in " : "out ") + req.getMethod() + " " + req.getCallId());
        }
        public void onResponse(SipServletResponse res, boolean incoming) {
          // The context is read on the thread sending the response, so the dye set on the incoming
          // request shows whether it was carried along. With no context, 0 is logged.
          DiagnosticContext ctx = DiagnosticContextFactory.getDiagnosticContext();
          seen.add((incoming ? "in " : "out ") + res.getStatus() + " " + res.getCallId()
              + " dye=" + Long.toHexString(ctx == null ? 0 : ctx.getDyeVector()));
        }
      });
      // message tracing on (the sip-server's message-debug at level basic): the access log
      MessageDebugBeanImpl debug = new MessageDebugBeanImpl();
      debug.setLevel("basic");
      ((CanaryServerImpl) server).initAccessLogger(debug);
      List<String> trace = new CopyOnWriteArrayList<>();
      Logger.getLogger("wlss.trace").addHandler(new Handler() {
        public void publish(LogRecord r) { trace.add(r.getMessage()); }
        public void flush() { }
        public void close() { }
      });
      // The host was started on port 0, so its actual UDP port is looked up.
      int udp = TestApps.port("udp");
      try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
        // A 10-second receive timeout makes a missing response fail the test instead of blocking.
        s.setSoTimeout(10000);
        // The Via names this socket's port so the response comes back to it, and the branch uses
        // the `z9hG4bK` prefix.
        String req = "OPTIONS sip:sipserver@127.0.0.1:" + udp + " SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort() + ";branch=z9hG4bKml1\r\n"
            + "From: <sip:probe@127.0.0.1>;tag=p1\r\nTo: <sip:sipserver@127.0.0.1>\r\n"
            + "Call-ID: ml-1@127.0.0.1\r\nCSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
        byte[] b = req.getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), udp));
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        s.receive(p);
        assertTrue(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).startsWith("SIP/2.0 200 "));
      }
      // An exact list: one request in, then its response out, and nothing else.
      assertEquals(List.of("in OPTIONS ml-1@127.0.0.1", "out 200 ml-1@127.0.0.1 dye=10400000000"), seen);
      // The trace line fields are comma-separated: the direction, the application name, then the
      // start line and selected headers.
      assertTrue(trace.get(0).matches(".*, in, wlss_default_sip_app, OPTIONS sip:.*Call-ID: ml-1@127.0.0.1, CSeq: 1 OPTIONS, .*"), trace.toString());
      // the blank servlet answers in no application session
      assertTrue(trace.get(1).matches(".*, out, null, SIP/2.0 200 .*CSeq: 1 OPTIONS, .*"), trace.toString());
    } finally {
      // Clears the property and passes null to the handler's dye injection before the host stops,
      // so the dyeing does not carry over into other tests.
      System.clearProperty("wlss.dye.injection");
      MessageHandler.enableDyeInjection(null);
      host.stop();
    }
  }
}
