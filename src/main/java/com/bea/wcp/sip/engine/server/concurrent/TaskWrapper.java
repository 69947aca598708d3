/*
 * Wraps a user Callable or Runnable together with the execution context captured when the wrapper
 * was built and a SIP application-session accessor, so the task can run later and survive
 * serialization. The constructor saves context handles through the given provider, using the
 * task's execution properties when it is a ManagedTask. setupContext later turns those handles
 * into a wrapper that applies them. When serialized, only a ContextSetupHandles handle list is
 * written; readExternal rebuilds providers from the handle types and always installs a new
 * SipContextSetupProcessor.
 */
package com.bea.wcp.sip.engine.server.concurrent;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.concurrent.context.ContextHandleWrapper;
import com.bea.wcp.sip.engine.server.concurrent.context.SipClassLoaderContextProvider;
import com.bea.wcp.sip.engine.server.concurrent.context.SipContextSetupProcessor;
import com.bea.wcp.sip.engine.server.concurrent.context.SipJndiContextProvider;
import com.bea.wcp.sip.engine.server.concurrent.context.SipSecurityContextProvider;
import com.bea.wcp.sip.engine.server.concurrent.context.SipWorkAreaContextProvider;
import com.bea.wcp.sip.engine.server.concurrent.utils.ApplicationSessionAccessor;
import com.bea.wcp.sip.engine.server.concurrent.utils.EmptyManagedTaskListener;
import com.bea.wcp.sip.engine.server.concurrent.utils.ManagedTaskUtils;
import com.bea.wcp.sip.util.SerializationUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.enterprise.concurrent.ManagedTask;
import javax.enterprise.concurrent.ManagedTaskListener;

import wlss.repackaged.weblogic.work.concurrent.context.CICContextProvider;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;

/**
 * The class is to take care of managed task wrapper.  All the context information should
 * be handled /saved /propagated by this class.
 */
public class TaskWrapper<V> implements Externalizable {

    /**
     * Either a Callable or a Runnable; call tells the two apart at run time.
     */
    private Object userTask;
    /**
     * For a Runnable this is the fixed value given to the constructor; for a Callable, call
     * overwrites it with the returned value.
     */
    private V result;
    private String taskName;
    private ApplicationSessionAccessor accessor;

    //Transient
    private transient ContextProvider contextSetupProcessor;
    /**
     * Restored by readExternal only when a handle list was written; otherwise it stays null after
     * deserialization.
     */
    private transient ContextHandle contextHandleForSetup;
    private transient ManagedTaskListener taskListener;
    /**
     * Always true; it is transient and final, so it is not serialized.
     */
    private final transient boolean checkUserObject = true;

    /**
     * A null task throws before any state is set. The provider must be non-null because save is
     * called on it. Props are null unless the task is a ManagedTask.
     */
    private TaskWrapper(Object userTask, ContextProvider contextSetupProcessor, CanaryContext cc) {
        if (userTask == null) {
            throw new NullPointerException("The user task can't be null!");
        }
        this.userTask = userTask;
        this.contextSetupProcessor = contextSetupProcessor;
        this.taskName = ManagedTaskUtils.getTaskName(userTask);
        this.taskListener = ManagedTaskUtils.getTaskListener(userTask);

        Map<String, String> props = null;
        if (userTask instanceof ManagedTask) {
            props = ((ManagedTask) userTask).getExecutionProperties();
        }
        // Captured on the thread that builds the wrapper, normally the submitter, so that the
        // context can be applied later on another thread.
        this.contextHandleForSetup = contextSetupProcessor.save(props);
        //Save the sip specific information
        this.accessor = ApplicationSessionAccessor.createAccessor(props, cc);
    } 
    
    public TaskWrapper(Callable<V> userTask, ContextProvider contextSetupProcessor, CanaryContext cc) {
        this((Object)userTask, contextSetupProcessor, cc);
    }

    public TaskWrapper(Runnable userTask, V result, ContextProvider contextSetupProcessor, CanaryContext cc) {
        this((Object)userTask, contextSetupProcessor, cc);
        // Assigned after the delegated constructor, which leaves result unset.
        this.result = result;
    }

    public TaskWrapper() {}

    public Object getUserTask() {
        return userTask;
    }
    
    public String getTaskName() {
        return taskName;
    }

    /**
     * The Callable check comes first, so a task that implements both interfaces runs as a
     * Callable. For a Runnable built with result "ok", every call returns "ok".
     */
    public V call() throws Exception {
        if (userTask instanceof Callable) {
            result = ((Callable <V>)userTask).call();
        } else {
            ((Runnable)userTask).run();
        }            

        return result;
    }

