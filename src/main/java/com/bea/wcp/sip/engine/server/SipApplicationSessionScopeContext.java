/*
 * Provides a CDI context for the SIP application session scope. The current session is held per
 * thread on a stack, so a nested push hides the outer session until it is popped. pushScopeEnv and
 * popScopeEnv must be paired: the stack is created on the first push and removed from the
 * ThreadLocal when it empties. destroy relies on that pairing to make a session current while its
 * scoped instances are cleared.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.naming.ContextUtil;

import java.lang.annotation.Annotation;
import java.util.Stack;

import javax.servlet.sip.annotation.SipApplicationSessionScoped;

public class SipApplicationSessionScopeContext extends AbstractSipCDIScopedContext {

  /**
   * The scope is active only while this thread's stack is non-empty.
   */
  private static final ThreadLocal<Stack<SipCDIScopedInstanceStore>> SCOPE_ENV = new ThreadLocal<Stack<SipCDIScopedInstanceStore>>();

  public final Class<? extends Annotation> getScope() {
    return SipApplicationSessionScoped.class;
  }

  public final boolean isActive() {
    if(SCOPE_ENV.get() == null 
        || SCOPE_ENV.get().empty()) {
      return false;
    }
    return true;
  }

  public static void destroy(CanaryContext cc, SipApplicationSessionImpl sasImpl) {

    // Skipped for the default context. Otherwise the context's environment and the session are
    // pushed, the session's store is cleared, and both are popped in reverse order in finally, so
    // a failing clear still restores the thread.
    if (!cc.isDefaultContext()) {
      Thread thread = Thread.currentThread();
      ClassLoader cl = cc.pushEnvironment(thread);    //push context environment
      SipApplicationSessionScopeContext.pushScopeEnv(sasImpl);
      try {
        SipApplicationSessionScopeContext.clearCxt(SCOPE_ENV.get().peek(), cc);
      }
      finally {
        SipApplicationSessionScopeContext.popScopeEnv();
        ContextUtil.popEnvironment(thread, cl);
      }          
    }
  }

  public static void pushScopeEnv(SipApplicationSessionImpl s) {
    if(SCOPE_ENV.get() == null) {
      SCOPE_ENV.set(new Stack<SipCDIScopedInstanceStore>());
    }
    SCOPE_ENV.get().push(s);
  }

  /**
   * Assumes a matching push on this thread; the ThreadLocal is removed once the last entry is
   * popped.
   */
  public static void popScopeEnv() {
    SCOPE_ENV.get().pop();
    if(SCOPE_ENV.get().empty()) {
      SCOPE_ENV.remove();
    }
  }

  public static SipApplicationSessionImpl getApplicationSession() {
    if(SCOPE_ENV.get() != null && !SCOPE_ENV.get().isEmpty()) {
      return (SipApplicationSessionImpl)SCOPE_ENV.get().peek();
    }
    return null;
  }

  @Override
  ThreadLocal<Stack<SipCDIScopedInstanceStore>> getThreadLocal() {
    return SCOPE_ENV;
  }
}
