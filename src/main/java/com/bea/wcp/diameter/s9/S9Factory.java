/*
 * Defines the four S9 commands, a request and an answer for codes 272 and 258 under application id
 * 16777267, all bound to one shared MessageFactory. The factory reads the command code to turn a
 * received buffer into an S9CCR or S9RAR request, or an S9CCA or S9RAA answer. It also builds
 * outgoing requests from a command and answers from a request. s9FACTORY is declared first, so it
 * already exists when the static Command.define initializers pass it. Loading the class, as the
 * simulators do by instantiating it, runs these definitions.
 */
package com.bea.wcp.diameter.s9;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.MessageFactory;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class S9Factory {

    private static MessageFactory s9FACTORY =
        new MessageFactory() {
            public Request createRequest(final ByteBuffer bb, Connection c) {
                Request request = null;
                // Codes other than 272 and 258 return null, and the caller must handle that.
                if ( Message.getCode(bb) == 272 ) {
                    request = new S9CCR(bb, c);
                }
                
                else if ( Message.getCode(bb) == 258) {
                    request = new S9RAR(bb, c);
                }

                return request;
            }
            

            public Answer createAnswer(final ByteBuffer bb, Connection c) {
                Answer answer = null;
                if (Message.getCode(bb) == 272) {
                    answer = new S9CCA(bb, c);
                }
                
                else if ( Message.getCode(bb) == 258) {
                    answer = new S9RAA(bb, c);
                }
                
                return answer;
            }
            
            public Request createRequest(final Node node, final Command command, int appId, String sessionId) {
                // With assertions disabled, any code other than 272 falls into the else branch and
                // builds an S9RAR.
                assert command.isRequest() && (command.getCode() == 272 || command.getCode() == 258);
                Request request;
                if (command.getCode() == 272) {
                    request = new S9CCR(node, appId, sessionId);
                }
                
                else {
                    request = new S9RAR(node, appId, sessionId);
                }
                return request;
            }
            
            public Answer createAnswer(final Request req, final ResultCode result) {
                assert req.getCode() == 272 || req.getCode() == 258;
                Answer answer;
                if (req.getCode() == 272) {
                    // The cast requires a 272 request to be an S9CCR, which holds for requests
                    // that this factory built or decoded.
                    answer = new S9CCA( (S9CCR)req, result);
                }
                
                else { // currently only 2 messages are supported
                    answer = new S9RAA( (S9RAR)req, result);
                }
                return answer;
            }
        };
 
    /**
     * Arguments are code, application id, name and two flags; the first flag is true for a request
     * and false for its matching answer.
     */
    public static final Command S9CCR = Command.define(
            272,
            16777267,
            "S9-Credit-Control-Request",
            true,
            true,
            s9FACTORY // Command factory
    );
    
    public static final Command S9CCA = Command.define(
              272,
              16777267,
              "S9-Credit-Control-Answer",
              false,
              true,
              s9FACTORY // Command factory
    );

    public static final Command S9RAR = Command.define(
            258,
            16777267,
            "S9-Reauthorization-Request",
            true,
            true,
            s9FACTORY // Command factory
    );
    
    public static final Command S9RAA = Command.define(
              258,
              16777267,
              "S9-Reauthorization-Answer",
              false,
              true,
              s9FACTORY // Command factory
    );
}
