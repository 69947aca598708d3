package com.bea.wcp.diameter.transport;

import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Peer;
import com.bea.wcp.diameter.util.Debug;

import java.io.IOException;

import weblogic.protocol.ServerChannel;

/**
 * A Diameter TCP (or TLS) connection on a server channel: inbound ones come from the channel's
 * protocol handler, outbound ones are opened to a peer through the channel.
 */
public class MuxableSocketDiameter {

    private final NioConnection connection;

    /**
     * An accepted connection of the node.
     */
    MuxableSocketDiameter(Node node, ChannelAdapter socket, ServerChannel channel, boolean secure) {
        this.connection = secure ? new NioTlsConnection(node, socket) : new NioConnection(node, socket);
    }

    private MuxableSocketDiameter(NioConnection connection) {
        this.connection = connection;
    }

    /**
     * Opens a connection to the peer; TLS when the node runs TLS. A TLS connection uses its own
     * protocol versions and the system's connect timeout.
     *
     * @param connectTimeoutMillis 0 waits as long as the system does
     * @param protocols TLS protocol versions of the channel, or null
     */
    public static MuxableSocketDiameter createConnection(Node node, Peer peer, ServerChannel channel,
            int connectTimeoutMillis, String[] protocols) throws IOException {
        NioConnection c = node.isTlsEnabled() ? new NioTlsConnection(peer)
                : new NioConnection(peer, connectTimeoutMillis);
        if (Debug.isDebug()) Debug.debug("New outgoing connection: " + c + " on " + channel);
        return new MuxableSocketDiameter(c);
    }

    public NioConnection getConnection() {
        return connection;
    }
}
