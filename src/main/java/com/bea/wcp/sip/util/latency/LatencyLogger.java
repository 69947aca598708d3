package com.bea.wcp.sip.util.latency;

import java.util.logging.Logger;

/**
 * Writes the latency of each processed message (system property wlss.latency.log=true) to the
 * "wlss.latency" logger.
 */
public final class LatencyLogger {

    private static final boolean ENABLED = Boolean.getBoolean("wlss.latency.log");

    private static final Logger LOG = Logger.getLogger("wlss.latency");

    private LatencyLogger() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    static void log(Latency latency) {
        LOG.info(latency.toString());
    }
}
