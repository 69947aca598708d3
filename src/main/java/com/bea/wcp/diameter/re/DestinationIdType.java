package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Enumerated;

public enum DestinationIdType implements Enumerated {
    /**
     * The Destination-Id AVP contains an E.164 number (a public user identity) of an account in use.
     * This value is only used if an account is used.
     */
    NUMBER,
    /**
     * The Destination-Id AVP contains an APN for the Diameter access point.
     */
    APN,
    /**
     * The Destination-Id AVP contains a URL for the Diameter access point.
     */
    URL,
    /**
     * The Destination-Id AVP contains an e-mail address for the Diameter access point.
     */
    EMAIL_ADDRESS,
    /**
     * The Destination-Id AVP contains a private identity of an account in use.
     * This value is only used if an account is used.
     */
    PRIVATE_ID;

    @Override
    public int intValue() {
        // Wire values are 1-based, so NUMBER encodes as 1 and PRIVATE_ID as 5. Reordering or
        // inserting constants changes the encoding.
        return ordinal() + 1;
    }

    public static DestinationIdType valueOf(int value) {
        // Maps 1..5 back to a constant. Zero, negative or larger values return null rather than
        // throwing.
        return value > 0 && value <= DestinationIdType.values().length ? DestinationIdType.values()[value - 1] : null;
    }
}
