package com.bea.wcp.diameter.gxx;

import com.bea.wcp.diameter.RAA;
import com.bea.wcp.diameter.RAR;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * The <b>GxxRAA</b> class extends the com.bea.wcp.diameter.RAA class
 * to provide the interface for the Gxx Re-Auth-Answer message.
 *
 */
public class GxxRAA extends RAA
{
    public GxxRAA(ByteBuffer bb, Connection c)
    { // Receive
        super(bb, c);
    }

    /**
     * Any RAR is accepted here; the factory passes a GxxRAR.
     */
    public GxxRAA(RAR req, ResultCode rc)
    { // Send
        super(req, rc);
    }
}
