package com.bea.wcp.sip.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug output of the SIP container; callers write only while their debug category is enabled.
 */
public final class Debug {

    private static final Logger LOGGER = Logger.getLogger("com.bea.wcp.sip.debug");

    /** When set, each line names the method that wrote it. */
    public static boolean verboseMethods = false;

    private Debug() {
    }

    public static void say(String msg) {
        LOGGER.info(verboseMethods ? caller() + ": " + msg : msg);
    }

    /** Same as say. */
    public static void log(String msg) {
        say(msg);
    }

    /**
     * Whether debug output of a class is on: system property wlss.debug.&lt;simple class name&gt;
     * (or wlss.debug.all) set to true.
     */
    public static boolean isDebug(Class<?> c) {
        return Boolean.getBoolean("wlss.debug." + c.getSimpleName()) || Boolean.getBoolean("wlss.debug.all");
    }

    /** Prints a message with the stack trace of t. */
    public static void pd(String msg, Throwable t) {
        LOGGER.log(Level.INFO, msg, t);
    }

    public static void pd(String msg) {
        say(msg);
    }

    /** Prints the method that called it. */
    public static void here() {
        LOGGER.info("here: " + caller());
    }

    /** Prints msg with the current time in milliseconds. */
    public static void timestamp(String msg) {
        LOGGER.info(System.currentTimeMillis() + " " + msg);
    }

    /** Prints msg with the current thread's stack. */
    public static void stackdump(String msg) {
        LOGGER.log(Level.INFO, msg, new Throwable("stack dump"));
    }

    /** The first frame outside this class, so a Debug method that calls another still names its own caller. */
    private static String caller() {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (!e.getClassName().equals(Debug.class.getName())) return e.toString();
        }
        return "?";
    }
}
