/*
 * Deploys a minimal application from a temporary directory whose sip.xml declares `Listener`, then
 * sets, replaces and removes attributes on an application session, a SIP session and an INVITE
 * branch. Both `Value` binding callbacks and `Listener` attribute and session callbacks append to
 * the shared `EVENTS` list, tagged by the kind of facade that raised them. Each phase asserts the
 * exact order of events and then clears the list before the next phase. The SIP session phase runs
 * with its call state entered, and the INVITE is sent to a peer that never answers so the branch
 * stays active.
 */
package com.bea.wcp.sip.engine.server;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.InviteBranchAdapter;
import com.bea.wcp.sip.engine.SipApplicationSessionAdapter;
import com.bea.wcp.sip.engine.SipSessionAdapter;
import com.bea.wcp.sip.engine.server.setup.SipServer;

import java.io.Serializable;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.sip.AttributeStoreBindingEvent;
import javax.servlet.sip.AttributeStoreBindingListener;
import javax.servlet.sip.AttributeStoreListener;
import javax.servlet.sip.InviteBranch;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionAttributeListener;
import javax.servlet.sip.SipApplicationSessionBindingEvent;
import javax.servlet.sip.SipApplicationSessionBindingListener;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipSessionAttributeListener;
import javax.servlet.sip.SipSessionBindingEvent;
import javax.servlet.sip.SipSessionBindingListener;
import javax.servlet.sip.SipSessionEvent;
import javax.servlet.sip.SipSessionListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import weblogic.sip.host.SipHost;

/**
 * Attributes set, replaced and removed through the session facades of a deployed application and
 * through an INVITE branch (an attribute store): values are bound and unbound, and the attribute
 * listeners its sip.xml declares are told, as its session listener is of a session's creation and end.
 */
class SessionAttributeTest {

  /**
   * Static because the container, not the test, creates the `Listener` instance, so this list is
   * the only way its events reach the test. It is thread-safe because callbacks may come from
   * other threads.
   */
  static final List<String> EVENTS = new CopyOnWriteArrayList<>();

  /**
   * Tags an event by facade type: `ss`, `sas` or `ib`. Any other source is written out by its
   * `toString`, so an event raised on something other than these facades would not match the
   * expected lists.
   */
  static String of(Object source) {
    return source instanceof SipSessionAdapter ? "ss " : source instanceof SipApplicationSessionAdapter ? "sas "
        : source instanceof InviteBranchAdapter ? "ib " : source + " ";
  }

  /** An attribute value that hears of its binding to either kind of session and to an INVITE branch. */
  static class Value implements SipSessionBindingListener, SipApplicationSessionBindingListener,
      AttributeStoreBindingListener<InviteBranch>, Serializable {
    /**
     * The value's own label, so events can tell the first value from its replacement.
     */
    final String name;
    Value(String name) { this.name = name; }
    public void valueBound(SipSessionBindingEvent e) { EVENTS.add(of(e.getSession()) + name + " bound"); }
    public void valueUnbound(SipSessionBindingEvent e) { EVENTS.add(of(e.getSession()) + name + " unbound"); }
    public void valueBound(SipApplicationSessionBindingEvent e) { EVENTS.add(of(e.getApplicationSession()) + name + " bound"); }
    public void valueUnbound(SipApplicationSessionBindingEvent e) { EVENTS.add(of(e.getApplicationSession()) + name + " unbound"); }
    public void valueBound(AttributeStoreBindingEvent<InviteBranch> e) { EVENTS.add(of(e.getSource()) + name + " bound"); }
    public void valueUnbound(AttributeStoreBindingEvent<InviteBranch> e) { EVENTS.add(of(e.getSource()) + name + " unbound"); }
  }

  /**
   * Public, with an implied no-argument constructor, because the container creates it from the
   * class name in sip.xml. `sessionReadyToInvalidate` records nothing, so it never shows up in the
   * expected lists.
   */
  public static class Listener implements SipSessionAttributeListener, SipApplicationSessionAttributeListener,
      AttributeStoreListener<InviteBranch>, SipSessionListener {
    public void sessionCreated(SipSessionEvent e) { EVENTS.add(of(e.getSession()) + "created"); }
    public void sessionDestroyed(SipSessionEvent e) { EVENTS.add(of(e.getSession()) + "destroyed"); }
    public void sessionReadyToInvalidate(SipSessionEvent e) { }
    public void attributeAdded(SipSessionBindingEvent e) { EVENTS.add(of(e.getSession()) + "added " + e.getName()); }
    public void attributeReplaced(SipSessionBindingEvent e) { EVENTS.add(of(e.getSession()) + "replaced " + e.getName()); }
    public void attributeRemoved(SipSessionBindingEvent e) { EVENTS.add(of(e.getSession()) + "removed " + e.getName()); }
    public void attributeAdded(SipApplicationSessionBindingEvent e) { EVENTS.add(of(e.getApplicationSession()) + "added " + e.getName()); }
    public void attributeReplaced(SipApplicationSessionBindingEvent e) { EVENTS.add(of(e.getApplicationSession()) + "replaced " + e.getName()); }
    public void attributeRemoved(SipApplicationSessionBindingEvent e) { EVENTS.add(of(e.getApplicationSession()) + "removed " + e.getName()); }
    public void attributeAdded(AttributeStoreBindingEvent<InviteBranch> e) { EVENTS.add(of(e.getSource()) + "added " + e.getName()); }
    public void attributeReplaced(AttributeStoreBindingEvent<InviteBranch> e) { EVENTS.add(of(e.getSource()) + "replaced " + e.getName()); }
    public void attributeRemoved(AttributeStoreBindingEvent<InviteBranch> e) { EVENTS.add(of(e.getSource()) + "removed " + e.getName()); }
  }

