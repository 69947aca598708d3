/*
 * Carries the JNDI naming context of a submitting thread over to the thread that runs a task. save
 * wraps the caller's current context in a handle, which also stores it in ContextCache under a
 * string key. setup pushes that context onto the running thread, and reset pops it again. The
 * context field is transient, so a handle that was serialized or built from keys alone finds its
 * context again through ContextCache.
 */
package com.bea.wcp.sip.engine.server.concurrent.context;

import java.util.Map;

import javax.naming.Context;

import wlss.repackaged.weblogic.work.concurrent.context.DelegateAppContextHelper;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;

public class SipJndiContextProvider  implements ContextProvider
{

  private static final long serialVersionUID = 289747035741290580L;

  /**
   * Single shared instance handed out by getInstance; the package-private constructor keeps other
   * packages from making more.
   */
  private static final SipJndiContextProvider instance = new SipJndiContextProvider();
  
  SipJndiContextProvider(){
    //prevent outside initialization
  }

  public static SipJndiContextProvider getInstance(){
    return instance;
  }

  @Override
  public ContextHandle save(Map<String, String> executionProperties) {
    return new SipJndiContextHandle(DelegateAppContextHelper.getCurrentJndiContext());
  }

  @Override
  public ContextHandle setup(ContextHandle contextHandle) {

    if(!(contextHandle instanceof SipJndiContextHandle)){
      //ignore
      return null;
    }
    
    SipJndiContextHandle handle = (SipJndiContextHandle) contextHandle;

    
    // Each push here needs a later reset to pop it, since reset pops without reading the handle's
    // content.
    DelegateAppContextHelper.pushJndiContext(handle.getContext());
    
    // The returned handle holds no context; reset only checks its type before popping.
    return  new SipJndiContextHandle(null);
  }

  @Override
  public void reset(ContextHandle contextHandle) {
	
    if(!(contextHandle instanceof SipJndiContextHandle)){
      return;
    }
    
    DelegateAppContextHelper.popJndiContext();

  }

  @Override
  public String getContextType() {
    return "jndi";
  }

  @Override
  public int getConcurrentObjectType() {
    return  13;
  }

  
  public static class SipJndiContextHandle implements ContextHandle{

    private static final long serialVersionUID = -1982638106896099997L;
    
    private transient Context context;

    private String cacheKey=null;
    private String defaulCachetKey=null;
    
    public SipJndiContextHandle(Context context){
      this.context = context;
      cacheKey = ContextCache.putContext(context);
    }

    /**
     * Builds a handle from keys only, so the context is resolved on the first getContext call.
     */
    public SipJndiContextHandle(String key, String defaultKey) {
       cacheKey = key;
       defaulCachetKey = defaultKey;
    }


    public Context getContext() {
      // Lazy lookup: the cache key is tried first, then the default key; a cached object that is
      // not a Context leaves the result null.
      if(context==null){
        Object obj = null;
        if(cacheKey!=null){
          obj = ContextCache.getContext(cacheKey);
        }
        if(obj == null){
          obj = ContextCache.getContext(defaulCachetKey);
        }
        if(obj instanceof Context ){
          context = (Context) obj;
        }
      }
      return context;
    }
    
  }
  
}
