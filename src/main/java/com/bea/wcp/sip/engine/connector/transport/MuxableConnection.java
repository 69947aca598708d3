package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.engine.server.SipURIImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * One open stream socket of a transport, as the connection and the flows (RFC 5626) use it.
 */
public interface MuxableConnection {

	InetAddress getRemoteInetAddress();

	int getRemotePort();

	InetAddress getLocalInetAddress();

	int getLocalPort();

	boolean isSecure();

	boolean isConnectionClosed();

	/**
	 * Writes a keep-alive (a CRLF ping or pong) that is no SIP message.
	 */
	void writeKeepAliveMessage(byte[] bytes) throws IOException;

	void writeMessage(ByteBuffer bb, SipURIImpl target, List listeners) throws IOException;
}
