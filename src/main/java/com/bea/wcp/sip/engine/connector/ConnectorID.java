package com.bea.wcp.sip.engine.connector;

import java.io.Serializable;

/**
 * Names one connector (one listen point of the SIP server): its transport, listen host and port.
 */
public final class ConnectorID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public ConnectorID(String transport, String host, int port) {
		this.name = transport.toLowerCase() + ":" + host + ":" + port;
	}

	public boolean equals(Object o) {
		return o instanceof ConnectorID && name.equals(((ConnectorID) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
