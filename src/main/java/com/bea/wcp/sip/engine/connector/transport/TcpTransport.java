package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.connector.Connector;
import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.i18n.TransportLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The TCP transport of a connector: a server socket on the listen address accepts connections,
 * each read by its own thread. Open connections, accepted or opened, are kept by remote address
 * and reused for what is sent to that address (RFC 3261 18.1.1, 18.2.2); to the destination of a
 * connection reuse pool the ConnectionManager picks the connection.
 */
public class TcpTransport extends Transport implements Runnable {

	/** Connect timeout for a new outgoing connection. */
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private final Map<InetSocketAddress, MuxableSocketSIP> connections =
			new ConcurrentHashMap<InetSocketAddress, MuxableSocketSIP>();
	private final Set<MuxableSocketSIP> sockets = ConcurrentHashMap.newKeySet();
	private ServerSocket serverSocket;
	private Thread acceptor;

	public TcpTransport(Connector connector, Consumer<SipServletMessageImpl> receiver) {
		super(connector, receiver);
	}

	public boolean isReliable() {
		return true;
	}

	public synchronized void start() throws IOException {
		if (serverSocket != null) {
			return;
		}
		Connector c = getConnector();
		ServerSocket ss = new ServerSocket();
		try {
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(InetAddress.getByName(c.getHostName()), c.getPort()));
		} catch (IOException e) {
			ss.close();
			throw e;
		}
		serverSocket = ss;
		setStarted(true);
		acceptor = new Thread(this, "SIP TCP acceptor " + ss.getLocalSocketAddress());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public synchronized void stop() {
		if (serverSocket == null) {
			return;
		}
		setStarted(false);
		try {
			serverSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (MuxableSocketSIP ms : new ArrayList<MuxableSocketSIP>(sockets)) {
			ms.close();
		}
		try {
			acceptor.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		serverSocket = null;
	}

	public int getLocalPort() {
		ServerSocket ss = serverSocket;
		return ss == null ? -1 : ss.getLocalPort();
	}

	/**
	 * A connection of the remote address's reuse pool if it has one; else the open connection to
	 * the remote address, else a new one from the listen host.
	 */
	public Connection getConnection(InetSocketAddress remote) throws IOException {
		MuxableSocketSIP ms = ConnectionManager.getInstance().select(remote, this);
		if (ms == null) {
			ms = connections.get(remote);
			if (ms == null || ms.isConnectionClosed()) {
				ms = connect(remote);
			}
		}
		return ms.getConnection();
	}

	MuxableSocketSIP connect(InetSocketAddress remote) throws IOException {
		Socket s = new Socket();
		try {
			s.bind(new InetSocketAddress(InetAddress.getByName(getConnector().getHostName()), 0));
			s.connect(remote, CONNECT_TIMEOUT_MILLIS);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		return open(s);
	}

	void removeConnection(MuxableSocketSIP ms) {
		sockets.remove(ms);
		connections.remove(ms.getConnection().getRemoteInetSocketAddress(), ms);
	}

	private MuxableSocketSIP open(Socket s) throws IOException {
		MuxableSocketSIP ms = new MuxableSocketSIP(s, this);
		sockets.add(ms);
		connections.put(ms.getConnection().getRemoteInetSocketAddress(), ms);
		Thread t = new Thread(ms, "SIP TCP reader " + ms);
		t.setDaemon(true);
		t.start();
		return ms;
	}

	public void run() {
		ServerSocket ss = serverSocket;
		while (!ss.isClosed()) {
			try {
				open(ss.accept());
			} catch (IOException e) {
				if (!ss.isClosed()) {
					TransportLogger.logSocketError(e);
				}
			}
		}
	}
}
