/*
 * Builds the exception messages and debug lines used by the managed SIP executors. Each debug
 * helper checks the logger's isDebugEnabled first, so the message string is only concatenated when
 * debug output is on.
 */
package com.bea.wcp.sip.engine.server.concurrent.utils;

import com.bea.wcp.sip.engine.server.concurrent.future.ManagedSipFutureImpl.TaskState;

import weblogic.diagnostics.debug.DebugLogger;

/**
 * Messages and debug lines of the managed SIP executors.
 */
public class LogUtils {

    /**
     * Only formats the text and checks nothing itself, so the caller must test the value. For
     * example, name "delay" and value -5 give "The parameter delay must be greater than 0, but it
     * is -5".
     */
    public static String getMessageWrongParaemter(String name, long value) {
        return "The parameter " + name + " must be greater than 0, but it is " + value;
    }

    public static String getMessageEmptyTaskList() {
        return "The task collection is empty";
    }

    /**
     * The states are joined through their toString, so a null state prints as "null" rather than
     * failing.
     */
    public static void logStateTransition(String task, TaskState from, TaskState to, DebugLogger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug("Task " + task + " changes state from " + from + " to " + to);
        }
    }

    /**
     * A null here means the task's state machine went wrong; it is logged, not thrown.
     */
    public static void assertNotNull(Object obj, String task, String what, DebugLogger logger) {
        if (obj == null && logger.isDebugEnabled()) {
            logger.debug("Task " + task + ": " + what + " should not be null");
        }
    }

    public static void logWrongTaskState(String task, TaskState state, DebugLogger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug("Task " + task + " is in an unexpected state " + state);
        }
    }
}
