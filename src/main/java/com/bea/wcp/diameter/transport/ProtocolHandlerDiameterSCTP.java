package com.bea.wcp.diameter.transport;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import weblogic.protocol.ProtocolHandler;
import weblogic.protocol.ServerChannel;

/**
 * Holds the node for the "diameter-sctp" channels. Their associations are accepted by the
 * SCTPListenThreadManager's tasks, not handed over as stream sockets, so one that is is refused.
 */
public class ProtocolHandlerDiameterSCTP extends ProtocolHandlerDiameter {

    private static final ProtocolHandler theOne = new ProtocolHandlerDiameterSCTP();

    public static ProtocolHandler getProtocolHandler() {
        return theOne;
    }

    @Override
    public void acceptConnection(SocketChannel socket, ServerChannel channel) throws IOException {
        socket.close();
    }
}
