/*
 * Gx re-authorization answer built from a received buffer or from a request and result code. All
 * of its behavior comes from RAA.
 */
package com.bea.wcp.diameter.gx;

import com.bea.wcp.diameter.RAA;
import com.bea.wcp.diameter.RAR;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class GxRAA extends RAA {

    public GxRAA(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    public GxRAA(RAR req, ResultCode rc) {
        super(req, rc);
    }
}
