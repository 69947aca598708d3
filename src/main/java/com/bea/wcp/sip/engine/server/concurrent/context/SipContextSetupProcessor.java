package com.bea.wcp.sip.engine.server.concurrent.context;

import com.bea.wcp.sip.engine.server.CanaryContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wlss.repackaged.weblogic.work.concurrent.context.CICContextProvider;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;

/**
 * Runs a set of context providers as one: save asks each provider that applies to this kind of
 * managed object (its getConcurrentObjectType bits cover the type: context service 1, thread
 * factory 2, executor 4, scheduled executor 8), setup sets the saved contexts up in order and
 * reset undoes them in reverse order.
 */
public class SipContextSetupProcessor implements ContextProvider {
  private static final long serialVersionUID = -3265443327867407245L;

  private final int concurrentType;
  private final ContextProvider[] providers;

  /**
   * Used once a task has been read back: its handles then carry their own providers.
   */
  public SipContextSetupProcessor() {
    this(0, new ContextProvider[0]);
  }

  public SipContextSetupProcessor(int concurrentType, CanaryContext canaryCtx) {
    this(concurrentType,
        CICContextProvider.getInstance(),
        SipClassLoaderContextProvider.getInstance(),
        SipJndiContextProvider.getInstance(),
        SipSecurityContextProvider.getInstance(),
        SipWorkAreaContextProvider.getInstance(),
        new SipApplicationSessionContextProvider(canaryCtx));
  }

  public SipContextSetupProcessor(int concurrentType, ContextProvider... providers) {
    this.concurrentType = concurrentType;
    this.providers = providers;
  }

  public ContextHandle save(Map<String, String> executionProperties) {
    ContextSetupHandles handles = new ContextSetupHandles();
    for (ContextProvider provider : providers) {
      if ((provider.getConcurrentObjectType() & concurrentType) != 0) {
        handles.addContextHandle(provider.save(executionProperties));
        handles.addContextProvider(provider);
      }
    }
    return handles;
  }

  /**
   * Returns the handles that reset needs to put back what was there before.
   */
  public ContextHandle setup(ContextHandle contextHandle) {
    if (!(contextHandle instanceof ContextSetupHandles)) {
      return null;
    }
    ContextSetupHandles saved = (ContextSetupHandles) contextHandle;
    ContextSetupHandles previous = new ContextSetupHandles();
    int n = Math.min(saved.handles.size(), saved.providers.size());
    try {
      for (int i = 0; i < n; i++) {
        ContextProvider provider = saved.providers.get(i);
        previous.addContextHandle(provider.setup(saved.handles.get(i)));
        previous.addContextProvider(provider);
      }
    } catch (RuntimeException e) {
      // undo what was set up before the failing provider
      reset(previous);
      throw e;
    }
    return previous;
  }

  public void reset(ContextHandle contextHandle) {
    if (!(contextHandle instanceof ContextSetupHandles)) {
      return;
    }
    ContextSetupHandles previous = (ContextSetupHandles) contextHandle;
    for (int i = Math.min(previous.handles.size(), previous.providers.size()) - 1; i >= 0; i--) {
      previous.providers.get(i).reset(previous.handles.get(i));
    }
  }

  public String getContextType() {
    return "sip";
  }

  public int getConcurrentObjectType() {
    return concurrentType;
  }

  /**
   * The handles of one save, each with the provider that made it (same index).
   */
  public static class ContextSetupHandles implements ContextHandle {
    private static final long serialVersionUID = 6519361880407917216L;

    private final List<ContextHandle> handles = new ArrayList<ContextHandle>();
    private final List<ContextProvider> providers = new ArrayList<ContextProvider>();

    public ContextSetupHandles() {
    }

    public List<ContextHandle> getHandleList() {
      return handles;
    }

    public void addContextHandle(ContextHandle handle) {
      handles.add(handle);
    }

    public void addContextProvider(ContextProvider provider) {
      providers.add(provider);
    }
  }
}
