/*
 * Maps the four credit-control request kinds to codes 1 to 4 and back, giving null for any other
 * code.
 */
package com.bea.wcp.diameter.cc;

import com.bea.wcp.diameter.Enumerated;

public enum RequestType implements Enumerated {
    INITIAL, UPDATE, TERMINATION, EVENT;

    public int intValue() {
	return this.ordinal() + 1;
    }

    public static RequestType valueOf(int n) {
	return n > 0 && n <= values().length ? values()[n - 1] : null;
    }
}
