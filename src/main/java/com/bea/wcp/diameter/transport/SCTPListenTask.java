/*
 * Accepts incoming SCTP connections for one group of network access points and hands each one to
 * an SCTPConnection whose reader it starts. The constructor opens an unbound server channel, and
 * bind() must run before run() so accept has an endpoint; SCTPListenThreadManager does both before
 * starting the thread. run() loops on a blocking accept until stop() sets the shared stopped flag
 * and closes the channel. The flag is read and written only through synchronized methods, so the
 * listen thread sees a stop issued from another thread.
 */
package com.bea.wcp.diameter.transport;

import com.bea.wcp.diameter.Node;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.i18n.DiameterProviderLogger;
import com.sun.nio.sctp.SctpChannel;
import com.sun.nio.sctp.SctpServerChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousCloseException;

import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.protocol.ServerChannel;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

class SCTPListenTask implements Runnable {

	/**
	 * Access points served by this one channel; the first supplies the port, the ServerChannel and
	 * the primary bind address.
	 */
	private final NetworkAccessPointMBean[] naps;
	private final Node node;
	private final SCTPListenThreadManager mgr;
	private final ServerChannel serverChannel;

	private static final String LISTEN_THREAD = "SCTPListenThread";

	private final SctpServerChannel channel;
	private boolean stopped;

	private static final DebugCategory DEBUG = Debug
			.getCategory("wlss.Transport");

	public SCTPListenTask(NetworkAccessPointMBean[] naps, Node node,
			SCTPListenThreadManager mgr) throws IOException {
		this.naps = naps;
		this.node = node;
		this.mgr = mgr;

		this.channel = createMessageChannel();
		// Every accepted connection gets the ServerChannel of the first access point, even when
		// several addresses are bound.
		serverChannel = getServerChannel(naps[0]);
	}

	private static ServerChannel getServerChannel(
			NetworkAccessPointMBean mbean) {
		return ServerConfig.getServerChannel(mbean);
	}

	private SctpServerChannel createMessageChannel() throws IOException {
		SctpServerChannel ch = null;
		// Open server socket on appropriate channel
		ch = SctpServerChannel.open();
		return ch;
	}

	public void run() {
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Starting SCTP diameter listen thread : " + getName());
		}
		while (!this.isStopped()) {
			try {
				// Blocks until a peer connects. After stop() closes the channel this throws
				// AsynchronousCloseException, and the loop then sees the stopped flag and ends;
				// other IOExceptions are logged and accepting goes on.
				SctpChannel incoming = channel.accept();
				SCTPConnection conn = new SCTPConnection(serverChannel, this.node, mgr, incoming);
				if (DEBUG.isEnabled()) {
					com.bea.wcp.sip.util.Debug.say("New incoming connection : " + conn);
				}
				conn.startReader();
			} catch (AsynchronousCloseException e) {
				if (DEBUG.isEnabled()) {
					com.bea.wcp.sip.util.Debug
							.pd("Shutting down due to async close : "
									+ getName());
				}
			} catch (IOException e) {
				DiameterProviderLogger.logIOExceptionAcceptSCTPChannel(e);
			}
		}
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("SCTP diameter listen thread : " + getName() + " existing");
		}

	}

	private synchronized boolean isStopped() {
		return stopped;
	}

	public void bind() throws IOException {
		assert naps.length > 0;
		if (naps.length == 1) {
			InetSocketAddress addr = new InetSocketAddress(naps[0]
					.getListenAddress(), naps[0].getListenPort());
			channel.bind(addr);

		} else {
			// multi-homed configuration.
			int port = naps[0].getListenPort();
			// Every address is bound on the first access point's port: the first through bind(),
			// which fixes the port, and the rest added to the same endpoint with bindAddress().
			for (NetworkAccessPointMBean nap : naps) {
				InetAddress ia = InetAddress.getByName(nap.getListenAddress());
				SocketAddress addr = new InetSocketAddress(ia, port);
				if (nap == naps[0]) {
					this.channel.bind(addr);
				} else {
					this.channel.bindAddress(ia);
				}
				if (DEBUG.isEnabled()) {
					com.bea.wcp.sip.util.Debug.say("Creating multi-homed SCTP socket bound to :"
							+ addr);
				}
			}

		}
	}

	public String getName() {
		StringBuffer sb = new StringBuffer();
		for (NetworkAccessPointMBean nap : naps) {
			sb.append(nap.getName());
			sb.append(" ");
		}
		// Example: access points named a and b give "SCTPListenThread-a b ", with a trailing
		// space.
		return LISTEN_THREAD + "-" + sb.toString();
	}

	public synchronized void stop() {
		try {
			this.setStopped(true);
			channel.close();
		} catch (IOException e) {
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.pd("Error shutting down SCTP listener", e);
			}
		}
	}

	private synchronized void setStopped(boolean stopped) {
		this.stopped = stopped;

	}

	public NetworkAccessPointMBean[] getNetworkAccessPointMBeans() {
		return this.naps;
	}

}
