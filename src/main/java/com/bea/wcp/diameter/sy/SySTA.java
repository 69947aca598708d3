/*
 * Sy Session-Termination-Answer, decoded from a buffer or created as the reply to a SySTR.
 */
package com.bea.wcp.diameter.sy;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class SySTA extends Answer {

    public SySTA(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    public SySTA(SySTR req, ResultCode rc) {
    	super(req, rc);
    }
}
