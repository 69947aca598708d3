package com.bea.wcp.diameter.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug output of the Diameter stack. Off by default; when on, messages go to the
 * java.util.logging logger "diameter.debug", tagged with the node's host.
 */
public final class Debug {

    private static final Logger LOGGER = Logger.getLogger("diameter.debug");

    private static volatile boolean debug;
    private static volatile String host;

    private Debug() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void setHost(String h) {
        host = h;
    }

    public static String getHost() {
        return host;
    }

    public static void debug(String msg) {
        debug(msg, null, null);
    }

    public static void debug(String msg, Throwable t) {
        debug(msg, t, null);
    }

    /**
     * Writes a debug message if debug is on.
     *
     * @param msg the message
     * @param t an optional throwable
     * @param caller "Class.method" of the caller, or null to find it from the stack
     */
    public static void debug(String msg, Throwable t, String caller) {
        if (!debug) {
            return;
        }
        if (caller == null) {
            caller = getCaller();
        }
        LOGGER.log(Level.INFO, "<" + host + "> [" + caller + "] " + msg, t);
    }

    /**
     * Returns "Class.method" of the first caller outside this class.
     */
    public static String getCaller() {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (!e.getClassName().equals(Debug.class.getName())) {
                String cls = e.getClassName();
                return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName();
            }
        }
        return "unknown";
    }
}
