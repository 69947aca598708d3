/*
 * Implements dynamic servlet registration for SIP servlets on top of a single ServletInit record.
 * That record either comes in ready-made or is built from a new ServletBean and added to the
 * deployment descriptor's servlet list. Getters read straight from the ServletInit. Mutators for
 * init parameters, load-on-startup and run-as role first call checkContextStatus, so they only
 * work before the CanaryContext reports itself initialized. HTTP-only features such as URL
 * mappings, async support, security constraints and multipart config always throw
 * UnsupportedOperationException.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.descriptor.SipAppBean;
import com.bea.wcp.sip.engine.server.setup.ServletInit;
import com.bea.wcp.sip.engine.server.setup.SipDeploymentDescriptor;
import com.bea.wcp.sip.engine.server.setup.TagRunAs;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletSecurityElement;

import weblogic.descriptor.BasicDescriptorManager;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.DescriptorManager;
import weblogic.descriptor.SecurityService;
import weblogic.descriptor.internal.DescriptorImpl;
import weblogic.j2ee.descriptor.RunAsBean;
import weblogic.j2ee.descriptor.RunAsBeanImpl;
import weblogic.j2ee.descriptor.ServletBean;

public class ServletRegistrationImpl implements ServletRegistration.Dynamic {

  /**
   * May be null, in which case checkContextStatus never blocks a mutation.
   */
  private final CanaryContext context;

  /**
   * The one record every getter and setter reads or writes; when built by the first constructor it
   * is the same object placed in the descriptor's servlet list.
   */
  private final ServletInit svletInit;

  public ServletRegistrationImpl(CanaryContext context,
      SipDeploymentDescriptor dd,
      String servletName,
      String className,
      Servlet servletInstance) {
    super();
    this.context = context;
    // Building the ServletInit also registers it in dd, so constructing a registration changes the
    // descriptor.
    this.svletInit = createServletInit(dd, servletName, className, servletInstance);
  }

  /**
   * Wraps an existing ServletInit without adding anything to a descriptor.
   */
  public ServletRegistrationImpl(CanaryContext context,
                                 ServletInit init) { 
    this.context  = context;
    this.svletInit = init;
  }

  private ServletInit createServletInit(SipDeploymentDescriptor dd,
      String servletName,
      String className,
      Servlet servletInstance) {
    SipAppBean bean = dd.getSipAppBean();
    
    ServletBean svletBean = bean.createServlet();
    svletBean.setServletName(servletName);
    svletBean.setServletClass(className);
    // The bean starts with load-on-startup "-1" and an empty description.
    svletBean.setLoadOnStartup("-1");
    svletBean.setDescriptions(new String[]{""});
    
    ServletInit svltInit = new ServletInit(svletBean, servletInstance);
    // Adding it to getServlets is what lets descriptor lookups, such as the main-servlet check in
    // SipApplicationConfigurationImpl, find this servlet by name.
    dd.getServlets().add(svltInit);
    return svltInit;
  }

  public final Set<String> addMapping(String... urlPatterns) {
    throw new UnsupportedOperationException("addMapping is not supported" +
                                            " for SIP servlet");
  }

  public final Collection<String> getMappings() {
    throw new UnsupportedOperationException("getMappings is not supported" +
                                            " for SIP servlet");
  }

  public final String getRunAsRole() {
    // Null when no run-as role has been recorded for this servlet.
    if(svletInit.getRunAs() != null){
      return svletInit.getRunAs().getRoleName();
    }
    return null;
  }

  public final String getName() {
    return svletInit.getServletName();
  }

  public final String getClassName() {
    return svletInit.getServletClass();
  }

  public void setClassName(String className) {
    svletInit.setServletClass(className);
  }

  public ServletInit getServletInit() {
    return svletInit;
  }
   
  public final boolean setInitParameter(String name, String value) {
    checkContextStatus();
    if(name == null || value == null){
      throw new IllegalArgumentException("Init parameters can't be null");
    }
    // An existing name is left untouched and false is returned; setting "a" to "1" and then to "2"
    // keeps "1".
    if(svletInit.getInitParams().getString(name) != null){
      return false;
    }
    svletInit.getInitParams().setString(name, value);
    return true;
  }

  public final String getInitParameter(String name) {
    return svletInit.getInitParams().getString(name);
  }

  /**
   * All-or-nothing. The first loop only validates entries and collects names already present; the
   * second loop writes only when none were present. A null key or value throws before anything is
   * written. Example: with "x" already set, passing {x, y} returns {x} and y is not added. An
   * empty map returns an empty set.
   */
  public final Set<String> setInitParameters(Map<String, String> initParameters) {
    checkContextStatus();
    
    Set<String> existedParameterSet = new HashSet<String>();
    for(Map.Entry<String, String> parametersEntry: initParameters.entrySet()){
      if(parametersEntry.getKey() == null || parametersEntry.getValue() == null){
        throw new IllegalArgumentException("Init parameters can't be null");
      }
      if(this.getInitParameter(parametersEntry.getKey()) != null){
        existedParameterSet.add(parametersEntry.getKey());
      }
    }
    if(existedParameterSet.isEmpty()){
      for(Map.Entry<String, String> parametersEntry: initParameters.entrySet()){
        // Each call repeats the context and null checks; its false result cannot occur here
        // because clashes were ruled out above.
        this.setInitParameter(parametersEntry.getKey(), parametersEntry.getValue());
      }
    }
    return existedParameterSet;
  }

  public final Map<String, String> getInitParameters() {
    return svletInit.getInitParams().getMap();
  }

  public final void setAsyncSupported(boolean isAsyncSupported) {
    throw new UnsupportedOperationException("setAsyncSupported is not supported" +
                                            " for SIP servlet");
  }

  public final void setLoadOnStartup(int loadOnStartup) {
    checkContextStatus();
    svletInit.setLoadOnStartup(loadOnStartup);
  }

  public final Set<String> setServletSecurity(ServletSecurityElement constraint) {
    throw new UnsupportedOperationException("setServletSecurity is not supported" +
                                            " for SIP servlet");
  }

  public final void setMultipartConfig(MultipartConfigElement multipartConfig) {
    throw new UnsupportedOperationException("setMultipartConfig is not supported" +
                                            " for SIP servlet");
  }

  public final void setRunAsRole(String roleName) {
    checkContextStatus();
    if(roleName == null){
      throw new IllegalArgumentException("role name can't be null");
    }
    // The RunAsBean is built as a standalone descriptor bean: beginConstruction and
    // endConstruction bracket its creation under a descriptor manager that uses this class's
    // loader.
    SecurityService securityService = DescriptorManager.SecurityServiceImpl.instance();
    BasicDescriptorManager bd =  new BasicDescriptorManager(getClass().getClassLoader(), false, securityService);
    DescriptorImpl.beginConstruction(true, bd);
    RunAsBean runas = new RunAsBeanImpl();
    DescriptorImpl.endConstruction((DescriptorBean) runas);
    // The role name is set only after construction has ended.
    runas.setRoleName(roleName);
    svletInit.setRunAs(new TagRunAs(runas));    
  }
  
  /**
   * Throws IllegalStateException once the context is initialized; with a null context nothing is
   * checked.
   */
  private void checkContextStatus(){
    if(context != null && context.isContextInitialized()){
      throw new IllegalStateException("ServletContext has already been initialized.");
    }
  }
  
  
}