  @Test
  @Timeout(60)
  void boundValuesAndDeclaredListenersHearOfSetReplaceAndRemove(@TempDir Path dir) throws Exception {
    // The layout is attrs/WEB-INF/sip.xml. The app-name `attrs` is the name the context is looked
    // up by below.
    Path app = Files.createDirectories(dir.resolve("attrs/WEB-INF"));
    Files.writeString(app.resolve("sip.xml"), "<sip-app xmlns=\"http://www.jcp.org/xml/ns/sipservlet\""
        + " xmlns:javaee=\"http://java.sun.com/xml/ns/javaee\" version=\"1.1\"><app-name>attrs</app-name>"
        + "<listener><javaee:listener-class>" + Listener.class.getName() + "</javaee:listener-class></listener>"
        + "</sip-app>");
    // The extra directory argument deploys the application that declares `Listener`.
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0, dir.resolve("attrs").toFile());
    try {
      CanaryServer server = SipServer.theOne().getSipService().getSipServer();
      // The factory is bound to the deployed application's context, so its sessions report to that
      // application's listener.
      SipFactoryImpl factory = new SipFactoryImpl(server.getCanaryContextByDeployedName("attrs"),
          server.getTransactionManager());
      SipApplicationSessionImpl sasImpl = factory.createApplicationSession();
      // Wrapping in the adapter makes the events' sources the facades the application would see,
      // which is what `of` tags.
      SipApplicationSession sas = SipApplicationSessionAdapter.wrapImpl(sasImpl);
      sas.setAttribute("a", new Value("v1"));
      sas.setAttribute("a", new Value("v2"));
      sas.removeAttribute("a");
      // On the application session, a first set binds and then adds. A replace unbinds the old
      // value and reports `removed`, then binds the new value and reports `replaced`. A remove
      // unbinds and reports `removed`.
      assertEquals(List.of("sas v1 bound", "sas added a", "sas v1 unbound", "sas removed a", "sas v2 bound",
          "sas replaced a", "sas v2 unbound", "sas removed a"), EVENTS);
      EVENTS.clear();
      // as a servlet would, with the call state held: a session not yet used is not kept past it
      CallStateManager.LockResult lr = server.getCallStateManager().enter(sasImpl.getCallState().getCallId());
      try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
        // The peer socket gives a real address that never answers, so the INVITE stays
        // outstanding.
        SipServletRequestImpl invite = factory.createRequest(sasImpl, "INVITE", "<sip:a@127.0.0.1>",
            "<sip:b@127.0.0.1:" + peer.getLocalPort() + ">");
        SipSession ss = SipSessionAdapter.wrapImpl(invite.getSessionImpl());
        Value v1 = new Value("v1");
        ss.setAttribute("a", v1);
        ss.setAttribute("a", v1);                        // the same value: not bound again
        ss.setAttribute("a", new Value("v2"));
        ss.removeAttribute("a");
        // Creating the request creates the session, which the session listener hears first. On a
        // SIP session, setting the same value again still reports `replaced`. A replace with a new
        // value binds the new one before unbinding the old one, and reports no `removed`.
        assertEquals(List.of("ss created", "ss v1 bound", "ss added a", "ss replaced a", "ss v2 bound", "ss v1 unbound",
            "ss replaced a", "ss v2 unbound", "ss removed a"), EVENTS);
        EVENTS.clear();
        // the INVITE branch, an attribute store while its INVITE goes on (the peer does not answer)
        assertNull(ss.getActiveInviteBranch());
        invite.send();
        InviteBranch ib = ss.getActiveInviteBranch();
        ib.setAttribute("a", new Value("v1"));
        ib.setAttribute("a", new Value("v2"));
        ib.removeAttribute("a");
        // The branch reports the same order as the application session, including `removed` on a
        // replace.
        assertEquals(List.of("ib v1 bound", "ib added a", "ib v1 unbound", "ib removed a", "ib v2 bound",
            "ib replaced a", "ib v2 unbound", "ib removed a"), EVENTS);
        EVENTS.clear();
        ss.invalidate();
        // The attribute was already removed, so invalidation raises only the session listener's
        // `destroyed`.
        assertEquals(List.of("ss destroyed"), EVENTS);
      } finally {
        lr.leave();
      }
    } finally {
      host.stop();
    }
  }
}
