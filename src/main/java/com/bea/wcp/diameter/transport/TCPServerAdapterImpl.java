/*
 * Implements ServerChannelAdapter over a TCP ServerSocketChannel left in blocking mode, so accept
 * waits for a peer; each connection is wrapped in a TCPAdapterImpl.
 */
package com.bea.wcp.diameter.transport;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class TCPServerAdapterImpl implements ServerChannelAdapter {

    private ServerSocketChannel ssc = null;
	
	public TCPServerAdapterImpl() throws IOException {

        ssc = ServerSocketChannel.open();

        ssc.socket().setSoTimeout(0);
	}

	@Override
	public final ChannelAdapter accept() throws IOException {
		SocketChannel sc = ssc.accept();
		// Each accepted socket is also set so its reads never time out.
		sc.socket().setSoTimeout(0);
		return new TCPAdapterImpl(sc);
	}

	@Override
	public final void bind(SocketAddress endpoint) throws IOException {
		// Binds through the socket with its default backlog.
		ssc.socket().bind(endpoint);
	}

	@Override
	public final void close() throws IOException {
		ssc.close();
	}
}
