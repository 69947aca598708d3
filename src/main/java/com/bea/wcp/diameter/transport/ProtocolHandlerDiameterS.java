/*
 * Accepts TLS-channel connections through the inherited acceptConnection, which passes isSecure(),
 * true here, to each MuxableSocketDiameter it creates.
 */
package com.bea.wcp.diameter.transport;

import weblogic.protocol.ProtocolHandler;

/**
 * Takes the connections of the "diameters" (TLS) channels.
 */
public class ProtocolHandlerDiameterS extends ProtocolHandlerDiameter {

    private static final ProtocolHandler theOne = new ProtocolHandlerDiameterS();

    public static ProtocolHandler getProtocolHandler() {
        return theOne;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }
}
