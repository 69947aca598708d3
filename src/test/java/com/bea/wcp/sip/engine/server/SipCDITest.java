package com.bea.wcp.sip.engine.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.lang.reflect.Proxy;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ContextNotActiveException;
import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.annotation.SipApplicationSessionScoped;
import javax.servlet.sip.annotation.SipInvocationScoped;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.sip.host.SipHost;

class SipCDITest {

  @SipApplicationSessionScoped
  public static class Tally implements Serializable {
    int n;
    public int next() { return ++n; }
  }

  @SipInvocationScoped
  public static class Step {
    static int destroyed;
    int n;
    public int next() { return ++n; }
    @PreDestroy void gone() { destroyed++; }
  }

  @Test
  @Timeout(60)
  void sipScopesRunInWeldThroughTheExtension() throws Exception {
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    WeldContainer weld = new Weld().addBeanClasses(Tally.class, Step.class).initialize();
    try {
      CanaryServer server = SipService.getService().getSipServer();
      CanaryContext cc = server.getDefaultContext();
      CallStateManager csm = server.getCallStateManager();
      CallState cs = csm.lockAndGetCallState("cdi-1@127.0.0.1");
      SipApplicationSessionImpl sas1, sas2;
      try {
        sas1 = new SipApplicationSessionImpl(cc, cs);
        sas2 = new SipApplicationSessionImpl(cc, cs);
      } finally {
        csm.putAndUnlockCallState(cs);
      }
      Tally tally = weld.select(Tally.class).get();
      assertThrows(ContextNotActiveException.class, tally::next);
      assertEquals(1, inScope(sas1, tally));
      assertEquals(2, inScope(sas1, tally));
      assertEquals(1, inScope(sas2, tally));
      SipApplicationSessionScopeContext.pushScopeEnv(sas2);
      try {
        assertEquals(sas2.getId(), weld.select(SipApplicationSession.class).get().getId());
      } finally {
        SipApplicationSessionScopeContext.popScopeEnv();
      }

      // a deployed application's context, as far as the scope's end asks it (its BeanManager)
      BeanManager bm = weld.select(BeanManager.class).get();
      CanaryContext app = (CanaryContext) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] { CanaryContext.class }, (p, m, a) -> m.getName().equals("getBeanManager") ? bm : null);
      Step step = weld.select(Step.class).get();
      SipInvocationScopedContext.trytoActivate();
      assertEquals(1, step.next());
      assertEquals(2, step.next());
      SipInvocationScopedContext.destroy(app);
      assertEquals(1, Step.destroyed);
      SipInvocationScopedContext.trytoActivate();
      assertEquals(1, step.next());
      SipInvocationScopedContext.destroy(app);
      assertThrows(ContextNotActiveException.class, step::next);
    } finally {
      weld.shutdown();
      host.stop();
    }
  }

  private static int inScope(SipApplicationSessionImpl sas, Tally tally) {
    SipApplicationSessionScopeContext.pushScopeEnv(sas);
    try {
      return tally.next();
    } finally {
      SipApplicationSessionScopeContext.popScopeEnv();
    }
  }
}
