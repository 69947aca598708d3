/*
 * Holds one module's deployment objects, read from servlet context attributes once at
 * construction. Construction also registers the Diameter protocol with the context and keeps the
 * returned ProtocolSessionObserver, so each new instance registers once more.
 */
package com.bea.wcp.diameter.extension;

import com.bea.wcp.diameter.Node;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.spi.ProtocolSessionObserver;
import com.bea.wcp.sip.engine.server.spi.SipServletContext;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.ServletContext;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipSessionsUtil;

final class ModuleEnvironment {

  private static final String PROTOCOL = "com.oracle.occas.diameter";
  
  private final String moduleName;
  private final CanaryContext context;
  private final SipFactory factory;
  private final SipSessionsUtil sipSessionsUtil;
  private final Node node;
  private final BeanManager bm;
  private final ClassLoader classLoader;
  private final ProtocolSessionObserver observer;

  ModuleEnvironment(ServletContext context, BeanManager bm) {
    // The context must be both a CanaryContext and a SipServletContext; otherwise the casts here
    // and below throw ClassCastException.
    this.context = (CanaryContext) context;
    // The module name read here becomes the key under which ModuleFinder stores this environment.
    this.moduleName = (String) context.getAttribute("sip.application.name");
    this.factory = (SipFactory) context.getAttribute("javax.servlet.sip.SipFactory");
    this.sipSessionsUtil = (SipSessionsUtil) context.getAttribute("javax.servlet.sip.SipSessionsUtil");
    this.node = (Node) context.getAttribute("com.bea.wcp.diameter.Node");
    this.bm = bm;
    this.classLoader = context.getClassLoader();
    // Registration happens during construction, so merely creating an instance has this side
    // effect.
    this.observer = ((SipServletContext) context).register(PROTOCOL);
  }

  CanaryContext getContext(){
    return context;
  }

  String getModuleName(){
    return moduleName;
  }

  SipFactory getFactory() {
    return factory;
  }

  SipSessionsUtil getSipSessionsUtil() {
    return sipSessionsUtil;
  }

  BeanManager getBeanManager() {
    return bm;
  }

  ClassLoader getClassLoader() {
    return classLoader;
  }

  Node getNode() {
    return node;
  }

  ProtocolSessionObserver getObserver() {
    return observer;
  }
  
  
}
