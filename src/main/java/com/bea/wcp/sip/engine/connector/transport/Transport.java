package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.engine.SipEngineException;
import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.connector.Connector;
import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.header.HeaderVia;
import com.bea.wcp.sip.i18n.EngineLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.servlet.sip.ServletParseException;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * One transport of a connector, listening on the connector's address. Bytes read from the network
 * are parsed into a message, which gets the connection it came on, its remote and local
 * addresses and its transport, and is handed to the receiver (the server's MessageHandler). A
 * connection to a remote party is got through getConnection, reusing an open one where the
 * transport keeps them.
 */
public abstract class Transport {

	private final static DebugCategory DEBUG = Debug.getCategory("wlss.Transport");

	/** The started transports by name and port, for connections read back from a stored call state. */
	private static final Map<String, Transport> started = new ConcurrentHashMap<String, Transport>();

	private final Connector connector;
	private final Consumer<SipServletMessageImpl> receiver;

	protected Transport(Connector connector, Consumer<SipServletMessageImpl> receiver) {
		this.connector = connector;
		this.receiver = receiver;
	}

	public Connector getConnector() {
		return connector;
	}

	/**
	 * The transport name in lower case, e.g. "udp".
	 */
	public String getName() {
		return connector.getTransportName();
	}

	public abstract boolean isReliable();

	/**
	 * Binds the listen address and starts reading.
	 */
	public abstract void start() throws IOException;

	/**
	 * Stops listening and closes the connections.
	 */
	public abstract void stop();

	/**
	 * The port bound, or -1 before start.
	 */
	public abstract int getLocalPort();

	/**
	 * A connection to the remote address over this transport.
	 */
	public abstract Connection getConnection(InetSocketAddress remote) throws IOException;

	/**
	 * Called by a transport once it is bound, and once it stops.
	 */
	protected void setStarted(boolean on) {
		String key = getName() + ":" + getLocalPort();
		if (on) {
			started.put(key, this);
		} else {
			started.remove(key, this);
		}
	}

	/**
	 * The started transport of that name listening on the port, or null.
	 */
	static Transport getStarted(String name, int port) {
		return started.get(name + ":" + port);
	}

	/**
	 * Parses what was read on a connection and hands the message on. A message that does not
	 * parse is dropped (RFC 3261 18.3: a stream connection reports the framing fault itself).
	 *
	 * @return false when the bytes were dropped
	 */
	protected boolean receive(byte[] bytes, int offset, int length, AbstractConnection connection) {
		SipServletMessageImpl msg;
		try {
			msg = SipMessageParser.parse(bytes, offset, length);
		} catch (SipEngineException e) {
			if (DEBUG.isEnabled()) { com.bea.wcp.sip.util.Debug.say("dropped malformed message from " + connection + ": " + e.getMessage()); }
			return false;
		} catch (IOException e) {
			if (DEBUG.isEnabled()) { com.bea.wcp.sip.util.Debug.say("dropped truncated message from " + connection + ": " + e.getMessage()); }
			return false;
		} catch (RuntimeException e) {
			if (DEBUG.isEnabled()) { com.bea.wcp.sip.util.Debug.say("dropped unreadable message from " + connection + ": " + e); }
			return false;
		}
		msg.setRemoteAddress(connection.getRemoteInetSocketAddress());
		msg.setLocalAddress(connection.getLocalInetSocketAddress());
		msg.setTransport(getName().toUpperCase());
		if (msg.isRequest()) {
			SipServletRequestImpl req = (SipServletRequestImpl) msg;
			req.setConnection(connection);
			try {
				markReceived(req, connection.getRemoteInetSocketAddress());
			} catch (ServletParseException e) {
				if (DEBUG.isEnabled()) { com.bea.wcp.sip.util.Debug.say("dropped request with a bad Via from " + connection + ": " + e.getMessage()); }
				return false;
			}
		}
		if (DEBUG.isEnabled()) { com.bea.wcp.sip.util.Debug.say("received " + msg.summary() + " on " + connection); }
		try {
			receiver.accept(msg);
		} catch (RuntimeException e) {
			// the connection stays open for the next message
			EngineLogger.logErrorProcessingMessages(msg.getCallId(), e);
		}
		return true;
	}

	/**
	 * RFC 3261 18.2.1 and RFC 3581: the top Via gets received= when its sent-by host is not the
	 * source address, and an empty rport gets the source port (with received= always).
	 */
	static void markReceived(SipServletRequestImpl req, InetSocketAddress source) throws ServletParseException {
		Object top = req.getHeaderValueLN("via");
		if (!(top instanceof HeaderVia)) {
			return;
		}
		HeaderVia via = (HeaderVia) top;
		String src = source.getAddress().getHostAddress();
		if (via.isRport()) {
			via.setRport(String.valueOf(source.getPort()));
			via.setReceived(src);
		} else if (!src.equals(via.getHost())) {
			via.setReceived(src);
		}
	}

	public String toString() {
		return getName() + " transport on " + connector.getHostName() + ":" + getLocalPort();
	}
}