    public V getResult() {
        return result;
    }

    public String getCallStateId() {
        return accessor.getCallStateId();
    }
    
    public SipApplicationSessionImpl getApplicationSession() {
        return accessor.getApplicationSession();
    }
    
    /**
     * Passing forListener=true with no listener skips setup entirely. It also returns null when
     * the handle or the provider is missing. Otherwise each call returns a new wrapper.
     */
    public ContextHandleWrapper setupContext(boolean forListener) {
        if (forListener && taskListener == null) {
            return null;
        }

        if (contextHandleForSetup != null && contextSetupProcessor != null) {
            return new ContextHandleWrapper(contextSetupProcessor, contextHandleForSetup);
        }

        return null;
    }
    public boolean isLongRunning() {
        return ManagedTaskUtils.isLongRunning(userTask);
    }

    /**
     * Never returns null; tasks without a listener get the shared EmptyManagedTaskListener.ONE.
     */
    public ManagedTaskListener getTaskListener() {
        return taskListener == null ?
            EmptyManagedTaskListener.ONE : taskListener;

    }

    public boolean isCheckUserObject() {return checkUserObject;}

    @Override
    public String toString() {
        return taskName;
    }

    // ================== Externalizable - read/write member fields to out/in ===========================
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.userTask);
        out.writeObject(this.result);
        out.writeObject(this.taskName);
        out.writeObject(this.accessor);
        
        // The boolean tells readExternal whether a handle list follows. Any other kind of handle
        // is not written, so it comes back as null.
        if (contextHandleForSetup instanceof SipContextSetupProcessor.ContextSetupHandles) {
            out.writeBoolean(true);
            SipContextSetupProcessor.ContextSetupHandles handles = 
                (SipContextSetupProcessor.ContextSetupHandles) contextHandleForSetup;
            List<ContextHandle> cxtHandles = handles.getHandleList();
            SerializationUtils.writeList(cxtHandles, out);
        } else {
            out.writeBoolean(false);
        }
    }


    @Override @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.userTask = in.readObject();
        this.result = (V)in.readObject();
        this.taskName = (String) in.readObject();
        this.accessor = (ApplicationSessionAccessor)in.readObject();
        // Recomputed from the deserialized user task, because the listener field is transient.
        this.taskListener = ManagedTaskUtils.getTaskListener(userTask);
        boolean hasContextHandle = in.readBoolean();
        if (hasContextHandle) {
            //Rebuild the context handles and their providers
            ArrayList<ContextHandle> cxtHandles = new ArrayList<ContextHandle>();
            SerializationUtils.readArrayList(cxtHandles, in);
            SipContextSetupProcessor.ContextSetupHandles cxtSetupHandles = new SipContextSetupProcessor.ContextSetupHandles();
            // Null entries are neither added nor matched, because instanceof is false for null.
            // Each recognized handle adds its provider's singleton in list order. A handle of any
            // other type is added but gets no provider.
            for (ContextHandle ch:cxtHandles) {
                if (ch != null) {
                    cxtSetupHandles.addContextHandle(ch);
                }
                if (ch instanceof SipClassLoaderContextProvider.SipClassLoaderHandle) {
                    cxtSetupHandles.addContextProvider(SipClassLoaderContextProvider.getInstance());
                    continue;
                } 
                if (ch instanceof SipJndiContextProvider.SipJndiContextHandle) {
                    cxtSetupHandles.addContextProvider(SipJndiContextProvider.getInstance());
                    continue;
                } 
                if (ch instanceof SipSecurityContextProvider.SipSecurityContextHandle) {
                    cxtSetupHandles.addContextProvider(SipSecurityContextProvider.getInstance());
                    continue;
                } 
                if (ch instanceof SipWorkAreaContextProvider.SipWorkAreaContextHandle) {
                    cxtSetupHandles.addContextProvider(SipWorkAreaContextProvider.getInstance());
                    continue;
                } 
                if (ch instanceof CICContextProvider.InvocationContextHandle) {
                    cxtSetupHandles.addContextProvider(CICContextProvider.getInstance());
                } 
            }
            this.contextHandleForSetup = cxtSetupHandles;
        }
        // Replaces the transient processor on every deserialization, whether or not handles were
        // present.
        this.contextSetupProcessor = new SipContextSetupProcessor();
    }

   /**
    * Delegates to the accessor, which is created in the constructor or read back from the stream.
    */
   public String getAppSessionPrefix() {
       return this.accessor.getAppSessionPrefix();
   }

    public String getAppSessionId() {
        return this.accessor.getApplicationSessionId();
    }

    public CanaryContext getCanaryContext() {
        return this.accessor.getCanaryContext();
    }

}
