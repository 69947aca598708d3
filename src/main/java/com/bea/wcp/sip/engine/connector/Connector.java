package com.bea.wcp.sip.engine.connector;

import com.bea.wcp.sip.engine.connector.transport.Transport;
import com.bea.wcp.sip.engine.server.SipURIImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.sip.SipURI;

/**
 * One listen point of the SIP server: a transport ("udp", "tcp") on a listen host and port, with
 * the address it is known by from outside (the public address, e.g. behind a NAT or a load
 * balancer), and the Transport that serves it once the ConnectorManager has built it.
 */
public class Connector {

	private final ConnectorID id;
	private final String transportName;
	private final String host;
	private final int port;
	private final String publicHost;
	private final int publicPort;
	private Transport transport;

	/** The listen host of a connector configured without one: all interfaces. */
	private static final String ANY_HOST = "0.0.0.0";

	/**
	 * @param host the listen host; null or empty for all interfaces
	 * @param publicHost the host to advertise, or null for the listen host
	 * @param publicPort the port to advertise, or -1 for the listen port
	 */
	public Connector(String transportName, String host, int port, String publicHost, int publicPort) {
		this.transportName = transportName.toLowerCase();
		this.host = host == null || host.length() == 0 ? ANY_HOST : host;
		this.port = port;
		this.publicHost = publicHost;
		this.publicPort = publicPort;
		this.id = new ConnectorID(this.transportName, this.host, port);
	}

	public ConnectorID getId() {
		return id;
	}

	public String getTransportName() {
		return transportName;
	}

	public String getHostName() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * The listen port, or the one the transport got when the configured port was 0.
	 */
	public int getListenPort() {
		return transport != null && transport.getLocalPort() > 0 ? transport.getLocalPort() : port;
	}

	public Transport getTransport() {
		return transport;
	}

	void setTransport(Transport transport) {
		this.transport = transport;
	}

	/**
	 * The URI this connector is reached by: sip:public-host:public-port;transport=x, with this
	 * host's address for a connector on all interfaces that has no public host.
	 */
	public SipURI getPublicURI() {
		String h = publicHost != null ? publicHost : host;
		if (publicHost == null && ANY_HOST.equals(host)) {
			try {
				h = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				h = InetAddress.getLoopbackAddress().getHostAddress();
			}
		}
		int p = publicPort > 0 ? publicPort : getListenPort();
		SipURIImpl uri = new SipURIImpl("sip", null, h, p);
		uri.setTransportParam(transportName);
		return uri;
	}

	public String toString() {
		return id.toString();
	}
}
