/*
 * Sy Spending-Status-Notification-Answer, decoded from a buffer or created as the reply to a
 * SySNR.
 */
package com.bea.wcp.diameter.sy;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class SySNA extends Answer {

    public SySNA(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    public SySNA(SySNR req, ResultCode rc) {
    	super(req, rc);
    }
}
