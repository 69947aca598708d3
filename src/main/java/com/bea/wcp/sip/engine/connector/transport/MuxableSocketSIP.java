package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.engine.connector.transport.flow.FlowImpl;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.SipURIImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * One TCP socket of a transport, read by its own thread. The stream is cut into messages by
 * RFC 3261 18.3: the header ends at the first empty line and Content-Length gives the body.
 * CRLFs between messages are keep-alives (RFC 5626 4.4.1): a double CRLF ping is answered with a
 * CRLF pong, by the connection's flow when it has one; a lone CRLF after which nothing waits is
 * the pong to a ping of the flow this server set up on the connection. A message that does not
 * parse is dropped; a stream that cannot be framed (no valid Content-Length) is closed, since the
 * next message's start cannot be found.
 */
public class MuxableSocketSIP implements MuxableConnection, Runnable {

	private final static DebugCategory DEBUG = Debug.getCategory("wlss.Transport");

	private static final int MAX_HEADER = 64 * 1024;
	private static final byte[] PONG = {'\r', '\n'};

	private final Socket socket;
	private final Transport transport;
	private final TcpConnection connection;
	private volatile boolean closed;

	public MuxableSocketSIP(Socket socket, Transport transport) throws IOException {
		this.socket = socket;
		this.transport = transport;
		socket.setTcpNoDelay(true);
		this.connection = new TcpConnection(transport, this,
				(InetSocketAddress) socket.getRemoteSocketAddress(), (InetSocketAddress) socket.getLocalSocketAddress());
	}

	public TcpConnection getConnection() {
		return connection;
	}

	public Transport getTransport() {
		return transport;
	}

	protected Socket getSocket() {
		return socket;
	}

	public InetAddress getRemoteInetAddress() {
		return socket.getInetAddress();
	}

	public int getRemotePort() {
		return socket.getPort();
	}

	public InetAddress getLocalInetAddress() {
		return socket.getLocalAddress();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public boolean isSecure() {
		return false;
	}

	public boolean isConnectionClosed() {
		return closed || socket.isClosed();
	}

	public boolean isClosed() {
		return isConnectionClosed();
	}

	public void close() {
		// looked up while the socket still has its local address
		FlowImpl flow = getFlow();
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		if (transport instanceof TcpTransport) {
			((TcpTransport) transport).removeConnection(this);
		}
		if (flow != null) {
			FlowManager.getInstance().notifyClosedConnection(flow);
		}
	}

	public void writeKeepAliveMessage(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}

	public void writeMessage(ByteBuffer bb, SipURIImpl target, List listeners) throws IOException {
		connection.writeMessage(bb, target, listeners);
	}

	void write(ByteBuffer bb) throws IOException {
		byte[] b = new byte[bb.remaining()];
		bb.get(b);
		write(b, 0, b.length);
	}

	private void write(byte[] b, int off, int len) throws IOException {
		if (isConnectionClosed()) {
			throw new IOException("connection closed: " + connection);
		}
		try {
			OutputStream out = socket.getOutputStream();
			synchronized (this) {
				out.write(b, off, len);
				out.flush();
			}
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	public void run() {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			while (!isConnectionClosed()) {
				byte[] msg = readMessage(in);
				if (msg == null) {
					break;
				}
				if (msg.length > 0) {
					transport.receive(msg, 0, msg.length, connection);
				}
			}
		} catch (IOException e) {
			if (DEBUG.isEnabled() && !closed) { com.bea.wcp.sip.util.Debug.say("closing " + connection + ": " + e.getMessage()); }
		} finally {
			close();
		}
	}

	/**
	 * The next message's bytes, an empty array after a keep-alive, or null at the end of the
	 * stream.
	 */
	private byte[] readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream(1024);
		int c;
		int crlfs = 0;
		// skip CRLFs before the start line
		while ((c = in.read()) == '\r' || c == '\n') {
			if (c == '\n' && ++crlfs == 2) {
				FlowImpl flow = getFlow();
				if (flow != null) {
					flow.pingReceived(connection.getRemoteInetSocketAddress(), null);
				} else {
					writeKeepAliveMessage(PONG);
				}
				return new byte[0];
			}
			if (c == '\n' && in.available() == 0) {
				FlowImpl flow = getFlow();
				if (flow != null && flow.isFlowRequester()) {
					flow.pongReceived(null);
					return new byte[0];
				}
			}
		}
		if (c < 0) {
			return null;
		}
		int lineLength = 0;
		int contentLength = -1;
		StringBuilder line = new StringBuilder();
		while (true) {
			head.write(c);
			if (head.size() > MAX_HEADER) {
				throw new IOException("header longer than " + MAX_HEADER);
			}
			if (c == '\n') {
				if (lineLength == 0) {
					break;
				}
				int len = headerValue(line.toString());
				if (len >= 0) {
					contentLength = len;
				}
				line.setLength(0);
				lineLength = 0;
			} else if (c != '\r') {
				line.append((char) c);
				lineLength++;
			}
			c = in.read();
			if (c < 0) {
				return null;
			}
		}
		if (contentLength < 0) {
			throw new IOException("message without Content-Length on a stream");
		}
		byte[] body = in.readNBytes(contentLength);
		if (body.length < contentLength) {
			return null;
		}
		head.write(body);
		return head.toByteArray();
	}

	/**
	 * The flow (RFC 5626) on this connection, or null.
	 */
	private FlowImpl getFlow() {
		SipService service = SipService.getService();
		return service == null ? null : service.getSipServer().getFlowManager().lookupLocalFlowImpl(this);
	}

	/**
	 * The Content-Length of a header line (long or compact form), or -1 for other headers.
	 */
	private static int headerValue(String line) throws IOException {
		int colon = line.indexOf(':');
		if (colon < 0) {
			return -1;
		}
		String name = line.substring(0, colon).trim();
		if (!name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("l")) {
			return -1;
		}
		try {
			return Integer.parseInt(line.substring(colon + 1).trim());
		} catch (NumberFormatException e) {
			throw new IOException("invalid Content-Length: " + line);
		}
	}

	public String toString() {
		return connection.toString();
	}
}
