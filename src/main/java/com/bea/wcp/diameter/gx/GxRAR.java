/*
 * Gx re-authorization request built from a received buffer or created for a node and session under
 * the GXRAR command.
 */
package com.bea.wcp.diameter.gx;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.RAR;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class GxRAR extends RAR {

    public GxRAR(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    public GxRAR(Node node, int appId, String sessionId) {
        super(node, GxFactory.GXRAR, appId, sessionId);
        // Goes through the superclass setter because the override below discards every call. The
        // appId argument does not affect this id.
        super.setApplicationId(new ApplicationId(16777238, true));
    }

    // The application id is fixed in the constructor and cannot be changed.
    @Override
    public void setApplicationId(ApplicationId id) {
    }
}
