/*
 * Extends the generic concurrent object builder to produce the SIP versions of the thread factory,
 * context service, executor service and scheduled executor service. Each one is given this builder
 * and the CanaryContext set through canaryContext(). initContexts installs a context processor
 * only when none is set yet, and every build method needs a name first. A system property, read
 * once at class load, chooses the scheduled executor implementation.
 */
package com.bea.wcp.sip.engine.server.concurrent.utils;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.concurrent.ContextSipServiceImpl;
import com.bea.wcp.sip.engine.server.concurrent.ManagedSipExecutorServiceImpl;
import com.bea.wcp.sip.engine.server.concurrent.ManagedSipScheduledExecutorServiceImpl;
import com.bea.wcp.sip.engine.server.concurrent.ManagedSipScheduledExecutorServiceUsingMQImpl;
import com.bea.wcp.sip.engine.server.concurrent.ManagedSipThreadFactoryImpl;
import com.bea.wcp.sip.engine.server.concurrent.context.FixedSipContextProcessor;
import com.bea.wcp.sip.engine.server.concurrent.context.SipContextSetupProcessor;

import javax.enterprise.concurrent.ContextService;
import javax.enterprise.concurrent.ManagedExecutorService;
import javax.enterprise.concurrent.ManagedScheduledExecutorService;
import javax.enterprise.concurrent.ManagedThreadFactory;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

import wlss.repackaged.weblogic.work.concurrent.spi.ConcurrentManagedObjectBuilder;

public class SipConcurrentManagedObjectBuilder extends ConcurrentManagedObjectBuilder {
  /**
   * Passed unchanged to every built object, including null if canaryContext() was never called.
   */
  private CanaryContext canaryCtx ;
  /**
   * The default is "true"; any value other than "true", ignoring case, selects the implementation
   * without the message queue.
   */
  private static boolean USE_MESSAGE_QUEUE = Boolean.parseBoolean(System.getProperty(
      "wlss.concurrent.ManagedScheduledExecutorService.useMessageQueue", "true"));
  private static final DebugCategory DEBUG = Debug.getCategory("wlss.concurrent");

  public SipConcurrentManagedObjectBuilder() {
  
  }

  public void canaryContext(CanaryContext canaryCtx){
    this.canaryCtx = canaryCtx;
  }

  public CanaryContext getCanaryContext(){
    return canaryCtx;
  }

  /**
   * contextType and usingSasContext take effect only on a call that finds no processor yet. With
   * usingSasContext, the processor is fixed to this builder's app and module ids.
   */
  public void initContexts(int contextType, boolean usingSasContext) {
    if (this.getContextProcessor() == null) {
      if (usingSasContext) {
        super.contextProcessor(new FixedSipContextProcessor(contextType, getAppId(), getModuleId(), null, canaryCtx));
      } else {
        super.contextProcessor(new SipContextSetupProcessor(contextType, canaryCtx));
      }
    }
  }

  public ManagedThreadFactory buildManagedThreadFactory(){
    // Building requires a name on the builder; without one, this throws a NullPointerException
    // with no message, as the other build methods do.
    if(getName() == null){
      throw new NullPointerException();
    }
    return new ManagedSipThreadFactoryImpl(canaryCtx, this);
  }

  public ContextService buildContextService(){
    if(getName() == null){
      throw new NullPointerException();
    }
    return new ContextSipServiceImpl(canaryCtx, this);
  }

  public ManagedExecutorService buildManagedExecutorService(){
    if(getName() == null){
      throw new NullPointerException();
    }
    return new ManagedSipExecutorServiceImpl(canaryCtx, this);
  }
  
  

  public ManagedScheduledExecutorService buildManagedScheduledExecutorService(){
    if(getName() == null){
      throw new NullPointerException();
    }
    //USE_MESSAGE_QUEUE decides which implementation is used; the default uses the message queue
    if(USE_MESSAGE_QUEUE){
	    if (DEBUG.isEnabled()) com.bea.wcp.sip.util.Debug.say("new ManagedSipScheduledExecutorServiceUsingMQImpl.");
      return new ManagedSipScheduledExecutorServiceUsingMQImpl(canaryCtx, this);
    }else{
	    if (DEBUG.isEnabled()) com.bea.wcp.sip.util.Debug.say("new ManagedSipScheduledExecutorServiceImpl.");
      return new ManagedSipScheduledExecutorServiceImpl(canaryCtx, this);

    }
    
    
  }

}
