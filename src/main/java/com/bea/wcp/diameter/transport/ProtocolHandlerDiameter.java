package com.bea.wcp.diameter.transport;

import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.util.Debug;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import weblogic.protocol.ProtocolHandler;
import weblogic.protocol.ServerChannel;

/**
 * Takes the connections the server accepts on its "diameter" channels: each becomes a
 * MuxableSocketDiameter of the node with its own reader. Until a node is set (and after it is
 * cleared) connections are refused by closing them.
 */
public class ProtocolHandlerDiameter implements ProtocolHandler {

    private static final ProtocolHandler theOne = new ProtocolHandlerDiameter();

    private volatile Node node;

    protected ProtocolHandlerDiameter() {
    }

    public static ProtocolHandler getProtocolHandler() {
        return theOne;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * Whether the channel's connections run TLS.
     */
    protected boolean isSecure() {
        return false;
    }

    public void acceptConnection(SocketChannel socket, ServerChannel channel) throws IOException {
        Node n = node;
        if (n == null) {
            socket.close();
            return;
        }
        if (Debug.isDebug()) Debug.debug("Accepted connection: " + socket.getRemoteAddress() + " on " + channel);
        new MuxableSocketDiameter(n, new TCPAdapterImpl(socket), channel, isSecure()).getConnection().startReader();
    }
}
