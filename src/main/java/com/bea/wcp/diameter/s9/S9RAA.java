/*
 * Represents the S9 re-auth answer, built from a received buffer or from an RAR and result code,
 * with nothing added to RAA.
 */
package com.bea.wcp.diameter.s9;

import com.bea.wcp.diameter.RAA;
import com.bea.wcp.diameter.RAR;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class S9RAA extends RAA {

    public S9RAA(final ByteBuffer bb, Connection c) { super(bb, c); }
    
    public S9RAA(final RAR req, final ResultCode rc) { super(req, rc); }
 
}
