/*
 * Makes a task run inside its SIP application session. save captures an accessor for the session
 * from the execution properties and the application context. setup enters the call state lock for
 * that session and pushes its scope. reset pops the scope and leaves the lock, so setup and reset
 * must be paired on one thread. When the provider is serialized, only the application's deployed
 * name is written, and the context is looked up again on read.
 */
package com.bea.wcp.sip.engine.server.concurrent.context;

import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipApplicationSessionScopeContext;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.concurrent.utils.ApplicationSessionAccessor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;

public class SipApplicationSessionContextProvider implements ContextProvider {
  private static final long serialVersionUID = 2072548635903593294L;
  private static final DebugCategory DEBUG = Debug.getCategory("wlss.concurrent");

  /**
   * Transient because writeObject and readObject carry only the deployed name; it stays null after
   * reading if no SIP server is available.
   */
  private transient CanaryContext canaryCtx = null;

  public SipApplicationSessionContextProvider(CanaryContext canaryCtx) {
    this.canaryCtx = canaryCtx;
  }
  
  public ContextHandle save(Map<String, String> contextObjectProperties) {
    return new SipApplicationSessionContextHandle(contextObjectProperties, canaryCtx);
  }

  /**
   * Returns the handle itself, so the later reset call receives the same object that holds the
   * lock result. Other handle types yield null, and reset skips them.
   */
  public ContextHandle setup(ContextHandle contextHandle) {
    if(!(contextHandle instanceof SipApplicationSessionContextHandle)){
      if(DEBUG.isEnabled()){
        com.bea.wcp.sip.util.Debug.say("skip setupBasicContext: "+contextHandle);
      }
      return null;
    }
    ((SipApplicationSessionContextHandle)contextHandle).lock();
    return contextHandle;
  }
  
  public void reset(ContextHandle contextHandle) {
    if(!(contextHandle instanceof SipApplicationSessionContextHandle)){
      if(DEBUG.isEnabled()){
        com.bea.wcp.sip.util.Debug.say("skip resetBasicContext: "+contextHandle);
      }
      return;
    }
    ((SipApplicationSessionContextHandle)contextHandle).unlock();
  }
  
  public String getContextType() {
    return "internal";
  }
  
  @Override
  public int getConcurrentObjectType() {
    return 15;
  }
  
  private void writeObject(ObjectOutputStream out) throws IOException {
    // Throws NullPointerException if canaryCtx is null, for example after a read that found no
    // server.
    out.writeUTF(canaryCtx.getDeployedName());
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    String deployedName = in.readUTF();
    CanaryServer server = SipService.getService().getSipServer();
    if(server != null){
      canaryCtx = server.getCanaryContextByDeployedName(deployedName);
    }
  }
  
  public static class SipApplicationSessionContextHandle implements ContextHandle{
    private static final long serialVersionUID = -7977297799736380305L;
    /**
     * Not serialized, so a handle read from a stream has no lock until lock is called on it;
     * unlock then skips leave.
     */
    private transient CallStateManager.LockResult lr = null;
    
    private ApplicationSessionAccessor accessor;

    public SipApplicationSessionContextHandle(
        Map<String, String> executionProperties,
        CanaryContext cc) {
      accessor = ApplicationSessionAccessor.createAccessor(executionProperties, cc);
    }
    
    /**
     * Takes the call state lock before pushing the session scope, so the session is entered only
     * while it is locked.
     */
    public void lock(){
      lr = SipService.getService().getSipServer().getCallStateManager()
          .enter(accessor.getCallStateId());
      if(DEBUG.isEnabled()){
        com.bea.wcp.sip.util.Debug.say("************************get a lock: "+lr);
      }
      
      SipApplicationSessionImpl sasImpl = accessor.getApplicationSession();
      SipApplicationSessionScopeContext.pushScopeEnv(sasImpl);
    }
    
    public void unlock(){
      // Undoes lock in reverse order: the scope is popped while the lock is still held, and only
      // then released.
      SipApplicationSessionScopeContext.popScopeEnv();
      
      if(lr != null)
        lr.leave();
      
      if(DEBUG.isEnabled()){
        com.bea.wcp.sip.util.Debug.say("************************release a lock: "+lr);
      }
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
      out.writeObject(accessor);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      accessor = (ApplicationSessionAccessor) in.readObject();
    }
  }
}
