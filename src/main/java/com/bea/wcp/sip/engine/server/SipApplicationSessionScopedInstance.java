/*
 * Keeps a CDI-created bean instance together with the CreationalContext it was made with, in a
 * holder that implements Serializable.
 */
package com.bea.wcp.sip.engine.server;

import java.io.Serializable;

import javax.enterprise.context.spi.CreationalContext;

public class SipApplicationSessionScopedInstance <T> implements Serializable{

  private CreationalContext<T> ctx;

  private T instance;

  SipApplicationSessionScopedInstance(CreationalContext<T> cc, T i) {
    ctx = cc;
    instance = i;
  }

  public final CreationalContext<T> getCtx() {
    return ctx;
  }

  public final T getInstance() {
    return instance;
  }
}
