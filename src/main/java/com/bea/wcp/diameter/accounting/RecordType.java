/*
 * Accounting record types are numbered 1 to 4 in declaration order, from EVENT as 1 to STOP as 4.
 */
package com.bea.wcp.diameter.accounting;

import com.bea.wcp.diameter.Enumerated;

public enum RecordType implements Enumerated {
    EVENT,
    START,
    INTERIM,
    STOP;

    public int intValue() {
        return ordinal() + 1;
    }

    /**
     * Out-of-range values such as 0 or 5 give null.
     */
    public static RecordType valueOf(int recordType) {
        return recordType > 0 && recordType <= values().length
                ? values()[recordType - 1]
                : null;
    }
}
