/*
 * Creates SIP servlets, servlet POJOs and listeners through the application's CDI injection
 * container, falling back to the superclass's creation when the container yields nothing. The
 * constructor finds the container and the web application module through the context's HTTP
 * servlet context, and fails deployment if either is missing. It then builds one
 * InjectionBeanCreator keyed by the module id, which all create methods share.
 */
package com.bea.wcp.sip.engine.server;

import com.oracle.injection.InjectionContainer;
import com.oracle.injection.integration.utils.InjectionBeanCreator;

import java.util.EventListener;

import javax.servlet.sip.SipServlet;

import weblogic.application.ApplicationContextInternal;
import weblogic.j2ee.injection.PitchforkContext;
import weblogic.management.DeploymentException;
import weblogic.servlet.internal.WebAppModule;
import weblogic.servlet.internal.WebAppServletContext;

public class SipCDIComponentContributer extends SipComponentContributor {

  /**
   * Found in the application context under the InjectionContainer class name.
   */
  private final InjectionContainer m_injectionContainer;
  private final WebAppModule       m_webAppModule;

  private InjectionBeanCreator injectionBeanCreator;

  public SipCDIComponentContributer(CanaryContextImpl context,
                                         PitchforkContext pfc)
                                                              throws DeploymentException {
    super(context, pfc);

    InjectionContainer injectionContainer = getInjectionContainer(context);
    WebAppModule webAppModule = getWebAppModule(context);
    if (injectionContainer == null) {
      throw new DeploymentException(
          "InjectionContainer instance should not be null");
    }

    if (webAppModule == null) {
      throw new DeploymentException(
          "WebAppModule instance should not be null");
    }
    m_injectionContainer = injectionContainer;
    m_webAppModule = webAppModule;

    // The module id scopes bean lookups to this web application.
    setInjectionBeanCreator(new InjectionBeanCreator(injectionContainer,
        m_webAppModule.getId()));
  }

  @Override
  public void initialize() throws DeploymentException {
    if (m_injectionContainer == null) {
      throw new DeploymentException(
          "InjectionContainer instance should not be null");
    }
    super.initialize();
  }

  /**
   * Three-step fallback: an existing bean for the class name, then a new bean instance, then the
   * superclass's plain creation; the first non-null result wins. The cast means a bean of another
   * type raises ClassCastException.
   */
  @Override
  public SipServlet createServletInstance(String className) throws IllegalAccessException,
                                                       ClassNotFoundException,
                                                       InstantiationException {
    // try the bean container first
    SipServlet sipServlet = (SipServlet) injectionBeanCreator.getBean(className);
    if (sipServlet == null){
      sipServlet = (SipServlet) injectionBeanCreator.newBeanInstance(className);
    }
    if (sipServlet == null){
      sipServlet =  super.createServletInstance(className);     
    }
    return sipServlet;
  }

  /**
   * Same order as for servlets but with no cast, so any object type can be returned.
   */
  @Override
  public Object createServletPOJO(String className) throws IllegalAccessException,
                                                   ClassNotFoundException,
                                                   InstantiationException {
    // try the bean container first
    Object servletPOJO = injectionBeanCreator.getBean(className);
    if (servletPOJO == null)
      servletPOJO = injectionBeanCreator.newBeanInstance(className);
    if (servletPOJO == null)
      servletPOJO = super.createServletPOJO(className);
    return servletPOJO;
  }
  
  /**
   * Same order, with the result cast to EventListener.
   */
  @Override
  public EventListener createSipListenerInstance(String className) throws IllegalAccessException,
                                                   ClassNotFoundException,
                                                   InstantiationException {
    // try the bean container first
    EventListener eventListener = (EventListener)injectionBeanCreator.getBean(className);
    if (eventListener == null)
      eventListener = (EventListener)injectionBeanCreator.newBeanInstance(className);
    if (eventListener == null) {
      eventListener = super.createSipListenerInstance(className);
    }
    return eventListener;
  }

  @Override
  public void notifyPreDestroy(Object obj) {
    super.notifyPreDestroy(obj);

  }

  public InjectionBeanCreator getInjectionBeanCreator() {
    return injectionBeanCreator;
  }

  /**
   * Package-private, so only code in this package can replace the creator.
   */
  void setInjectionBeanCreator(InjectionBeanCreator injectionBeanCreator) {
    this.injectionBeanCreator = injectionBeanCreator;
  }
  
  private InjectionContainer getInjectionContainer(CanaryContextImpl context) {

    // The cast requires the HTTP context to be a WebLogic WebAppServletContext.
    WebAppServletContext httpCtx = (WebAppServletContext) context.getHttpContext();
    ApplicationContextInternal appCtx = httpCtx.getApplicationContext();
    // Null when the application has no container registered; the constructor turns that into a
    // DeploymentException.
    InjectionContainer injectionContainer = (InjectionContainer) appCtx
        .getUserObject(InjectionContainer.class.getName());
    
    return injectionContainer;
  }

  private WebAppModule getWebAppModule(CanaryContextImpl context) {
    WebAppServletContext httpCtx = (WebAppServletContext) context.getHttpContext();
    return httpCtx.getWebAppModule();
  }

}
