/*
 * Loops a message sent on this connection back into this server: the request or response is turned
 * into bytes, parsed again and handed to the running server's message handler, so local traffic
 * takes the same parse and dispatch path as network traffic. Parse and call-state failures reach
 * the sender as IOException.
 */
package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.engine.SipEngineException;
import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.server.CallStateException;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;
import com.bea.wcp.sip.engine.server.SipURIImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The connection of this server to itself: a message sent on it is received by this server, as
 * if it had come from the network.
 */
public class LocalConnection implements Connection {

	private static final long serialVersionUID = 1L;

	public void sendRequest(SipServletRequestImpl request) throws IOException {
		writeMessage(ByteBuffer.wrap(request.getBytes()), null, null);
	}

	public void sendResponse(SipServletResponseImpl response) throws IOException {
		writeMessage(ByteBuffer.wrap(response.getBytes()), null, null);
	}

	/**
	 * The target and listeners are ignored: the bytes always come back to this server and no
	 * MessageSentListener is told.
	 */
	public void writeMessage(ByteBuffer bb, SipURIImpl target, List listeners) throws IOException {
		// Copies only the bytes from the buffer's position to its limit, and leaves the buffer
		// read to its end.
		byte[] bytes = new byte[bb.remaining()];
		bb.get(bytes);
		try {
			SipServletMessageImpl msg = SipMessageParser.parse(bytes);
			// Only a parsed request is tied to this connection; a response is passed on without
			// one.
			if (msg instanceof SipServletRequestImpl) {
				((SipServletRequestImpl) msg).setConnection(this);
			}
			SipService.getService().getSipServer().getMessageHandler().receiveMessage(msg);
		} catch (SipEngineException e) {
			throw new IOException(e);
		} catch (CallStateException e) {
			throw new IOException(e);
		}
	}

	public String getTransport() {
		return "local";
	}

	public boolean isReliable() {
		return true;
	}

	public InetAddress getRemoteInetAddress() {
		return InetAddress.getLoopbackAddress();
	}

	public int getRemotePort() {
		// No socket lies behind this connection, so there is no real remote port to report.
		return -1;
	}
}
