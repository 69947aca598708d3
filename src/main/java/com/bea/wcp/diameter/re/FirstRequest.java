/*
 * Two-valued enumeration coded on the wire as 1 (SUBSEQUENT) or 2 (FIRST); valueOf returns null
 * for any other integer.
 */
package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Enumerated;

public enum FirstRequest implements Enumerated {
    SUBSEQUENT, FIRST;

    @Override
    public int intValue() {
        return ordinal() + 1;
    }

    public static FirstRequest valueOf(int val) {
        return val > 0 && val <= FirstRequest.values().length ? FirstRequest.values()[val - 1] : null;
    }
}
