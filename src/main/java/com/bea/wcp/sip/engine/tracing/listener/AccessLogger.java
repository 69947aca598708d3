package com.bea.wcp.sip.engine.tracing.listener;

import com.bea.wcp.sip.engine.tracing.log.TraceLoggerSingleton;

/**
 * Writes access records (messages in and out, application invocations) to the message trace
 * while tracing is on.
 */
public final class AccessLogger {

    private volatile boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void log(String line) {
        if (enabled) {
            TraceLoggerSingleton.getInstance().log(line);
        }
    }

    /**
     * An application method was invoked; throwable is what it threw, or null.
     */
    public void logInvoke(Object source, String methodName, Throwable throwable) {
        if (enabled) {
            TraceLoggerSingleton.getInstance().log("invoke " + source + "." + methodName
                + (throwable == null ? "" : " threw " + throwable));
        }
    }
}
