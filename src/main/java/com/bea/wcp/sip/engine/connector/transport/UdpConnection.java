package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.engine.server.SipURIImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * The path to one remote address over UDP: datagrams leave from the transport's listen channel,
 * so the remote party sees the listen port as their source (RFC 3261 18.1.1).
 */
public class UdpConnection extends AbstractConnection {

	private static final long serialVersionUID = 1L;

	private final transient DatagramChannel channel;

	public UdpConnection(Transport transport, DatagramChannel channel, InetSocketAddress remote,
			InetSocketAddress local) {
		super(transport, remote, local);
		this.channel = channel;
	}

	/**
	 * True once the channel is closed, or for a connection read back from a stored call state.
	 */
	public boolean isConnectionClosed() {
		return channel == null || !channel.isOpen();
	}

	protected void write(ByteBuffer bb, SipURIImpl target) throws IOException {
		InetSocketAddress dest = getRemoteInetSocketAddress();
		if (target != null) {
			String host = target.getMAddrParam() != null ? target.getMAddrParam() : target.getHost();
			dest = new InetSocketAddress(InetAddress.getByName(host), target.getPort() > 0 ? target.getPort() : 5060);
		}
		channel.send(bb, dest);
	}
}
