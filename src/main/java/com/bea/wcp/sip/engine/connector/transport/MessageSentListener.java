package com.bea.wcp.sip.engine.connector.transport;

import java.util.EventListener;

/**
 * Told once a message has been written to the network.
 */
public interface MessageSentListener extends EventListener {

	void messageSent(MessageSentEvent event);
}
