package com.bea.wcp.sip.engine.connector.transport;

import java.net.InetSocketAddress;

/**
 * A connection inside this server, to a party that is the server itself. Such a connection never
 * carries a flow (RFC 5626).
 */
public abstract class LocalConnection extends AbstractConnection {

	private static final long serialVersionUID = 1L;

	protected LocalConnection(Transport transport, InetSocketAddress remote, InetSocketAddress local) {
		super(transport, remote, local);
	}
}
