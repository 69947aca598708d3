/*
 * Transport-neutral listening endpoint: bind it, accept connections as ChannelAdapters, then close
 * it; the TCP and SCTP classes implement it.
 */
package com.bea.wcp.diameter.transport;

import java.io.IOException;
import java.net.SocketAddress;

public interface ServerChannelAdapter {

	public ChannelAdapter accept() throws IOException;
	public void bind(SocketAddress endpoint) throws IOException;
	public void close() throws IOException;
	
}
