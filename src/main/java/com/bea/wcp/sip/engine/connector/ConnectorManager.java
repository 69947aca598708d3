package com.bea.wcp.sip.engine.connector;

import com.bea.wcp.sip.connector.WLSUdpTransport;
import com.bea.wcp.sip.engine.connector.transport.DnsResolver;
import com.bea.wcp.sip.engine.connector.transport.TcpTransport;
import com.bea.wcp.sip.engine.connector.transport.Transport;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.server.AddressImpl;
import com.bea.wcp.sip.engine.server.CallStateException;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipURIImpl;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.i18n.EngineLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * The server's connectors and their transports. init() builds a transport for each connector
 * (UDP and TCP; other transports are not served here), start() binds them, terminate() closes
 * them. Received messages go to the receiver given at construction. A request to send gets its
 * connection from getConnection(request), which picks the next hop by RFC 3263 without DNS SRV or
 * NAPTR: the top Route, else the Request-URI; its maddr, else host; its port, else 5060 (5061 for
 * TLS); its transport parameter, else UDP (TLS for sips).
 */
public class ConnectorManager {

	private final static DebugCategory DEBUG = Debug.getCategory("wlss.Transport");

	/** Largest request sent over UDP when the next hop names no transport (RFC 3261 18.1.1). */
	private static final int MAX_UDP_REQUEST = 1300;

	private final Consumer<SipServletMessageImpl> receiver;
	private final List<Connector> connectors = new CopyOnWriteArrayList<Connector>();
	private DnsResolver dnsResolver;

	/**
	 * @param receiver where received messages go (the server's MessageHandler.receiveMessage)
	 */
	public ConnectorManager(Consumer<SipServletMessageImpl> receiver) {
		this.receiver = receiver;
	}

	/**
	 * The server's connector manager: received messages go to its message handler, and the
	 * connectors are those of the configured SIP channels.
	 */
	public ConnectorManager(final CanaryServer server, ServerConfig conf) {
		this(new Consumer<SipServletMessageImpl>() {
			public void accept(SipServletMessageImpl msg) {
				try {
					server.getMessageHandler().receiveMessage(msg);
				} catch (CallStateException e) {
					EngineLogger.logErrorProcessingMessages(msg.getCallId(), e);
				}
			}
		});
		conf.addConnectors(this);
	}

	public void addConnector(Connector connector) {
		connectors.add(connector);
	}

	public void removeConnector(Connector connector) {
		if (connectors.remove(connector) && connector.getTransport() != null) {
			connector.getTransport().stop();
		}
	}

	public Iterator<Connector> getConnectors() {
		return connectors.iterator();
	}

	/**
	 * Builds the transport of each connector that has none yet.
	 */
	public void init() {
		for (Connector c : connectors) {
			if (c.getTransport() != null) {
				continue;
			}
			if ("udp".equals(c.getTransportName())) {
				c.setTransport(new WLSUdpTransport(c, receiver));
			} else if ("tcp".equals(c.getTransportName())) {
				c.setTransport(new TcpTransport(c, receiver));
			} else if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("no transport for connector " + c);
			}
		}
	}

	/**
	 * Binds and starts every transport.
	 */
	public void start() throws IOException {
		for (Connector c : connectors) {
			if (c.getTransport() != null) {
				c.getTransport().start();
			}
		}
	}

	public void terminate() {
		for (Connector c : connectors) {
			if (c.getTransport() != null) {
				c.getTransport().stop();
			}
		}
	}

	/**
	 * The connector of the transport whose listen or public host is the host; else the first one
	 * of the transport; else the first connector; null when there is none.
	 */
	public Connector getConnector(String host, String transport) {
		Connector first = null;
		for (Connector c : connectors) {
			if (transport != null && !transport.equalsIgnoreCase(c.getTransportName())) {
				continue;
			}
			if (host != null && (host.equalsIgnoreCase(c.getHostName())
					|| host.equalsIgnoreCase(c.getPublicURI().getHost()))) {
				return c;
			}
			if (first == null) {
				first = c;
			}
		}
		if (first == null && !connectors.isEmpty()) {
			first = connectors.get(0);
		}
		return first;
	}

	/**
	 * The started transport of that name ("udp", "tcp"), or null.
	 */
	public Transport getTransport(String name) {
		for (Connector c : connectors) {
			Transport t = c.getTransport();
			if (t != null && t.getLocalPort() > 0 && name.equalsIgnoreCase(c.getTransportName())) {
				return t;
			}
		}
		return null;
	}

	public synchronized DnsResolver getDnsResolver() {
		if (dnsResolver == null) {
			dnsResolver = new DnsResolver();
		}
		return dnsResolver;
	}

	/**
	 * The connection to the request's next hop; the request gets it, its remote address, its
	 * transport and, as local address (the Via sent-by), the listen address and port of the
	 * transport (this host's address for a wildcard listen address). A request of more than 1300
	 * bytes whose URI names no transport goes over TCP (RFC 3261 18.1.1).
	 */
	public Connection getConnection(SipServletRequestImpl req) throws IOException {
		return getConnection(req, null);
	}

	/**
	 * The connection to the request's next hop, or to the remote end of the flow when one is
	 * given (RFC 5626: a request sent on a flow goes to where the flow came from).
	 */
	public Connection getConnection(SipServletRequestImpl req, FlowBinder flow) throws IOException {
		URI target = flow != null ? flow.getRemoteURI() : req.getRequestURI();
		String route = flow != null ? null : req.getHeader("Route");
		if (route != null) {
			Address a = new AddressImpl(route);
			target = a.getURI();
		}
		if (!(target instanceof SipURI)) {
			throw new IOException("no SIP next hop for " + req.summary() + ": " + target);
		}
		SipURI uri = (SipURI) target;
		String transport = SipURIImpl.getTransport(uri instanceof SipURIImpl ? (SipURIImpl) uri : new SipURIImpl(uri));
		if ("udp".equals(transport) && uri.getTransportParam() == null
				&& req.getBytes().length > MAX_UDP_REQUEST && getTransport("tcp") != null) {
			transport = "tcp";
		}
		String host = uri.getMAddrParam() != null ? uri.getMAddrParam() : uri.getHost();
		int port = uri.getPort() > 0 ? uri.getPort() : ("tls".equals(transport) ? 5061 : 5060);
		Transport t = getTransport(transport);
		if (t == null) {
			throw new IOException("no " + transport + " transport for " + req.summary());
		}
		Connection c = t.getConnection(new InetSocketAddress(InetAddress.getByName(host), port));
		req.setConnection(c);
		req.setRemoteAddress(new InetSocketAddress(c.getRemoteInetAddress(), c.getRemotePort()));
		InetAddress local = InetAddress.getByName(t.getConnector().getHostName());
		if (local.isAnyLocalAddress()) {
			local = InetAddress.getLocalHost();
		}
		req.setLocalAddress(new InetSocketAddress(local, t.getLocalPort()));
		req.setTransport(transport.toUpperCase());
		return c;
	}
}
