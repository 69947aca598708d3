/*
 * Sets the session count log interval to 0, starts a SIP host with a Diameter host on top of it,
 * and checks that both run. The OCCAS logger must receive exactly two messages, each saying
 * tracking is off.
 */
package com.bea.wcp.sip.management.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.diameter.Node;
import com.bea.wcp.sip.engine.server.setup.SipServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.sip.host.DiameterHost;
import weblogic.sip.host.SipHost;

/** Interval 0 turns the periodic session-count line off: the SIP server and its Diameter node still start. */
@Timeout(60)
class SessionCountLoggingOffTest {
  static {
    // Set in the static initializer, so the value is in place before the test starts either host.
    System.setProperty("wlss.sip.session.count.log_interval", "0");
  }

  @Test
  void serverWithDiameterStartsWithIntervalZero() throws Exception {
    // Thread-safe list, as log records may come from server threads.
    List<String> lines = new CopyOnWriteArrayList<>();
    Logger.getLogger("OCCAS").addHandler(new Handler() {
      @Override public void publish(LogRecord r) { lines.add(r.getMessage()); }
      @Override public void flush() { }
      @Override public void close() { }
    });
    int port;
    // A free port is found by binding port 0 and closing the socket; it is then handed to the
    // Diameter host.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
    SipHost sip = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    DiameterHost host = DiameterHost.start(sip, "conf/diameter.xml", "127.0.0.1", port);
    try {
      assertTrue(SipServer.theOne().getSipService().getSipServer().isRunning());
      assertNotNull(Node.getInstance());
      // the SIP side and the Diameter side each take their "off" branch
      assertEquals(List.of("Session License count tracking is not enabled",
          "Session License count tracking is not enabled"), lines);
    } finally {
      // Stopped in the reverse order of their start.
      host.stop();
      sip.stop();
    }
  }
}
