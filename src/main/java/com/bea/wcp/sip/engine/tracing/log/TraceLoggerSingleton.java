/*
 * Sends each message-trace line to the java.util.logging logger "wlss.trace" at INFO, through one
 * shared instance that is created eagerly.
 */
package com.bea.wcp.sip.engine.tracing.log;

import java.util.logging.Logger;

/**
 * The sink of the message trace: the "wlss.trace" logger.
 */
public final class TraceLoggerSingleton {

    private static final TraceLoggerSingleton INSTANCE = new TraceLoggerSingleton();

    private final Logger logger = Logger.getLogger("wlss.trace");

    private TraceLoggerSingleton() {
    }

    public static TraceLoggerSingleton getInstance() {
        return INSTANCE;
    }

    public void log(String line) {
        logger.info(line);
    }
}
