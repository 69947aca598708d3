/*
 * Wraps a TCP SocketChannel as a ChannelAdapter, either connecting out to a peer or wrapping an
 * accepted channel; every call passes straight to the channel or its socket.
 */
package com.bea.wcp.diameter.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * TCP Channel
 * 
 */
public class TCPAdapterImpl implements ChannelAdapter {

	private SocketChannel sc;

	public TCPAdapterImpl(int connectTimeoutMillis, SocketAddress socketAddress) throws IOException {
		// A zero timeout connects with the blocking SocketChannel.open(address), which has no time
		// limit of its own; otherwise the socket connects within the given number of milliseconds.
		if (connectTimeoutMillis == 0) {
			this.sc = SocketChannel.open(socketAddress);
		} else {
			this.sc = SocketChannel.open();
			try {
				this.sc.socket().connect(socketAddress, connectTimeoutMillis);
			} catch (IOException e) {
				// Closing on failure keeps the unconnected channel from staying open once the
				// exception leaves the constructor.
				this.sc.close();
				throw e;
			}
		}

		// Zero means reads through the socket never time out.
		this.sc.socket().setSoTimeout(0);
	}

	public TCPAdapterImpl(SocketChannel sc) {
		this.sc = sc;
	}

	@Override
	public final int write(ByteBuffer src) throws IOException {
		return sc.write(src);
	}

	@Override
	public final int read(ByteBuffer dst) throws IOException {
		return sc.read(dst);
	}

	@Override
	public final InetAddress getInetAddress() {
		return sc.socket().getInetAddress();
	}

	@Override
	public final SocketAddress getRemoteAddress() {
		return sc.socket().getRemoteSocketAddress();
	}

	@Override
	public final int getPort() {
		return sc.socket().getPort();
	}

	@Override
	public final boolean isConnected() {
		return sc.socket().isConnected();
	}

	@Override
	public final boolean isOpen() {
		return sc.isOpen();
	}

	@Override
	public final void close() throws IOException {
		sc.close();
	}

	@Override
	public final void shutdownInput() throws IOException {
		sc.socket().shutdownInput();
	}

	@Override
	public final void setKeepAlive(boolean on) throws SocketException {
		sc.socket().setKeepAlive(on);
	}

	@Override
	public String getLocalAddress() throws IOException {
		// Returns the local IP address as text, not a host name.
		return sc.socket().getLocalAddress().getHostAddress();
	}

    @Override
	public int getLocalPort() throws IOException {
		return sc.socket().getLocalPort();
	}
}
