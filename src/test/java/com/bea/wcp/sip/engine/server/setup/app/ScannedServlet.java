package com.bea.wcp.sip.engine.server.setup.app;

import java.util.EventListener;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.annotation.SipApplicationKey;
import javax.servlet.sip.annotation.SipListener;
import javax.servlet.sip.annotation.SipServlet;

/** Classes of a test application, spread by the scan test over WEB-INF/classes, WEB-INF/lib and the EAR. */
@SipServlet(name = "scanned")
public class ScannedServlet extends javax.servlet.sip.SipServlet {
  @SipApplicationKey
  public static String key(SipServletRequest req) {
    return req.getCallId();
  }

  @SipListener
  public static class Listener implements EventListener {
  }

  @SipServlet(name = "external")
  public static class External extends javax.servlet.sip.SipServlet {
  }
}
