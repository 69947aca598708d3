package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.connector.Connector;
import com.bea.wcp.sip.engine.connector.ConnectorID;
import com.bea.wcp.sip.engine.connector.ConnectorManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

/**
 * Finds the listen host and address of a connector by its id.
 */
final class NetworkAccessPointManager {

	private ConnectorManager connectorMgr;

	void setConnectorManager(ConnectorManager connectorMgr) {
		this.connectorMgr = connectorMgr;
	}

	/**
	 * The connector's listen host, or null for an unknown connector.
	 */
	String getListenHost(ConnectorID cID) {
		Connector c = find(cID);
		return c == null ? null : c.getHostName();
	}

	/**
	 * The connector's listen address, or null for an unknown connector or host.
	 */
	InetAddress getListenAddress(ConnectorID cID) {
		String host = getListenHost(cID);
		if (host == null) {
			return null;
		}
		try {
			return InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	private Connector find(ConnectorID cID) {
		for (Iterator<Connector> it = connectorMgr.getConnectors(); it.hasNext();) {
			Connector c = it.next();
			if (c.getId().equals(cID)) {
				return c;
			}
		}
		return null;
	}
}
