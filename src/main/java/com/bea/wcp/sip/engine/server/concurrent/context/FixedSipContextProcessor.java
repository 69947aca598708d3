/*
 * Builds a context setup processor whose contexts come from values fixed when it is constructed,
 * not from the thread that submits the work. The component invocation context is created from the
 * given application, module and component names. The class loader, JNDI, security and work area
 * providers are subclasses whose save always returns one handle made in their constructor. Those
 * handles carry a default cache key made from the current invocation's key prefix plus a
 * per-context suffix. The constructor passes null to each of these four providers, so each handle
 * gets a null primary key and resolves only through that default key.
 */
package com.bea.wcp.sip.engine.server.concurrent.context;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.concurrent.utils.ConcurrentUtils;

import java.util.Map;

import javax.naming.Context;

import weblogic.security.subject.AbstractSubject;
import weblogic.workarea.spi.WorkContextMapInterceptor;

import wlss.repackaged.weblogic.invocation.ComponentInvocationContext;
import wlss.repackaged.weblogic.invocation.ComponentInvocationContextManager;
import wlss.repackaged.weblogic.work.concurrent.context.FixedContextProcessor;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;

public class FixedSipContextProcessor extends SipContextSetupProcessor{

  private static final long serialVersionUID = 4893120539485836464L;

  /**
   * Must run while a component invocation context is current, because each fixed provider's
   * constructor calls getKeyPrefix.
   */
  public FixedSipContextProcessor(int concurrentType,
      String appId, String moduleId, String compName, CanaryContext canaryCtx){
    super(concurrentType,
      new FixedContextProcessor.FixedCICProvider(ComponentInvocationContextManager.getInstance().createComponentInvocationContext(appId, moduleId, compName)),
      new FixedSipClassLoaderProvider(null),
      new FixedSipJndiProvider(null),
      new FixedSipSecurityProvider(null),
      new FixedSipWorkAreaProvider(null),
      new SipApplicationSessionContextProvider(canaryCtx));
  }
  
  /**
   * Combines the application id, module name and partition name of the current invocation through
   * ConcurrentUtils.genKey, so that default keys differ between applications and partitions.
   */
  private static String getKeyPrefix() {
    ComponentInvocationContextManager manager = ComponentInvocationContextManager.getInstance();
    ComponentInvocationContext invocation = manager.getCurrentComponentInvocationContext();
    String keyPrefix =
        ConcurrentUtils.genKey(invocation.getApplicationId(), invocation.getModuleName(), invocation.getPartitionName());
    return keyPrefix;
  }

  /**
   * Replaces the JNDI context captured at submission with a handle built once, keyed by the cache
   * entry for the given context if there is one.
   */
  public static class FixedSipJndiProvider extends SipJndiContextProvider{

    private static final long serialVersionUID = 3042618630811785668L;
    
    private SipJndiContextHandle jndiHandle;
    
    protected FixedSipJndiProvider(Context context) {
      if(context != null){
        // The context is stored in ContextCache, and only the returned key is kept in the handle.
        String key = ContextCache.putContext(context);
        jndiHandle = new SipJndiContextHandle(key, getKeyPrefix()+"SIP_CONTEXT_JNDI");
      } else {
        jndiHandle = new SipJndiContextHandle(null, getKeyPrefix()+"SIP_CONTEXT_JNDI");
      }
    }
    
    @Override
    public ContextHandle save(Map<String, String> executionProperties) {
      return jndiHandle;
    }
    
    @Override
    public int getConcurrentObjectType() {
      return -1;
    }
  }

  /**
   * Fixed class loader handle: with a null loader the handle has no primary key, and
   * getContextClassLoader falls back to looking up the default key.
   */
  public static class FixedSipClassLoaderProvider extends SipClassLoaderContextProvider{

    private static final long serialVersionUID = -1766674487382031676L;
    
    private SipClassLoaderHandle clHandle;
    
    public FixedSipClassLoaderProvider(ClassLoader cl) {
      if(cl != null){
        String key = ContextCache.putContext(cl);
        clHandle = new SipClassLoaderHandle(key,  getKeyPrefix()+"SIP_CONTEXT_CLASSLOADER");
      } else {
        clHandle = new SipClassLoaderHandle(null,  getKeyPrefix()+"SIP_CONTEXT_CLASSLOADER");
      }
    }
    
    @Override
    public ContextHandle save(Map<String, String> executionProperties) {
      return clHandle;
    }
    
    @Override
    public int getConcurrentObjectType() {
      return -1;
    }
  }

  /**
   * Fixed security handle, built on the same pattern: a cached subject's key when a subject is
   * given, otherwise only the default key.
   */
  public static class FixedSipSecurityProvider extends SipSecurityContextProvider{

    private static final long serialVersionUID = -8969298043869527074L;
    
    private SipSecurityContextHandle securityHandle;
    
    protected FixedSipSecurityProvider(AbstractSubject subject) {
      if(subject != null) {
        String key = ContextCache.putContext(subject);
        securityHandle = new SipSecurityContextHandle(key, getKeyPrefix()+"SIP_CONTEXT_SECURITY");
      } else {
        securityHandle = new SipSecurityContextHandle(null, getKeyPrefix()+"SIP_CONTEXT_SECURITY");
      }
    }
    
    @Override
    public ContextHandle save(Map<String, String> executionProperties) {
      return securityHandle;
    }
    
    @Override
    public int getConcurrentObjectType() {
      return -1;
    }
  }

  /**
   * Fixed work area handle, built on the same pattern for a work context map interceptor.
   */
  public static class FixedSipWorkAreaProvider extends SipWorkAreaContextProvider{

    private static final long serialVersionUID = 6407940658319823943L;
    
    private SipWorkAreaContextHandle waHandle;
    
    protected FixedSipWorkAreaProvider(WorkContextMapInterceptor map) {
      if(map != null) {
        String key = ContextCache.putContext(map);
        waHandle = new SipWorkAreaContextHandle(key, getKeyPrefix()+"SIP_CONTEXT_WORKAREA");
      } else {
        waHandle = new SipWorkAreaContextHandle(null, getKeyPrefix()+"SIP_CONTEXT_WORKAREA");
      }
    }
    
    @Override
    public ContextHandle save(Map<String, String> executionProperties) {
      return waHandle;
    }
    
    @Override
    public int getConcurrentObjectType() {
      return -1;
    }
  }
}
