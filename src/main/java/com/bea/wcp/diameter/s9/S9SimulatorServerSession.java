/*
 * Server side of the S9 simulator: it answers each S9RAR itself and leaves other requests to the
 * base session. After the base session has answered an S9CCR, it sends an AUTHORIZE_ONLY S9RAR
 * back to that CCR's origin.
 */
package com.bea.wcp.diameter.s9;

import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;
import com.bea.wcp.diameter.util.Simulator;

import java.io.IOException;

public class S9SimulatorServerSession extends Simulator.ServerSession {

    /**
     * Overwritten by each received S9RAR.
     */
    PCRFDefinitions.ReAuthRequestType requestType;

    public S9SimulatorServerSession() {}

    public S9SimulatorServerSession(S9Simulator app, String sid) {
        super(app, sid);
    }

    /**
     * Answers an S9RAR with SUCCESS and records its type; other requests get the base behaviour.
     */
    public void rcvRequest(final Request req) throws DiameterException, IOException {
        // An S9RAR is never an S9CCR, so this branch never leads to the RAR push below.
        if ( req instanceof S9RAR ) {
            S9RAR raa = (S9RAR)req;
            PCRFDefinitions.ReAuthRequestType type =
                PCRFDefinitions.ReAuthRequestType.valueOf( raa.getReAuthRequestType() );
            requestType = type;
            raa.createAnswer(ResultCode.SUCCESS).send();
        }
        
        else {
            // The push below tests isAnswered after this returns, so a CCR the base session leaves
            // unanswered sends no RAR.
            super.rcvRequest(req);
        }
        
        // Once a CCR has been answered, push a RAR back to its origin
        if ( req.isAnswered() && req instanceof S9CCR) {
        	S9RAR r = (S9RAR) createRequest(S9Factory.S9RAR);
        	r.setReAuthRequestType(PCRFDefinitions.ReAuthRequestType.AUTHORIZE_ONLY.intValue());
        	r.setDestinationRealm(req.getOriginRealm());
        	r.setDestinationHost(req.getOriginHost());
        	r.send();
        }
    }

}
