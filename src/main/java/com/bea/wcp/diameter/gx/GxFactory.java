/*
 * Message factory and command definitions for Gx. The anonymous factory builds Gx classes for
 * command code 272 (GxCCR/GxCCA) and code 258 (GxRAR/GxRAA), either by decoding a received buffer
 * or by creating a new message. The four Command constants are defined with this factory under the
 * Gx application number when the class initializes. GxCCR and GxRAR refer to these constants when
 * they are constructed.
 */
package com.bea.wcp.diameter.gx;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.MessageFactory;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public final class GxFactory {

    /**
     * Declared before the commands because static fields initialize in textual order, so the
     * factory is non-null when it is passed to Command.define.
     */
    public static MessageFactory gxFACTORY = new MessageFactory() {
        @Override
        public Request createRequest(ByteBuffer bb, Connection c) {
            Request request = null;
            // Codes other than 272 and 258 give null, and the same holds in createAnswer below.
            if (Message.getCode(bb) == 272) {
                request = new GxCCR(bb, c);
            } else if (Message.getCode(bb) == 258) {
                request = new GxRAR(bb, c);
            }
            return request;
        }

        @Override
        public Answer createAnswer(ByteBuffer bb, Connection c) {
            Answer answer = null;
            if (Message.getCode(bb) == 272) {
                answer = new GxCCA(bb, c);
            } else if (Message.getCode(bb) == 258) {
                answer = new GxRAA(bb, c);
            }
            return answer;
        }

        @Override
        public Request createRequest(Node node, Command cmd, int appId, String sessionId) {
            // With assertions disabled, any code other than 272 produces a GxRAR.
            assert cmd.isRequest() && (cmd.getCode() == 272 || cmd.getCode() == 258);
            if (cmd.getCode() == 272) {
                return new GxCCR(node, appId, sessionId);
            } else {
                return new GxRAR(node, appId, sessionId);
            }
        }

        @Override
        public Answer createAnswer(Request req, ResultCode rc) {
            assert req.getCode() == 272 || req.getCode() == 258;
            if (req.getCode() == 272) {
                // The cast requires that a code-272 request be a GxCCR, which holds for requests
                // built by this factory.
                return new GxCCA((GxCCR) req, rc);
            } else {
                return new GxRAA((GxRAR) req, rc);
            }
        }
    };
    /**
     * The request and answer for a code share the same number and factory and differ in name and
     * in the first boolean.
     */
    public static final Command GXCCR =
        Command.define(272, PCRFDefinitions.GX_APPLICATION_ID.getNum(),
        "Gx-Credit-Control-Request", true, true, gxFACTORY);
    public static final Command GXCCA =
        Command.define(272, PCRFDefinitions.GX_APPLICATION_ID.getNum(),
        "Gx-Credit-Control-Answer", false, true, gxFACTORY);
    public static final Command GXRAR =
        Command.define(258, PCRFDefinitions.GX_APPLICATION_ID.getNum(),
        "Gx-Reauthorization-Request", true, true, gxFACTORY);
    public static final Command GXRAA =
        Command.define(258, PCRFDefinitions.GX_APPLICATION_ID.getNum(),
        "Gx-Reauthorization-Answer", false, true, gxFACTORY);
}
