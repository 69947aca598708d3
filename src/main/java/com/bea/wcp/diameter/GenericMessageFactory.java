/*
 * Builds plain Request and Answer objects, either decoded from a buffer with their connection or
 * newly made for a command or a request.
 */
package com.bea.wcp.diameter;

import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * Message factory that creates plain Request and Answer messages.
 */
public class GenericMessageFactory implements MessageFactory {

    public Request createRequest(ByteBuffer bb, Connection connection) {
        return new Request(bb, connection);
    }

    public Answer createAnswer(ByteBuffer bb, Connection connection) {
        return new Answer(bb, connection);
    }

    /**
     * The session ID may be null, in which case the request carries no Session-Id AVP.
     */
    public Request createRequest(Node node, Command cmd, int appId, String sessionId) {
        return new Request(node, cmd, appId, sessionId);
    }

    public Answer createAnswer(Request req, ResultCode rc) {
        return new Answer(req, rc);
    }
}
