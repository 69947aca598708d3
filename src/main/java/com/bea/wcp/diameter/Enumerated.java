package com.bea.wcp.diameter;

/**
 * An enumerated AVP value, encoded as its integer.
 */
public interface Enumerated {
    int intValue();
}
