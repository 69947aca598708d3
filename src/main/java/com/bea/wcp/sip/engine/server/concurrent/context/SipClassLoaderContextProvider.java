/*
 * Carries the thread context class loader from the thread that submits a task to the thread that
 * runs it. save captures the current loader in a handle, and also stores it in ContextCache under
 * a key. setup installs the handle's loader and returns a new handle holding the loader it
 * replaced, which reset installs again. One shared instance is exposed through getInstance, and
 * the constructor is protected so subclasses can be fixed providers.
 */
package com.bea.wcp.sip.engine.server.concurrent.context;

import java.util.Map;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;

public class SipClassLoaderContextProvider implements ContextProvider{
  private static final long serialVersionUID = 2496845686486240441L;
  private static final DebugCategory DEBUG = Debug.getCategory("wlss.concurrent");
  
  private static final SipClassLoaderContextProvider instance = new SipClassLoaderContextProvider();
  protected SipClassLoaderContextProvider(){}
  
  public static SipClassLoaderContextProvider getInstance(){
    return instance;
  }
  
  public ContextHandle save(Map<String, String> executionProperties) {
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    return new SipClassLoaderHandle(contextClassLoader);
  }

  public ContextHandle setup(ContextHandle contextHandle) {
    if(!(contextHandle instanceof SipClassLoaderHandle)){
      if(DEBUG.isEnabled()){
        com.bea.wcp.sip.util.Debug.say("skip setupClassloader: "+contextHandle);
      }
      return null;
    }
    SipClassLoaderHandle sipClassloaderCtx = (SipClassLoaderHandle) contextHandle;
    // Example: the thread has loader A and the handle holds B; setup sets B and returns a handle
    // for A, and reset with that handle sets A again.
    ClassLoader saveClassLoader = null;            
    Thread thread = Thread.currentThread();
    saveClassLoader = thread.getContextClassLoader();
    thread.setContextClassLoader(sipClassloaderCtx.getContextClassLoader());
    
    return new SipClassLoaderHandle(saveClassLoader);
  }
  
  public void reset(ContextHandle contextHandle) {
    if(!(contextHandle instanceof SipClassLoaderHandle)){
      if(DEBUG.isEnabled()){
        com.bea.wcp.sip.util.Debug.say("skip resetClassloader: "+contextHandle);
      }
      return;
    }
    SipClassLoaderHandle sipClassloaderCtx = (SipClassLoaderHandle) contextHandle;
    Thread.currentThread().setContextClassLoader(sipClassloaderCtx.getContextClassLoader());
  }

  public String getContextType() {
    return "classloader";
  }
  
  @Override
  public int getConcurrentObjectType() {
    return 13;
  }
  
  public static class SipClassLoaderHandle implements ContextHandle{
    private static final long serialVersionUID = 6024286026313518667L;
    /**
     * Transient, so after serialization the loader is recovered lazily from ContextCache through
     * the keys.
     */
    private transient ClassLoader contextClassLoader;
    private String cacheKey = null;
    private String defaultCacheKey = null;
    
    public SipClassLoaderHandle(ClassLoader contextClassLoader){
      this.contextClassLoader = contextClassLoader;
      this.cacheKey = ContextCache.putContext(contextClassLoader);
    }
    
    /**
     * Used by fixed providers: no loader is given, and key may be null, leaving only the default
     * key.
     */
    public SipClassLoaderHandle(String key, String defaultKey){
      this.cacheKey = key;
      this.defaultCacheKey = defaultKey;
    }
    
    /**
     * Resolves the loader on first use: the primary key is tried first, then the default key. A
     * cached value that is not a ClassLoader is ignored, and null is returned. A resolved loader
     * is kept for later calls.
     */
    public ClassLoader getContextClassLoader() {
      if(contextClassLoader == null) {
        Object context = null;
        if(cacheKey != null)
          context = ContextCache.getContext(cacheKey);
        if(context == null && defaultCacheKey != null)
          context = ContextCache.getContext(defaultCacheKey);
        if(context instanceof ClassLoader) {
          contextClassLoader = (ClassLoader) context;
        }
      }
      return contextClassLoader;
    }
  }
}
