/*
 * Maps Diameter command codes 272 (Credit-Control) and 258 (Re-Auth) in the Gxx application onto
 * the Gxx message classes, using one anonymous MessageFactory shared by four Command constants. On
 * receive, the class is chosen from the code read out of the buffer; on send, it is chosen from
 * the command code or the request's code. The factory field is declared before the Command
 * constants, so static initialization order guarantees it is non-null when Command.define receives
 * it. The constants are created when the class initializes, for example when GxxCCR or GxxRAR read
 * GXXCCR or GXXRAR, or when GxxSimulator instantiates this class.
 */
package com.bea.wcp.diameter.gxx;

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

/**
 * The <b>GxxFactory</b> class holds the MessageFactory that creates the
 * Gxx-specific Diameter messages, and defines the Gxx command objects.
 */
public class GxxFactory {
    // Command codes: 272 = Credit-Control, 258 = Re-Auth
    private static MessageFactory gxxFACTORY = new MessageFactory() {
        // Any code other than 272 or 258 yields null.
        @Override
        public Request createRequest(ByteBuffer bb, Connection c) { // Receive
            Request request = null;
            // Reads the code from the buffer for each comparison.
            if (Message.getCode(bb) == 272)
                request = new GxxCCR(bb, c);
            else if (Message.getCode(bb) == 258)
                request = new GxxRAR(bb, c);
            return request;
        }

        @Override
        public Answer createAnswer(ByteBuffer bb, Connection c) { // Receive
            Answer answer = null;
            if (Message.getCode(bb) == 272)
                answer = new GxxCCA(bb, c);
            else if (Message.getCode(bb) == 258)
                answer = new GxxRAA(bb, c);
            return answer;
        }

        // The assert runs only with assertions enabled; without it, any code other than 272
        // produces a GxxRAR.
        @Override
        public Request createRequest(Node node, Command cmd, int appId, String sessionId) {
            assert (cmd.isRequest() && (cmd.getCode() == 272 || cmd.getCode() == 
                258));
            Request request;
            if (cmd.getCode() == 272)
                request = new GxxCCR(node, appId, sessionId);
            else
                request = new GxxRAR(node, appId, sessionId);
            return request;
        }

        // The casts require req to be a GxxCCR or GxxRAR; any other Request class raises
        // ClassCastException.
        @Override
        public Answer createAnswer(Request req, ResultCode rc) {
            assert (req.getCode() == 272 || req.getCode() == 258) ;
            Answer answer;
            // For 272, GxxCCA copies the request's CC-Request-Type and CC-Request-Number into the
            // answer.
            if (req.getCode() == 272)
                answer = new GxxCCA((GxxCCR) req, rc);
            else
                answer = new GxxRAA((GxxRAR) req, rc);
            return answer;
        }
    };

    /**
     * The Gxx Credit-Control-Request (GxxCCR) Command object.
     * @see GxxCCR
     */
    public static final Command GXXCCR = Command.define(272, PCRFDefinitions.
        GXX_APPLICATION_ID.getNum(), "Gxx-CC-Request", true, true, gxxFACTORY);
    /**
     * The Gxx Credit-Control-Answer (GxxCCA) Command object.
     * @see GxxCCA
     */
    public static final Command GXXCCA = Command.define(272, PCRFDefinitions.
        GXX_APPLICATION_ID.getNum(), "Gxx-CC-Answer", false, true, gxxFACTORY);

    /**
     * The Gxx Re-Auth-Request (GxxRAR) Command object.
     * @see GxxRAR
     */
    public static final Command GXXRAR = Command.define(258, PCRFDefinitions.
        GXX_APPLICATION_ID.getNum(), "Gxx-RA-Request", true, true, gxxFACTORY);
    /**
     * The Gxx Re-Auth-Answer (GxxRAA) Command object.
     * @see GxxRAA
     */
    public static final Command GXXRAA = Command.define(258, PCRFDefinitions.
        GXX_APPLICATION_ID.getNum(), "Gxx-RA-Answer", false, true, gxxFACTORY);
}
