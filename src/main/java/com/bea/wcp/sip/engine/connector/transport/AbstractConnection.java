package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.connector.WLSUdpTransport;
import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowImpl;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;
import com.bea.wcp.sip.engine.server.SipURIImpl;
import com.bea.wcp.sip.engine.server.header.HeaderVia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A connection of one of the server's own transports to one remote address. A request goes to
 * the remote address; a response goes where RFC 3261 18.2.2 says: back on this connection while a
 * stream connection is open, else to the top Via's received address (or sent-by host) and its
 * rport (RFC 3581), else its sent-by port.
 */
public abstract class AbstractConnection implements Connection {

	private static final long serialVersionUID = 1L;

	private transient Transport transport;
	private final String transportName;
	private final int listenPort;
	private final boolean reliable;
	private final InetSocketAddress remote;
	private final InetSocketAddress local;

	protected AbstractConnection(Transport transport, InetSocketAddress remote, InetSocketAddress local) {
		this.transport = transport;
		this.transportName = transport.getName();
		this.listenPort = transport.getLocalPort();
		this.reliable = transport.isReliable();
		this.remote = remote;
		this.local = local;
	}

	/**
	 * Writes the bytes to the remote address, or to the target's host and port when given.
	 */
	protected abstract void write(ByteBuffer bb, SipURIImpl target) throws IOException;

	/**
	 * The transport; for a connection read back from a stored call state, the started transport
	 * of the same name and listen port, or null.
	 */
	public Transport getTransportObject() {
		if (transport == null) {
			transport = Transport.getStarted(transportName, listenPort);
		}
		return transport;
	}

	public String getTransport() {
		return transportName;
	}

	public boolean isReliable() {
		return reliable;
	}

	public boolean isConnectionClosed() {
		return false;
	}

	public InetAddress getRemoteInetAddress() {
		return remote.getAddress();
	}

	public int getRemotePort() {
		return remote.getPort();
	}

	public InetSocketAddress getRemoteInetSocketAddress() {
		return remote;
	}

	public InetSocketAddress getLocalInetSocketAddress() {
		return local;
	}

	/**
	 * A flow (RFC 5626) over this connection: a stream connection's own, or the path from the
	 * UDP transport's channel to the remote address.
	 */
	public FlowImpl createFlow(FlowBinder.Scope scope) {
		if (this instanceof MuxableConnection) {
			return FlowManager.createFlow((MuxableConnection) this, scope);
		}
		WLSUdpTransport udp = (WLSUdpTransport) getTransportObject();
		return FlowManager.createFlow(udp, remote.getAddress(), remote.getPort(),
				local == null ? null : local.getAddress(), local == null ? -1 : local.getPort(),
				udp.getListenChannel(), scope);
	}

	public void sendRequest(SipServletRequestImpl request) throws IOException {
		writeMessage(ByteBuffer.wrap(request.getBytes()), null, null);
	}

	public void sendResponse(SipServletResponseImpl response) throws IOException {
		AbstractConnection c = this;
		if (!isReliable() || isConnectionClosed()) {
			InetSocketAddress dest = getResponseAddress(response);
			if (isConnectionClosed() || !dest.equals(remote)) {
				c = connectionTo(dest);
			}
		}
		c.writeMessage(ByteBuffer.wrap(response.getBytes()), null, null);
	}

	/**
	 * Writes the bytes; once this connection is closed (or was read back from a stored call
	 * state), over the transport's connection to the same remote address.
	 */
	public void writeMessage(ByteBuffer bb, SipURIImpl target, List listeners) throws IOException {
		if (isConnectionClosed()) {
			connectionTo(remote).write(bb, target);
		} else {
			write(bb, target);
		}
		if (listeners != null && !listeners.isEmpty()) {
			MessageSentEvent ev = createMessageSentEvent();
			for (Object l : listeners) {
				((MessageSentListener) l).messageSent(ev);
			}
		}
	}

	private AbstractConnection connectionTo(InetSocketAddress dest) throws IOException {
		Transport t = getTransportObject();
		if (t == null) {
			throw new IOException("no " + transportName + " transport on port " + listenPort + " to " + dest);
		}
		return (AbstractConnection) t.getConnection(dest);
	}

	protected MessageSentEvent createMessageSentEvent() {
		return new MessageSentEvent(this, transportName,
				local == null ? null : local.getAddress().toString(), local == null ? -1 : local.getPort(),
				remote.getAddress().toString(), remote.getPort(), System.currentTimeMillis());
	}

	/**
	 * The address a response goes to by its top Via: the received address, else the sent-by
	 * host; the rport value, else the sent-by port, else 5060 (5061 for TLS).
	 */
	static InetSocketAddress getResponseAddress(SipServletResponseImpl response) throws IOException {
		Object top = response.getHeaderValueLN("via");
		if (!(top instanceof HeaderVia)) {
			throw new IOException("response without Via: " + response.summary());
		}
		HeaderVia via = (HeaderVia) top;
		String host = via.getReceived() != null ? via.getReceived() : via.getHost();
		String rport = via.getParameter("rport");
		int port;
		if (rport != null && rport.length() > 0) {
			try {
				port = Integer.parseInt(rport);
			} catch (NumberFormatException e) {
				throw new IOException("bad rport in Via: " + response.summary());
			}
		} else if (via.getPort() > 0) {
			port = via.getPort();
		} else {
			port = "TLS".equalsIgnoreCase(via.getTransport()) ? 5061 : 5060;
		}
		return new InetSocketAddress(InetAddress.getByName(host), port);
	}

	public String toString() {
		return transportName + " connection " + local + " -> " + remote;
	}
}
