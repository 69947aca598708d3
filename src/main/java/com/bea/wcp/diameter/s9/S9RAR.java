/*
 * Represents the S9 re-auth request; new requests get application id 16777267, and
 * setApplicationId is overridden to ignore any later change.
 */
package com.bea.wcp.diameter.s9;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.RAR;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class S9RAR extends RAR{

    public S9RAR(final ByteBuffer bb, Connection c) { super(bb, c); }
    
    public S9RAR(Node node, int appId, String sessionId) {
        super(node, S9Factory.S9RAR, appId, sessionId);
        // Calls super directly because this class's own setApplicationId discards its argument.
        super.setApplicationId( new ApplicationId(16777267, true) );
    }
    
    public void setApplicationId(ApplicationId aid) {
        ;
    }

}
