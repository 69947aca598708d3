/*
 * Applies a provider's context to the current thread as soon as it is built, and keeps the handle
 * that setup returns so that restore gives that same handle back to the provider's reset.
 */
package com.bea.wcp.sip.engine.server.concurrent.context;

import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;

public class ContextHandleWrapper {

  private final ContextHandle handle;
  private final ContextProvider contextSetupProcessor;

  public ContextHandleWrapper(ContextProvider contextSetupProcessor,
      ContextHandle contextHandleForSetup) {

    this.handle = contextSetupProcessor.setup(contextHandleForSetup);
    this.contextSetupProcessor = contextSetupProcessor;

  }

  public void restore() {
    contextSetupProcessor.reset(handle);
  }
}
