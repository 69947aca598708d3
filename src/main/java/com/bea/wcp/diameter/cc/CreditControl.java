/*
 * Defines the credit-control application: its id, the request and answer commands with code 272,
 * and the AVP attributes that CCR and CCA use. One shared message factory makes both commands
 * produce CCR and CCA objects, whether parsed from a connection's bytes or built locally. The
 * commands are defined in static initializers that take FACTORY, so FACTORY must stay declared
 * above them; otherwise they would receive null.
 */
package com.bea.wcp.diameter.cc;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.MessageFactory;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.Type;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public final class CreditControl 
{

    public static final ApplicationId APPLICATION_ID =
	new ApplicationId(4, true);

    public static final int CODE_CC = 272;

    private static MessageFactory FACTORY = new MessageFactory() {
            
            public Request createRequest(ByteBuffer bb, Connection c) {
                return new CCR(bb, c);
            }

            public Answer createAnswer(ByteBuffer bb, Connection c) {
                return new CCA(bb, c);
            }
            
            public Request createRequest(final Node node,
                                         final Command cmd,
                                         final int appId,
                                         final String sessionId) {
                // Reached only for the code-272 request command. The asserts run only when
                // assertions are enabled.
                assert cmd.isRequest() && cmd.getCode() == CODE_CC;
                return new CCR(node, appId, sessionId);
            }
            
            public Answer createAnswer(final Request req,
                                       final ResultCode rc) {
                assert req instanceof CCR;
                // The answer copies CC-Request-Type and CC-Request-Number from this request.
                return new CCA((CCR)req, rc);
            }
        };
    
    /**
     * Request and answer share code 272 and application number 4 and differ only in the first
     * boolean flag.
     */
    public static final Command CCR =
        Command.define(CODE_CC, 
                       CreditControl.APPLICATION_ID.getNum(),
                       "Credit-Control-Request",
                       true, true, FACTORY);

    public static final Command CCA =
        Command.define(CODE_CC, 
                       CreditControl.APPLICATION_ID.getNum(),
                       "Credit-Control-Answer",
                       false, true, FACTORY);

    public static final int CODE_SERVICE_CONTEXT_ID = 461;
    public static final int CODE_CC_REQUEST_TYPE    = 416;
    public static final int CODE_CC_REQUEST_NUMBER  = 415;
    public static final int CODE_CC_SESSION_FAILOVER  = 418;
    public static final int CODE_REQUESTED_ACTION  = 436;
    
    /**
     * Types matter to readers: Service-Context-Id is read with getString, CC-Request-Type with
     * getInt, and CC-Request-Number with getUnsigned32.
     */
    public static final Attribute SERVICE_CONTEXT_ID =
	Attribute.define(CODE_SERVICE_CONTEXT_ID, "Service-Context-Id",
			 Type.STRING);

    public static final Attribute CC_REQUEST_TYPE =
	Attribute.define(CODE_CC_REQUEST_TYPE, "CC-Request-Type",
			 Type.INTEGER32);

    public static final Attribute CC_REQUEST_NUMBER =
	Attribute.define(CODE_CC_REQUEST_NUMBER, "CC-Request-Number",
			 Type.UNSIGNED32);

    /**
     * ClientSession reads this from each answer, and a value of 0 turns off retry support for the
     * rest of the session.
     */
    public static final Attribute CC_SESSION_FAILOVER =
	Attribute.define(CODE_CC_SESSION_FAILOVER, "CC-Session-Failover",
			 Type.INTEGER32);

    public static final Attribute REQUESTED_ACTION =
	Attribute.define(CODE_REQUESTED_ACTION,
                         "Requested-Action",
			 Type.INTEGER32);

    public static final int DIRECT_DEBITING       = 0;
    public static final int REFUND_ACCOUNT        = 1;
    public static final int CHECK_BALANCE         = 2;
    public static final int PRICE_ENQUIRY         = 3;
}
