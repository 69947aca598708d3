package com.bea.wcp.sip.util;

import java.util.Collections;
import java.util.Enumeration;

/**
 * Shared empty values for answers that never hold anything.
 */
public final class EmptyCollection {
    public static final Enumeration EMPTY_ENUMERATION = Collections.emptyEnumeration();

    private EmptyCollection() {
    }
}
