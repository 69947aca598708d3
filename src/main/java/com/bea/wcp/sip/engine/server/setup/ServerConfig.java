package com.bea.wcp.sip.engine.server.setup;

import com.bea.wcp.sip.engine.connector.Connector;
import com.bea.wcp.sip.engine.connector.ConnectorManager;
import com.bea.wcp.sip.engine.connector.transport.Transport;
import com.bea.wcp.sip.engine.server.SipURIImpl;
import com.bea.wcp.sip.i18n.ResourceLogger;
import com.bea.wcp.sip.i18n.TransportLogger;
import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.management.descriptor.resource.DataTierResource;
import com.bea.wcp.sip.management.descriptor.resource.SipServerResource;
import com.bea.wcp.sip.util.DeploymentUtil;
import com.bea.wcp.sip.util.StringHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.sip.ServletParseException;

import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.protocol.ServerChannel;
import weblogic.server.channels.ServerChannelImpl;
import weblogic.sip.util.WebLogicRuntime;

/**
 * The engine's view of the server configuration: the sip-server descriptor, the host server's
 * name and SIP network channels, and the connectors (listening transports) built on those
 * channels.
 */
public final class ServerConfig {

	/** Replication inside this server's own JVM (no separate data tier). */
	public static final boolean LOCAL_REPLICATION_ENABLED = Boolean.getBoolean("wlss.local.replication");

	/** Replicas running in the engine servers themselves. */
	public static final boolean COLOCATED_REPLICATION_ENABLED = Boolean.getBoolean("wlss.colocated.replication");

	/** Dialogs are indexed (for Join/Replaces across the call states). */
	public static final boolean DIALOG_INDEX_ENABLED = Boolean.getBoolean("wlss.dialog.index");

	private static final WebLogicRuntime runtime = WebLogicRuntime.getWebLogicRuntime();

	private static final Map<NetworkAccessPointMBean, ServerChannel> channels =
		new ConcurrentHashMap<NetworkAccessPointMBean, ServerChannel>();

	private final StringHolder containerParams = new StringHolder();
	private final String serverName;
	private final Map<Connector, ServerChannel> connectorChannels = new ConcurrentHashMap<Connector, ServerChannel>();
	private ConnectorManager connectorMgr;

	public ServerConfig() {
		serverName = runtime.getServerName();
	}

	/**
	 * The current sip-server descriptor (updates replace its values in place).
	 */
	public static SipServerBean getSipServerBean() {
		return SipServerResource.getSipServerBean();
	}

	public static boolean isReplicationEnabled() {
		return LOCAL_REPLICATION_ENABLED || DataTierResource.getDataTierBean() != null;
	}

	/**
	 * Messages can be forwarded to the engine that owns a call only where call states are
	 * replicated.
	 */
	public static boolean isSidewaysEnabled() {
		return isReplicationEnabled();
	}

	/**
	 * SIP Outbound (RFC 5626) flows.
	 */
	public static boolean lookupEnableSipOutBound() {
		return Boolean.getBoolean("wlss.sip.outbound");
	}

	/**
	 * The globally routable URI of the server, or null when none is configured.
	 */
	public static SipURIImpl getGRUU() {
		SipServerBean bean = getSipServerBean();
		String uri = bean == null ? null : bean.getGloballyRoutableUri();
		if (uri == null || uri.trim().length() == 0) {
			return null;
		}
		try {
			return new SipURIImpl(uri.trim(), true);
		} catch (ServletParseException e) {
			ResourceLogger.logInvalidGloballyRoutableUri(uri);
			return null;
		}
	}

