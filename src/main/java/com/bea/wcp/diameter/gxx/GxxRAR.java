package com.bea.wcp.diameter.gxx;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.RAR;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * The <b>GxxRAR</b> class extends the com.bea.wcp.diameter.RAR class
 * to provide the interface for the Gxx Re-Auth-Request message.
 */
public class GxxRAR extends RAR
{
    public GxxRAR(ByteBuffer bb, Connection c)
    { // Receive
        super(bb, c);
    }

    public GxxRAR(Node node, int appId, String sessionId)
    { // Send
        super(node, GxxFactory.GXXRAR, appId, sessionId);
        // The id is set through super because this class's own setApplicationId ignores every
        // call. After construction, the id cannot be changed through a GxxRAR.
        super.setApplicationId(new ApplicationId(16777266, true));
    }
    @Override
    public void setApplicationId(ApplicationId id) {
    	// the application id is fixed by the constructor
    }
}
