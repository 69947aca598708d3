package com.bea.wcp.sip.engine.connector.transport;

import java.util.EventObject;

/**
 * A message written to the network: the connection it went on (the source), its transport and the
 * local and remote ends (the time it was written is not kept: nothing reads it).
 */
public class MessageSentEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String transport;
	private final String localAddress;
	private final int localPort;
	private final String remoteAddress;
	private final int remotePort;

	public MessageSentEvent(Object source, String transport, String localAddress, int localPort,
			String remoteAddress, int remotePort, long timestamp) {
		super(source);
		this.transport = transport;
		this.localAddress = localAddress;
		this.localPort = localPort;
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
	}

	public String getTransport() {
		return transport;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}
}
