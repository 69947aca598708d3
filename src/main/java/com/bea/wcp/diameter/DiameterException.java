package com.bea.wcp.diameter;

/**
 * Base class for checked Diameter errors raised by nodes, applications and sessions.
 */
public class DiameterException extends Exception {

    public DiameterException(String msg) {
        super(msg);
    }
}
