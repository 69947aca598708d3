package com.bea.wcp.diameter.transport;

import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Peer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A transport connection between the local node and a peer.
 */
public interface Connection {

    /** Encodes and sends a message. */
    void send(Message msg) throws IOException;

    /** Sends an encoded message. */
    void send(ByteBuffer bb) throws IOException;

    /** Closes the connection and reports the loss to the peer. */
    void disconnect();

    /** Closes the connection only. */
    void close();

    boolean isClosed();

    /** True if this side opened the connection. */
    boolean isInitiator();

    /** True if the peer opened the connection. */
    boolean isResponder();

    Node getNode();

    /** The peer, or null while a responder connection has not yet received a CER. */
    Peer getPeer();

    /** Starts reading messages from the connection. */
    void startReader();

    /** Starts the TLS handshake, when TLS is on. */
    void handshake();
}
