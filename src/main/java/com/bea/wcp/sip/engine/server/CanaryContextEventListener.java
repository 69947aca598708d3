package com.bea.wcp.sip.engine.server;

import java.util.EventListener;

/**
 * Registered with a context to hear of its events.
 */
public interface CanaryContextEventListener extends EventListener {
}
