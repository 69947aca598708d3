/*
 * Sy Spending-Limit-Answer, decoded from a buffer or created as the reply to a SySLR with a result
 * code.
 */
package com.bea.wcp.diameter.sy;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class SySLA extends Answer {

    public SySLA(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    public SySLA(SySLR req, ResultCode rc) {
    	super(req, rc);
    }
}
