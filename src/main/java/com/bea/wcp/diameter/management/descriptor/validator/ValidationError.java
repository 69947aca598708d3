package com.bea.wcp.diameter.management.descriptor.validator;

import java.text.MessageFormat;

/**
 * Diameter configuration errors, each holding a MessageFormat pattern whose numbered placeholders
 * getMessage fills from an argument array.
 */
public enum ValidationError
{
    DUPLICATE_ROUTE("Duplicate route \"{0}\" for realm \"{1}\" and application id \"{2}\""),
    MISSING_ROUTE_SERVERS("Route \"{0}\" has no server peers defined"),
    UNKNOWN_ROUTE_SERVER("Route \"{0}\" has unknown server peer \"{1}\""),
    /**
     * Arguments are ordered configuration name then target, so {1} appears first; args
     * {"cfg","srvX"} give Target "srvX" not a known server or cluster for configuration "cfg".
     */
    UNKNOWN_TARGET("Target \"{1}\" not a known server or cluster for configuration \"{0}\""),
    MISSING_DEFAULT_ROUTE_SERVERS("Default route has no server peers defined"),
    UNKNOWN_DEFAULT_ROUTE_SERVER("Default route has unknown server peer \"{0}\"");

    private String format;

    ValidationError(String format)
    {
        this.format = format;
    }

    public String getFormat()
    {
        return this.format;
    }

    public String getMessage(Object[] args)
    {
        return MessageFormat.format(this.format, args);
    }
}
