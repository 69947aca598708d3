package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.connector.Connector;
import com.bea.wcp.sip.engine.connector.ConnectorID;
import com.bea.wcp.sip.engine.connector.ConnectorManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

/**
 * The listen host and address of the server's connectors.
 */
final class NetworkAccessPointManager {

	private ConnectorManager connectorMgr;

	void setConnectorManager(ConnectorManager connectorMgr) {
		this.connectorMgr = connectorMgr;
	}

	/**
	 * The listen host of the connector, or null when there is no such connector.
	 */
	String getListenHost(ConnectorID id) {
		Connector c = find(id);
		return c == null ? null : c.getHostName();
	}

	/**
	 * The listen address of the connector, or null when there is none or its host is unknown.
	 */
	InetAddress getListenAddress(ConnectorID id) {
		String host = getListenHost(id);
		if (host == null) {
			return null;
		}
		try {
			return InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	private Connector find(ConnectorID id) {
		for (Iterator<Connector> it = connectorMgr.getConnectors(); it.hasNext();) {
			Connector c = it.next();
			if (c.getId().equals(id)) {
				return c;
			}
		}
		return null;
	}
}
