/*
 * Each cache name is read from a system property once, when the class loads, and falls back to the
 * given default, so later property changes have no effect.
 */
package com.bea.wcp.sip.engine.server;

public final class CoherenceCallStateCacheConstants {

  public static final String DEFAULT_SERVICE_NAME = "occas";

  public static final String CALLSTATE_CACHE_NAME = System.getProperty("experiment.coherence.cacheName.callState", "CallState");

  public static final String INDEX_CACHE_NAME = System.getProperty("experiment.coherence.cacheName.index", "CallState.idx");

  public static final String META_CACHE_NAME = System.getProperty("experiment.coherence.cacheName.meta", "CallState.meta");

  private CoherenceCallStateCacheConstants() {}
}
