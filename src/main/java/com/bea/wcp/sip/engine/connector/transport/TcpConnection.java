package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowImpl;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.server.SipURIImpl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * The path to one remote party over an open TCP socket. The target of writeMessage is not used:
 * the bytes go on the socket.
 */
public class TcpConnection extends AbstractConnection {

	private static final long serialVersionUID = 1L;

	private final transient MuxableConnection mc;

	public TcpConnection(Transport transport, MuxableConnection mc, InetSocketAddress remote,
			InetSocketAddress local) {
		super(transport, remote, local);
		this.mc = mc;
	}

	public MuxableConnection getMuxableConnection() {
		return mc;
	}

	public boolean isConnectionClosed() {
		return mc == null || mc.isConnectionClosed();
	}

	/**
	 * The flow over this connection's socket.
	 */
	public FlowImpl createFlow(FlowBinder.Scope scope) {
		return FlowManager.createFlow(mc, scope);
	}

	protected void write(ByteBuffer bb, SipURIImpl target) throws IOException {
		if (!(mc instanceof MuxableSocketSIP)) {
			throw new IOException("TCP connection to " + getRemoteInetSocketAddress() + " has no socket");
		}
		((MuxableSocketSIP) mc).write(bb);
	}
}
