package weblogic.sip.container.module;

import static org.junit.jupiter.api.Assertions.*;
import static weblogic.sip.container.module.SipProxyTest.*;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipSessionsUtil;
import javax.servlet.sip.annotation.SipApplicationKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import weblogic.sip.host.SipHost;
import weblogic.sip.host.TestApps;

/**
 * The default application, deployed from a folder named otherwise than its app-name, finds its sessions on a running
 * server: by its @SipApplicationKey and through {@link SipSessionsUtil}, and by the Replaces header of an INVITE
 * (which needs wlss.dialog.index).
 */
class SipSessionsUtilOnServerTest {

  public static class Keyed extends SipServlet {
    @SipApplicationKey
    public static String key(SipServletRequest req) {
      return req.getHeader("X-Key");
    }

    SipSessionsUtil util() {
      return (SipSessionsUtil) getServletContext().getAttribute(SIP_SESSIONS_UTIL);
    }

    /** Counts the MESSAGEs of its key in the application session, which SipSessionsUtil finds by the key. */
    @Override
    protected void doMessage(SipServletRequest req) throws IOException {
      SipApplicationSession sas = req.getApplicationSession();
      Integer n = (Integer) sas.getAttribute("n");
      sas.setAttribute("n", n == null ? 1 : n + 1);
      SipApplicationSession byKey = util().getApplicationSessionByKey(req.getHeader("X-Key"), false);
      SipServletResponse ok = req.createResponse(200);
      ok.setHeader("X-Count", sas.getAttribute("n") + " " + (byKey != null && byKey.getId().equals(sas.getId())));
      ok.send();
    }

    /** Answers 200, with the Call-ID of the session its Replaces header names. */
    @Override
    protected void doInvite(SipServletRequest req) throws IOException {
      SipSession replaced = util().getCorrespondingSipSession(req.getSession(), "Replaces");
      SipServletResponse ok = req.createResponse(200);
      ok.setHeader("X-Replaces", replaced == null ? "none" : replaced.getCallId());
      ok.send();
    }
  }

  @Test
  @Timeout(60)
  void sessionsFoundByKeyAndByReplaces(@TempDir Path dir) throws Exception {
    System.setProperty("wlss.dialog.index", "true");
    System.setProperty("wlss.ar.default.application", "keyapp");
    Path app = Files.move(TestApps.cdiApp(dir, "keyapp", Keyed.class).toPath(), dir.resolve("keyfolder"));
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0, app.toFile());
    try (DatagramSocket caller = socket()) {
      int port = TestApps.port("udp");
      String uri = "sip:keyapp@127.0.0.1:" + port, to = "<sip:keyapp@127.0.0.1>";
      // two MESSAGEs of one key, in two calls: one application session
      send(caller, request("MESSAGE", "m1", uri, caller, to, "X-Key: k1\r\n"), port);
      assertEquals("1 true", header(next(caller, "SIP/2.0 200 "), "X-Count"));
      send(caller, request("MESSAGE", "m2", uri, caller, to, "X-Key: k1\r\n"), port);
      assertEquals("2 true", header(next(caller, "SIP/2.0 200 "), "X-Count"));

      // an INVITE that replaces an answered dialog finds its session
      send(caller, request("INVITE", "d1", uri, caller, to, ""), port);
      String ok = next(caller, "SIP/2.0 200 ");
      send(caller, request("ACK", "d1", uri, caller, header(ok, "To"), ""), port);
      String tag = header(ok, "To").replaceAll(".*;tag=", "");
      send(caller, request("INVITE", "d2", uri, caller, to, "Replaces: d1;to-tag=" + tag + ";from-tag=p1\r\n"), port);
      assertEquals("d1", header(next(caller, "SIP/2.0 200 "), "X-Replaces"));
    } finally {
      host.stop();
    }
  }
}
