/*
 * Carries the security subject of the submitting thread over to the thread that runs a task. save
 * reads the current subject through the inherited subjectManager, setup pushes the handle's
 * subject, and reset pops it. Each of these calls passes the kernel identity obtained once at
 * class load. Handles of any other type are skipped and, when the wlss.concurrent debug category
 * is on, logged.
 */
package com.bea.wcp.sip.engine.server.concurrent.context;

import java.security.AccessController;
import java.util.Map;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.subject.AbstractSubject;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

import wlss.repackaged.weblogic.work.concurrent.context.SecurityContextProvider;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;

public class SipSecurityContextProvider extends SecurityContextProvider {

  private static final long serialVersionUID = -7866153803529072993L;
  private static final DebugCategory DEBUG = Debug.getCategory("wlss.concurrent");

  /**
   * Kernel identity fetched in a privileged block; the subject manager calls below take it as
   * their first argument.
   */
  private static final AuthenticatedSubject kernelId = (AuthenticatedSubject)AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

  private static final SipSecurityContextProvider securityCP = new SipSecurityContextProvider();

  SipSecurityContextProvider(){
    super();
  }

  public static SipSecurityContextProvider getInstance(){
    return securityCP;
  }

  @Override
  public ContextHandle save(Map<String, String> executionProperties) {
    return new SipSecurityContextHandle(subjectManager.getCurrentSubject(kernelId));
  }

  @Override
  public ContextHandle setup(ContextHandle contextHandle) {

  	if(!(contextHandle instanceof SipSecurityContextHandle)){
      //ignore
      if(DEBUG.isEnabled()){
    	com.bea.wcp.sip.util.Debug.say("skip Security setup: "+contextHandle);
      }
      return null;
    }

  	SipSecurityContextHandle handle = (SipSecurityContextHandle) contextHandle;
    // This push stays on the thread until reset pops it, so setup and reset must come in pairs.
    subjectManager.pushSubject(kernelId, handle.getSubject());

  	return  new SipSecurityContextHandle(null);
  }

  @Override
  public void reset(ContextHandle contextHandle) {

    if(!(contextHandle instanceof SipSecurityContextHandle)){
      //ignore
      if(DEBUG.isEnabled()){
    	com.bea.wcp.sip.util.Debug.say("skip Security reset: "+contextHandle);
      }
      return ;
    }

  	// Pops whatever subject is on top without reading the handle, so it undoes the most recent
  	// push made by setup.
  	subjectManager.popSubject(kernelId);

  }

  @Override
  public String getContextType() {
  	return "security";
  }

  @Override
  public int getConcurrentObjectType() {
  	return 13;
  }
  
  
  public static class SipSecurityContextHandle implements ContextHandle{

    private static final long serialVersionUID = 4894976683474638550L;

    private transient AbstractSubject subject ;

    private String cacheKey = null;
    private String defaultCacheKey = null;
    
    public SipSecurityContextHandle(AbstractSubject subject){
	  		this.subject = subject;
	  		cacheKey = ContextCache.putContext(subject);
		}
    
    public SipSecurityContextHandle(String key, String defaultKey){
    	cacheKey = key;
    	defaultCacheKey = defaultKey;
    }

    
    public AbstractSubject getSubject() {
    	if(subject==null){
    		// When no subject is held, the cache is asked by cacheKey and then, if that finds
    		// nothing and a default key exists, by the default key; an object that is not an
    		// AbstractSubject leaves the result null.
    		Object obj = ContextCache.getContext(cacheKey);
    		if(obj==null && defaultCacheKey!=null){
    			obj = ContextCache.getContext(defaultCacheKey);
    		}
    		
    		if(obj instanceof AbstractSubject){
    			subject=(AbstractSubject) obj;
    		}
    	}
  		return subject;
  	}


  }
}
