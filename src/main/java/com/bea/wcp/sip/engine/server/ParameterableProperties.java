package com.bea.wcp.sip.engine.server;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * What an application may change of a parameterable header value it got from a message: the
 * value itself (for an address: display name and URI) and which parameters. A value of a system
 * header is read-only as a whole; the From and To addresses may change except for their tag.
 */
public class ParameterableProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Nothing may change: values of system headers (Via, Route, Record-Route, Path...). */
    public static final ParameterableProperties READ_ONLY = new ParameterableProperties(false);

    /** All but the tag parameter may change: the From and To addresses. */
    public static final ParameterableProperties TAG_READ_ONLY = new ParameterableProperties(true, "tag");

    private final boolean modifiable;
    private final Set<String> fixedParameters;

    public ParameterableProperties(boolean modifiable, String... fixedParameters) {
        this.modifiable = modifiable;
        Set<String> names = new HashSet<String>();
        for (String name : fixedParameters) {
            names.add(name.toLowerCase(Locale.ENGLISH));
        }
        this.fixedParameters = names.isEmpty() ? Collections.<String>emptySet() : names;
    }

    /**
     * Whether the value (and for an address its display name and URI) may change.
     */
    public boolean isModifiable() {
        return modifiable;
    }

    /**
     * Whether the named parameter may be set or removed.
     */
    public boolean isParameterModifiable(String name) {
        return modifiable && (name == null || !fixedParameters.contains(name.toLowerCase(Locale.ENGLISH)));
    }

    public String toString() {
        return "ParameterableProperties[modifiable=" + modifiable + ", fixed=" + fixedParameters + "]";
    }
}
