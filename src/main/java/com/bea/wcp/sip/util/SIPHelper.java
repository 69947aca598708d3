package com.bea.wcp.sip.util;

import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;

/**
 * Readings of the SIP server configuration shared by several parts of the engine.
 */
public final class SIPHelper {
    private SIPHelper() {
    }

    /**
     * How much an image dump (diagnostic image of the server) writes: "basic" or "full" in the
     * sip-server configuration; basic is the default.
     */
    public enum UseImageDumpLevel {
        BASIC, FULL;

        /** The level configured in bean; BASIC when there is no bean or no valid setting. */
        public static UseImageDumpLevel get(SipServerBean bean) {
            String level = bean == null ? null : bean.getImageDumpLevel();
            return "full".equalsIgnoreCase(level) ? FULL : BASIC;
        }
    }
}
