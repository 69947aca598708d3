/*
 * Moves the work-area contexts of a submitting thread onto the thread that runs a task, and puts
 * that thread's own contexts back afterwards. save copies the caller's thread contexts into a
 * handle, which registers them in ContextCache. setup suspends the running thread's contexts,
 * restores the saved ones and returns a handle around the suspended set. reset resumes the set
 * held by the handle it receives.
 */
package com.bea.wcp.sip.engine.server.concurrent.context;

import java.util.Map;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;
import weblogic.workarea.WorkContextHelper;
import weblogic.workarea.spi.WorkContextMapInterceptor;

import wlss.repackaged.weblogic.work.concurrent.context.WorkAreaContextProvider;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;

public    class SipWorkAreaContextProvider extends WorkAreaContextProvider {

  private static final long serialVersionUID = -1439994732773444004L;
  private static final DebugCategory DEBUG = Debug.getCategory("wlss.concurrent");

  /**
   * One interceptor, taken from the work-context helper at class load, serves save, setup and
   * reset alike.
   */
  protected static final WorkContextMapInterceptor interceptor = WorkContextHelper.getWorkContextHelper().getInterceptor();

  private static final SipWorkAreaContextProvider workAreaCP = new SipWorkAreaContextProvider();

  
  protected SipWorkAreaContextProvider() {
  }
  
  public static SipWorkAreaContextProvider getInstance(){
    return workAreaCP;
  }

  @Override
  public ContextHandle save(Map<String, String> executionProperties) {
    return new SipWorkAreaContextHandle(interceptor.copyThreadContexts(2));
  }


  @Override
  public ContextHandle setup(ContextHandle contextHandle) {

  	if(!(contextHandle instanceof SipWorkAreaContextHandle)){
      //ignore
      if(DEBUG.isEnabled()){
    	com.bea.wcp.sip.util.Debug.say("skip WorkArea setup: "+contextHandle);
      }
      return null;
    }
  	
  	SipWorkAreaContextHandle handle = (SipWorkAreaContextHandle) contextHandle;
    WorkContextMapInterceptor savedWorkArea = null;
   
        // Suspending before restoring keeps the running thread's own contexts; they go into the
        // returned handle so reset can bring them back.
        savedWorkArea = interceptor.suspendThreadContexts();
        interceptor.restoreThreadContexts(handle.getWorkArea());

  	return  new SipWorkAreaContextHandle(savedWorkArea);
  	
  }

  @Override
  public void reset(ContextHandle contextHandle) {

    if(!(contextHandle instanceof SipWorkAreaContextHandle)){
      //ignore
      if(DEBUG.isEnabled()){
    	com.bea.wcp.sip.util.Debug.say("skip WorkArea reset: "+contextHandle);
      }
      return ;
    }
    
    SipWorkAreaContextHandle handle = (SipWorkAreaContextHandle) contextHandle;
    // reset must be given the handle returned by setup, because it resumes that handle's work
    // area; the handle from save would put the captured contexts back instead of the thread's own.
    interceptor.resumeThreadContexts(handle.getWorkArea());
    
  }

  @Override
  public String getContextType() {
  	return "workarea";
  }

  @Override
  public int getConcurrentObjectType() {
  	return 13;
  }

  
  public static class SipWorkAreaContextHandle implements ContextHandle {

    private static final long serialVersionUID = 5575492547679332901L;
    
    private String cachekey=null;
    private String defaultCacheKey =null;
    private transient WorkContextMapInterceptor workArea;

  
    public SipWorkAreaContextHandle(WorkContextMapInterceptor workArea) {
    		this.workArea  = workArea;
        cachekey = ContextCache.putContext(workArea);
    }
    
    public WorkContextMapInterceptor getWorkArea(){
    	// The work area is transient; when absent it is looked up by cachekey and then the default
    	// key, and it stays null unless the cached object is a WorkContextMapInterceptor.
    	if(workArea==null){
        Object obj = ContextCache.getContext(cachekey);
        if(obj==null && defaultCacheKey!=null){
        	obj = ContextCache.getContext(defaultCacheKey);
        }
        
        if(obj instanceof WorkContextMapInterceptor){
        	workArea = (WorkContextMapInterceptor) obj;
        }
    	}
    	
      return workArea;
    }
     
	/**
	 * Builds a handle from cache keys alone, so getWorkArea finds the work area later.
	 */
	public SipWorkAreaContextHandle(String key, String defaultKey) {
	        	cachekey = key;
	        	defaultCacheKey = defaultKey;      
	    }
   
  }
}
