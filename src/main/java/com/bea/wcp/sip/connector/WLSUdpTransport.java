package com.bea.wcp.sip.connector;

import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.connector.Connector;
import com.bea.wcp.sip.engine.connector.transport.Transport;
import com.bea.wcp.sip.engine.connector.transport.UdpConnection;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowImpl;
import com.bea.wcp.sip.engine.connector.transport.flow.StunMessageBuilder;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.i18n.TransportLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.function.Consumer;

/**
 * The UDP transport of a connector: one datagram channel bound to the listen address, read by one
 * thread. Each datagram is one message; one that does not parse is dropped and reading goes on.
 * A STUN datagram (RFC 5389) is a keep-alive of the flow (RFC 5626) with its sender: a Binding
 * request is answered by the flow, a success response is the flow's pong.
 */
public class WLSUdpTransport extends Transport implements Runnable {

	/** Largest UDP payload. */
	private static final int MAX_DATAGRAM = 65535;

	private DatagramChannel listenChannel;
	private volatile long lastUsed;
	private InetSocketAddress localAddress;
	private Thread reader;

	public WLSUdpTransport(Connector connector, Consumer<SipServletMessageImpl> receiver) {
		super(connector, receiver);
	}

	public boolean isReliable() {
		return false;
	}

	/**
	 * The part of the transport that keeps its channels: this transport, with its one listen
	 * channel.
	 */
	public WLSUdpTransport getUdpTransportModule() {
		return this;
	}

	/**
	 * Notes that the channel was used now (a flow's keep-alive went out on it).
	 */
	public void updateChannelTimeStamp(DatagramChannel channel) {
		if (channel == listenChannel) {
			lastUsed = System.currentTimeMillis();
		}
	}

	public DatagramChannel getListenChannel() {
		return listenChannel;
	}

	public synchronized void start() throws IOException {
		if (listenChannel != null) {
			return;
		}
		Connector c = getConnector();
		DatagramChannel ch = DatagramChannel.open();
		try {
			ch.bind(new InetSocketAddress(InetAddress.getByName(c.getHostName()), c.getPort()));
		} catch (IOException e) {
			ch.close();
			throw e;
		}
		listenChannel = ch;
		localAddress = (InetSocketAddress) ch.getLocalAddress();
		setStarted(true);
		reader = new Thread(this, "SIP UDP reader " + localAddress);
		reader.setDaemon(true);
		reader.start();
	}

	public synchronized void stop() {
		if (listenChannel == null) {
			return;
		}
		setStarted(false);
		try {
			listenChannel.close();
		} catch (IOException e) {
			// closing anyway
		}
		try {
			reader.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		listenChannel = null;
	}

	public int getLocalPort() {
		return localAddress == null ? -1 : localAddress.getPort();
	}

	public Connection getConnection(InetSocketAddress remote) throws IOException {
		DatagramChannel ch = listenChannel;
		if (ch == null) {
			throw new IOException(this + " is not started");
		}
		return new UdpConnection(this, ch, remote, localAddress);
	}

	public void run() {
		DatagramChannel ch = listenChannel;
		ByteBuffer buf = ByteBuffer.allocate(MAX_DATAGRAM);
		while (ch.isOpen()) {
			buf.clear();
			SocketAddress from;
			try {
				from = ch.receive(buf);
			} catch (ClosedChannelException e) {
				break;
			} catch (IOException e) {
				TransportLogger.logSocketError(e);
				continue;
			}
			buf.flip();
			byte[] data = new byte[buf.remaining()];
			buf.get(data);
			if (isKeepAlive(data)) {
				continue;
			}
			if (isStun(data)) {
				stunReceived(data, (InetSocketAddress) from);
				continue;
			}
			receive(data, 0, data.length, new UdpConnection(this, ch, (InetSocketAddress) from, localAddress));
		}
	}

	/**
	 * A STUN message: the two top bits zero and the magic cookie after type and length.
	 */
	private static boolean isStun(byte[] data) {
		return data.length >= 20 && (data[0] & 0xC0) == 0 && data[4] == 0x21 && data[5] == 0x12
				&& data[6] == (byte) 0xA4 && data[7] == 0x42;
	}

	private void stunReceived(byte[] data, InetSocketAddress from) {
		SipService service = SipService.getService();
		FlowImpl flow = service == null ? null
				: service.getSipServer().getFlowManager().lookupLocalFlowImpl(from, localAddress, "udp");
		if (flow == null) {
			return;
		}
		StunMessageBuilder.StunMessage msg = StunMessageBuilder.parseStunMessage(ByteBuffer.wrap(data));
		if (msg.isBindingRequest()) {
			flow.pingReceived(from, data);
		} else if (msg.isSuccessResponse()) {
			flow.pongReceived(data);
		}
	}

	/**
	 * A datagram of CR and LF only is a keep-alive, not a message.
	 */
	private static boolean isKeepAlive(byte[] data) {
		for (byte b : data) {
			if (b != '\r' && b != '\n') {
				return false;
			}
		}
		return true;
	}
}
