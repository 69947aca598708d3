/*
 * Common operations over the channel a connection uses: buffer reads and writes, address and port
 * queries, open and connected state, closing and socket options. NioConnection picks a TCP or SCTP
 * implementation by protocol name.
 */
package com.bea.wcp.diameter.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * This interface abstracts the common operations of the channel types used by connections.
 *
 */
public interface ChannelAdapter {
    /**
     * May write only part of the buffer, so callers loop until it is drained.
     */
    public int write(ByteBuffer bb) throws IOException;
    public int read(ByteBuffer bb) throws IOException;
    public InetAddress getInetAddress();
    public SocketAddress getRemoteAddress() throws IOException;
    public int getPort();
    public boolean isConnected();
    public boolean isOpen();
    public void close() throws IOException;
    public void shutdownInput() throws IOException;
    public void setKeepAlive(boolean on) throws SocketException;


    public String getLocalAddress()throws IOException;
    public int getLocalPort() throws IOException;

}
