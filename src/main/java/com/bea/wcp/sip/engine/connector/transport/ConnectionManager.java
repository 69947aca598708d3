package com.bea.wcp.sip.engine.connector.transport;

import com.bea.wcp.sip.management.descriptor.beans.ConnectionReusePoolBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connection reuse pools (sip-server "connection-reuse-pool"): to a pool's destination the
 * TCP transport opens up to the pool's maximum of connections and then sends over them in turn;
 * to any other address it keeps one connection.
 */
public final class ConnectionManager {

	/** The most connections a pool may keep to its destination. */
	public static final int MAX_CONNECTIONS_PER_DESTINATION = 10;

	private static final ConnectionManager INSTANCE = new ConnectionManager();

	private final Map<InetSocketAddress, Pool> pools = new ConcurrentHashMap<InetSocketAddress, Pool>();

	private ConnectionManager() {
	}

	public static ConnectionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds the pool of the bean; a destination that does not resolve is an error.
	 */
	public void addDestination(ConnectionReusePoolBean bean) {
		InetAddress addr;
		try {
			addr = InetAddress.getByName(bean.getDestination());
		} catch (IOException e) {
			throw new IllegalArgumentException("connection pool " + bean.getPoolName()
					+ ": unknown destination " + bean.getDestination(), e);
		}
		int port = bean.getDestinationPort() > 0 ? bean.getDestinationPort() : 5060;
		pools.put(new InetSocketAddress(addr, port), new Pool(bean.getMaximumConnections()));
	}

	/**
	 * A connection of the pool to the destination, opening one while the pool has fewer than its
	 * maximum open; null when the destination has no pool.
	 */
	MuxableSocketSIP select(InetSocketAddress dest, TcpTransport transport) throws IOException {
		Pool pool = pools.get(dest);
		return pool == null ? null : pool.select(dest, transport);
	}

	private static final class Pool {
		private final int max;
		private final List<MuxableSocketSIP> open = new ArrayList<MuxableSocketSIP>();
		private int next;

		Pool(int max) {
			this.max = Math.max(1, max);
		}

		synchronized MuxableSocketSIP select(InetSocketAddress dest, TcpTransport transport) throws IOException {
			for (Iterator<MuxableSocketSIP> it = open.iterator(); it.hasNext();) {
				MuxableSocketSIP ms = it.next();
				if (ms.isConnectionClosed() || ms.getTransport() != transport) {
					it.remove();
				}
			}
			if (open.size() < max) {
				MuxableSocketSIP ms = transport.connect(dest);
				open.add(ms);
				return ms;
			}
			MuxableSocketSIP ms = open.get(next % open.size());
			next = (next + 1) % open.size();
			return ms;
		}
	}
}
