package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.engine.connector.Connector;
import com.bea.wcp.sip.engine.server.CanaryServer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.sip.SipURI;

/**
 * Tells whether a URI addresses this server: its host and port (5060, or 5061 for sips, when it
 * has none) are those of a connector, by listen or public address, and its transport parameter,
 * if any, is the connector's. A connector listening on the wildcard address is reached by any
 * address of this host.
 */
public class LocalTransport {

	private final CanaryServer server;
	private volatile Set<InetAddress> hostAddresses = Collections.emptySet();

	public LocalTransport(CanaryServer server) {
		this.server = server;
	}

	/**
	 * Reads the addresses of this host's interfaces.
	 */
	public void init() {
		Set<InetAddress> addrs = new HashSet<InetAddress>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				addrs.addAll(Collections.list(ni.getInetAddresses()));
			}
		} catch (SocketException e) {
			// only the configured addresses are known then
		}
		hostAddresses = addrs;
	}

	public boolean isLocalServer(SipURI uri) {
		String transport = uri.getTransportParam();
		int port = uri.getPort() > 0 ? uri.getPort() : (uri.isSecure() ? 5061 : 5060);
		String host = uri.getHost();
		for (Iterator<Connector> it = server.getConnectorManager().getConnectors(); it.hasNext();) {
			Connector c = it.next();
			if (transport != null && !transport.equalsIgnoreCase(c.getTransportName())) {
				continue;
			}
			SipURI pub = c.getPublicURI();
			if (port == pub.getPort() && sameHost(host, pub.getHost())) {
				return true;
			}
			if (port == c.getListenPort() && isListenHost(host, c.getHostName())) {
				return true;
			}
		}
		return false;
	}

	private static boolean sameHost(String host, String other) {
		if (host.equalsIgnoreCase(other)) {
			return true;
		}
		try {
			return InetAddress.getByName(host).equals(InetAddress.getByName(other));
		} catch (UnknownHostException e) {
			return false;
		}
	}

	private boolean isListenHost(String host, String listenHost) {
		try {
			InetAddress listen = InetAddress.getByName(listenHost);
			if (!listen.isAnyLocalAddress()) {
				return sameHost(host, listenHost);
			}
			InetAddress addr = InetAddress.getByName(host);
			return addr.isLoopbackAddress() || hostAddresses.contains(addr);
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
