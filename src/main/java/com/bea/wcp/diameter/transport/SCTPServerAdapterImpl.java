/*
 * Implements ServerChannelAdapter over an SCTP server channel opened at construction; bind and
 * close pass straight through, and accept blocks until a peer connects, then wraps the new SCTP
 * channel in an SCTPAdapterImpl.
 */
package com.bea.wcp.diameter.transport;

import com.sun.nio.sctp.SctpChannel;
import com.sun.nio.sctp.SctpServerChannel;

import java.io.IOException;
import java.net.SocketAddress;

public class SCTPServerAdapterImpl implements ServerChannelAdapter {

	private SctpServerChannel serverChannel = null;

	public SCTPServerAdapterImpl() throws IOException {
		serverChannel = SctpServerChannel.open();
	}

	@Override
	public final ChannelAdapter accept() throws IOException {
		SctpChannel channel = serverChannel.accept();
		return new SCTPAdapterImpl(channel);
	}

	@Override
	public final void bind(SocketAddress endpoint) throws IOException {
		serverChannel.bind(endpoint);
	}

	@Override
	public final void close() throws IOException {
		serverChannel.close();
	}

}