	/**
	 * True when host is one of the configured domain aliases; an alias "*.example.com" matches
	 * every host under example.com.
	 */
	public static boolean matchesDomainAliases(String host) {
		SipServerBean bean = getSipServerBean();
		if (host == null || bean == null || bean.getDomainAliasNames() == null) {
			return false;
		}
		for (String alias : bean.getDomainAliasNames()) {
			if (alias.startsWith("*")) {
				if (host.toLowerCase().endsWith(alias.substring(1).toLowerCase())) {
					return true;
				}
			} else if (alias.equalsIgnoreCase(host)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The network channel of a network access point; one channel per access point.
	 */
	public static ServerChannel getServerChannel(NetworkAccessPointMBean nap) {
		ServerChannel channel = channels.get(nap);
		if (channel == null) {
			channel = new NapChannel(nap);
			ServerChannel old = ((ConcurrentHashMap<NetworkAccessPointMBean, ServerChannel>) channels).putIfAbsent(nap, channel);
			if (old != null) {
				channel = old;
			}
		}
		return channel;
	}

	/**
	 * The enabled SIP network access points (sip, sips) of the host server.
	 */
	public NetworkAccessPointMBean[] getNetworkAccessPoints() {
		List<NetworkAccessPointMBean> list = new ArrayList<NetworkAccessPointMBean>();
		ServerMBean server = runtime.getRuntimeAccess().getServer();
		for (NetworkAccessPointMBean nap : server.getNetworkAccessPoints()) {
			for (String protocol : DeploymentUtil.SIP_PROTOCOLS) {
				if (nap.isEnabled() && protocol.equalsIgnoreCase(nap.getProtocol())) {
					list.add(nap);
					break;
				}
			}
		}
		return list.toArray(new NetworkAccessPointMBean[list.size()]);
	}

	public StringHolder getContainerParams() {
		return containerParams;
	}

	/**
	 * The server's name as configured in the host.
	 */
	public String getConfiguredServerName() {
		return serverName;
	}

	public String getServerName() {
		return serverName;
	}

	/**
	 * Adds the connectors of the SIP channels to the connector manager: a "sip" channel listens
	 * on UDP and TCP at its address and port. The channels' transports start with
	 * {@link #startUdpThreads()}.
	 */
	public void addConnectors(ConnectorManager connectorMgr) {
		this.connectorMgr = connectorMgr;
		for (NetworkAccessPointMBean nap : getNetworkAccessPoints()) {
			if (!"sip".equalsIgnoreCase(nap.getProtocol())) {
				continue;
			}
			for (String transport : new String[] { "udp", "tcp" }) {
				Connector c = new Connector(transport, nap.getListenAddress(), nap.getListenPort(), null, -1);
				connectorMgr.addConnector(c);
				connectorChannels.put(c, getServerChannel(nap));
			}
		}
	}

	/**
	 * The TCP transport listening on the channel, or null.
	 */
	public Transport getTcpTransport(ServerChannel channel) {
		for (Map.Entry<Connector, ServerChannel> e : connectorChannels.entrySet()) {
			if (e.getValue() == channel && "tcp".equals(e.getKey().getTransportName())) {
				return e.getKey().getTransport();
			}
		}
		return null;
	}

	/**
	 * The channel a transport listens on, or null.
	 */
	public ServerChannel getNetworkChannel(Transport transport) {
		for (Map.Entry<Connector, ServerChannel> e : connectorChannels.entrySet()) {
			if (e.getKey().getTransport() == transport) {
				return e.getValue();
			}
		}
		return null;
	}

	/**
	 * Binds and starts the transports of the channels (the datagram readers and the stream
	 * listeners); a channel that cannot be bound is reported.
	 */
	public void startUdpThreads() {
		if (connectorMgr == null) {
			return;
		}
		try {
			connectorMgr.start();
		} catch (IOException e) {
			TransportLogger.logSocketError(e);
		}
	}

	/**
	 * Stops the datagram transports.
	 */
	public void stopUdpThreads() {
		for (Connector c : connectorChannels.keySet()) {
			if ("udp".equals(c.getTransportName()) && c.getTransport() != null) {
				c.getTransport().stop();
			}
		}
	}

	private static final class NapChannel extends ServerChannelImpl {
		private final NetworkAccessPointMBean nap;

		NapChannel(NetworkAccessPointMBean nap) {
			super(nap);
			this.nap = nap;
		}

		@Override
		public String toString() {
			return nap.getName() + "[" + nap.getProtocol() + "://" + nap.getListenAddress() + ":" + nap.getListenPort() + "]";
		}
	}
}
