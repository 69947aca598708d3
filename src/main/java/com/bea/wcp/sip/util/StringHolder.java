package com.bea.wcp.sip.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string parameters (context and servlet init parameters), kept in the order they were
 * first set.
 */
public class StringHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> map = new LinkedHashMap<String, String>();

    /** The value set under name, or null. */
    public String getString(String name) {
        return map.get(name);
    }

    /** Sets name to value, replacing an earlier value. */
    public void setString(String name, String value) {
        map.put(name, value);
    }

    /** A read-only view of all parameters. */
    public Map<String, String> getMap() {
        return Collections.unmodifiableMap(map);
    }

    public Enumeration<String> getNameEnumerations() {
        return Collections.enumeration(map.keySet());
    }
}
