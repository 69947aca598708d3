package com.bea.wcp.sip.engine.connector;

import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;
import com.bea.wcp.sip.engine.server.SipURIImpl;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The path to one remote party over one transport: a received request keeps the connection it
 * came on, so its responses go back the same way; a client transaction sends its request and
 * retransmissions through one. It is kept with the transactions in the call state, hence
 * serializable.
 */
public interface Connection extends Serializable {

	void sendRequest(SipServletRequestImpl request) throws IOException;

	void sendResponse(SipServletResponseImpl response) throws IOException;

	/**
	 * The transport name, e.g. "udp", "tcp", "tls".
	 */
	String getTransport();

	/**
	 * True for a stream transport, where the transaction layer does not retransmit.
	 */
	boolean isReliable();

	InetAddress getRemoteInetAddress();

	int getRemotePort();

	/**
	 * Writes bytes already encoded; the call state uses it to send what it queued while locked.
	 *
	 * @param target the destination when the connection has several, or null
	 * @param listeners MessageSentListeners to tell once written, or null
	 */
	void writeMessage(ByteBuffer bb, SipURIImpl target, List listeners) throws IOException;
}
